// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

import java.io.InputStream;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.Map;

public class WebResponse {
    public final String uri;
    public final int statusCode;
    public final Map<String, String> headers;
    public final InputStream body;
    /** Certificat del servidor (https) i connexió oberta, si n'hi ha. */
    X509Certificate certificat;
    URLConnection connexio;

    public WebResponse(String uri, int statusCode, Map<String, String> headers, InputStream body) {
        this.uri = uri;
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public void setReadTimeoutMillis(long ms) {
        if (connexio != null) connexio.setReadTimeout((int) ms);
    }

    /** Capçalera sense distingir majúscules, o null. */
    String capcalera(String nom) {
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (nom.equalsIgnoreCase(e.getKey())) return e.getValue();
            }
        }
        return null;
    }
}
