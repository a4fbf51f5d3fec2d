// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

public class WebRequest {
    public final String uri;
    public final String referrer;

    private WebRequest(String uri, String referrer) {
        this.uri = uri;
        this.referrer = referrer;
    }

    public static class Builder {
        private final String uri;
        private String referrer;

        public Builder(String uri) { this.uri = uri; }

        public Builder referrer(String r) { referrer = r; return this; }

        public WebRequest build() { return new WebRequest(uri, referrer); }
    }
}
