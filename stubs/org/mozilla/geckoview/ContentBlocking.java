// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

public final class ContentBlocking {
    private ContentBlocking() {}

    public static final class EtpLevel {
        public static final int DEFAULT = 1;
        public static final int STRICT = 2;
    }

    public static final class CookieBehavior {
        public static final int ACCEPT_FIRST_PARTY = 1;
        public static final int ACCEPT_FIRST_PARTY_AND_ISOLATE_OTHERS = 5;
    }

    /** Un recurs bloquejat; només el motor (o una prova) en crea. */
    public static class BlockEvent {
        public final String uri;

        public BlockEvent(String uri) { this.uri = uri; }
    }

    public interface Delegate {
        default void onContentBlocked(GeckoSession session, BlockEvent event) {}
    }

    /** Guarda tots els valors donats. */
    public static final class Settings {
        private int antiTracking, etpLevel = EtpLevel.DEFAULT, safeBrowsing, bounceTrackingMode;
        private int cookieBehavior, cookieBehaviorPrivate;
        private boolean strictSocial, cookiePurging, emailTrackerPrivate, paramStripping, paramStrippingPrivate;

        Settings() {}

        public static final class Builder {
            private final Settings s = new Settings();

            public Builder antiTracking(int v) { s.antiTracking = v; return this; }
            public Builder enhancedTrackingProtectionLevel(int v) { s.etpLevel = v; return this; }
            public Builder safeBrowsing(int v) { s.safeBrowsing = v; return this; }
            public Builder cookieBehavior(int v) { s.cookieBehavior = v; return this; }
            public Builder cookieBehaviorPrivateMode(int v) { s.cookieBehaviorPrivate = v; return this; }
            public Settings build() { return s; }
        }

        /**
         * Setters here only store the value, and no engine reads it, whereas GeckoView's Settings
         * apply each change to the running runtime.
         */
        public void setAntiTracking(int v) { antiTracking = v; }
        public void setEnhancedTrackingProtectionLevel(int v) { etpLevel = v; }
        public void setStrictSocialTrackingProtection(boolean v) { strictSocial = v; }
        public void setCookieBehavior(int v) { cookieBehavior = v; }
        public void setCookieBehaviorPrivateMode(int v) { cookieBehaviorPrivate = v; }
        public void setCookiePurging(boolean v) { cookiePurging = v; }
        public void setEmailTrackerBlockingPrivateBrowsing(boolean v) { emailTrackerPrivate = v; }
        public void setQueryParameterStrippingEnabled(boolean v) { paramStripping = v; }
        public void setQueryParameterStrippingPrivateBrowsingEnabled(boolean v) { paramStrippingPrivate = v; }
        public void setBounceTrackingProtectionMode(int v) { bounceTrackingMode = v; }
        public void setSafeBrowsing(int v) { safeBrowsing = v; }

        public int getAntiTracking() { return antiTracking; }
        public int getEnhancedTrackingProtectionLevel() { return etpLevel; }
        public boolean getStrictSocialTrackingProtection() { return strictSocial; }
        public int getCookieBehavior() { return cookieBehavior; }
        public int getCookieBehaviorPrivateMode() { return cookieBehaviorPrivate; }
        public boolean getCookiePurging() { return cookiePurging; }
        public boolean getEmailTrackerBlockingPrivateBrowsing() { return emailTrackerPrivate; }
        public boolean getQueryParameterStrippingEnabled() { return paramStripping; }
        public boolean getQueryParameterStrippingPrivateBrowsingEnabled() { return paramStrippingPrivate; }
        public int getBounceTrackingProtectionMode() { return bounceTrackingMode; }
        public int getSafeBrowsing() { return safeBrowsing; }
    }
}
