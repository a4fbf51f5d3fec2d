// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

/**
 * Stores session options in plain fields: the Builder fills one instance and build returns it,
 * with JavaScript allowed and everything else false or zero.
 */
public final class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;
    public static final int VIEWPORT_MODE_MOBILE = 0;
    public static final int VIEWPORT_MODE_DESKTOP = 1;

    private boolean privateMode, trackingProtection, suspendMedia, javaScript = true;
    private int userAgentMode, viewportMode;

    private GeckoSessionSettings() {}

    public static final class Builder {
        private final GeckoSessionSettings s = new GeckoSessionSettings();

        public Builder usePrivateMode(boolean v) { s.privateMode = v; return this; }
        public Builder useTrackingProtection(boolean v) { s.trackingProtection = v; return this; }
        public Builder userAgentMode(int v) { s.userAgentMode = v; return this; }
        public Builder viewportMode(int v) { s.viewportMode = v; return this; }
        public Builder suspendMediaWhenInactive(boolean v) { s.suspendMedia = v; return this; }
        public Builder allowJavascript(boolean v) { s.javaScript = v; return this; }
        public GeckoSessionSettings build() { return s; }
    }

    public void setUserAgentMode(int v) { userAgentMode = v; }
    public void setViewportMode(int v) { viewportMode = v; }

    public boolean getUsePrivateMode() { return privateMode; }
    public boolean getUseTrackingProtection() { return trackingProtection; }
    public boolean getSuspendMediaWhenInactive() { return suspendMedia; }
    public boolean getAllowJavascript() { return javaScript; }
    public int getUserAgentMode() { return userAgentMode; }
    public int getViewportMode() { return viewportMode; }
}
