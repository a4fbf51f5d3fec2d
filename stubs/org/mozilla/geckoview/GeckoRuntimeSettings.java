// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

/** Guarda tots els valors donats; el substitut no en fa servir cap. */
public final class GeckoRuntimeSettings {
    private String configFilePath, trrUri;
    private boolean consoleOutput, remoteDebugging, aboutConfig, loginAutofill, extensionsWebApi;
    private boolean javaScript = true, gpc, fingerprinting, fingerprintingPrivate, dohAutoselect;
    private boolean translationsOfferPopup = true;
    private int allowInsecure, trrMode, colorScheme = -1;
    private float fontSizeFactor = 1f;
    private String[] locales;
    private ContentBlocking.Settings contentBlocking = new ContentBlocking.Settings();

    private GeckoRuntimeSettings() {}

    public static final class Builder {
        private final GeckoRuntimeSettings s = new GeckoRuntimeSettings();

        public Builder configFilePath(String v) { s.configFilePath = v; return this; }
        public Builder consoleOutput(boolean v) { s.consoleOutput = v; return this; }
        public Builder remoteDebuggingEnabled(boolean v) { s.remoteDebugging = v; return this; }
        public Builder aboutConfigEnabled(boolean v) { s.aboutConfig = v; return this; }
        public Builder loginAutofillEnabled(boolean v) { s.loginAutofill = v; return this; }
        public Builder extensionsWebAPIEnabled(boolean v) { s.extensionsWebApi = v; return this; }
        public Builder contentBlocking(ContentBlocking.Settings v) { s.contentBlocking = v; return this; }
        public GeckoRuntimeSettings build() { return s; }
    }

    public ContentBlocking.Settings getContentBlocking() { return contentBlocking; }

    /**
     * These setters only record the value, whereas GeckoView pushes such changes to the running
     * engine; only getLocales is read back here, by GeckoSession, to decide on translation offers.
     */
    public void setJavaScriptEnabled(boolean v) { javaScript = v; }
    public void setGlobalPrivacyControl(boolean v) { gpc = v; }
    public void setFingerprintingProtection(boolean v) { fingerprinting = v; }
    public void setFingerprintingProtectionPrivateBrowsing(boolean v) { fingerprintingPrivate = v; }
    public void setAllowInsecureConnections(int v) { allowInsecure = v; }
    public void setDohAutoselectEnabled(boolean v) { dohAutoselect = v; }
    public void setTrustedRecursiveResolverMode(int v) { trrMode = v; }
    public void setTrustedRecursiveResolverUri(String v) { trrUri = v; }
    public void setPreferredColorScheme(int v) { colorScheme = v; }
    public void setFontSizeFactor(float v) { fontSizeFactor = v; }
    public void setLocales(String[] v) { locales = v; }
    public void setLoginAutofillEnabled(boolean v) { loginAutofill = v; }
    public void setRemoteDebuggingEnabled(boolean v) { remoteDebugging = v; }
    public void setTranslationsOfferPopup(boolean v) { translationsOfferPopup = v; }

    public String getConfigFilePath() { return configFilePath; }
    public boolean getConsoleOutput() { return consoleOutput; }
    public boolean getRemoteDebuggingEnabled() { return remoteDebugging; }
    public boolean getAboutConfigEnabled() { return aboutConfig; }
    public boolean getLoginAutofillEnabled() { return loginAutofill; }
    public boolean getExtensionsWebAPIEnabled() { return extensionsWebApi; }
    public boolean getJavaScriptEnabled() { return javaScript; }
    public boolean getGlobalPrivacyControl() { return gpc; }
    public boolean getFingerprintingProtection() { return fingerprinting; }
    public boolean getFingerprintingProtectionPrivateBrowsing() { return fingerprintingPrivate; }
    public int getAllowInsecureConnections() { return allowInsecure; }
    public boolean getDohAutoselectEnabled() { return dohAutoselect; }
    public int getTrustedRecursiveResolverMode() { return trrMode; }
    public String getTrustedRecursiveResolverUri() { return trrUri; }
    public int getPreferredColorScheme() { return colorScheme; }
    public float getFontSizeFactor() { return fontSizeFactor; }
    public String[] getLocales() { return locales; }
    public boolean getTranslationsOfferPopup() { return translationsOfferPopup; }
}
