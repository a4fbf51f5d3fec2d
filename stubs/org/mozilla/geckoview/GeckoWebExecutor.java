// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/** Peticions amb java.net; també les fa servir les càrregues de GeckoSession i les extensions. */
public class GeckoWebExecutor {
    public static final int FETCH_FLAGS_PRIVATE = 1;

    /**
     * The runtime argument is ignored.
     */
    public GeckoWebExecutor(GeckoRuntime runtime) {}

    /**
     * The flags argument is ignored, so FETCH_FLAGS_PRIVATE changes nothing here, whereas
     * GeckoView's executor uses a private-browsing context for it; only the request's address and
     * referrer are used.
     */
    public GeckoResult<WebResponse> fetch(WebRequest req, int flags) {
        GeckoResult<WebResponse> r = new GeckoResult<>();
        enFons(() -> {
            WebResponse resp;
            try {
                resp = obre(req.uri, req.referrer);
            } catch (Exception e) {
                r.completeExceptionally(WebRequestError.de(e));
                return;
            }
            r.complete(resp);
        });
        return r;
    }

    static void enFons(Runnable r) { new Thread(r, "gecko-xarxa").start(); }

    /** Executa al fil principal: ara mateix si ja hi som. */
    static void alPrincipal(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    /** Obre l'adreça (http, https, file, data:, about:) i en torna la resposta amb el cos obert. */
    static WebResponse obre(String adreca, String referent) throws IOException {
        Map<String, String> caps = new LinkedHashMap<>();
        String minus = adreca.toLowerCase();
        if (minus.startsWith("about:") || minus.startsWith("data:")) {
            byte[] dades = new byte[0];
            String tipus = "text/html";
            if (minus.startsWith("data:")) {
                int coma = adreca.indexOf(',');
                if (coma < 0) throw new MalformedURLException(adreca);
                String cap = adreca.substring(5, coma);
                String resta = adreca.substring(coma + 1);
                boolean b64 = cap.toLowerCase().endsWith(";base64");
                if (b64) cap = cap.substring(0, cap.length() - 7);
                dades = b64 ? Base64.getMimeDecoder().decode(resta)
                        : URLDecoder.decode(resta.replace("+", "%2B"), "UTF-8")
                                .getBytes(StandardCharsets.UTF_8);
                tipus = cap.isEmpty() ? "text/plain" : cap;
            }
            caps.put("Content-Type", tipus);
            caps.put("Content-Length", String.valueOf(dades.length));
            return new WebResponse(adreca, 200, caps, new ByteArrayInputStream(dades));
        }
        URLConnection c = new URL(adreca).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        if (referent != null) c.setRequestProperty("Referer", referent);
        int estat = 200;
        InputStream cos;
        if (c instanceof HttpURLConnection h) {
            estat = h.getResponseCode();
            cos = estat >= 400 ? h.getErrorStream() : h.getInputStream();
            if (cos == null) cos = new ByteArrayInputStream(new byte[0]);
        } else {
            cos = c.getInputStream();
        }
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
            if (e.getKey() != null) caps.put(e.getKey(), String.join(", ", e.getValue()));
        }
        WebResponse r = new WebResponse(c.getURL().toString(), estat, caps, cos);
        r.connexio = c;
        if (c instanceof HttpsURLConnection s) {
            for (Certificate cert : s.getServerCertificates()) {
                if (cert instanceof X509Certificate x) { r.certificat = x; break; }
            }
        }
        return r;
    }
}
