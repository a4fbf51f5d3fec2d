package cat.xoriguer.xoriweb;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Ajustos de l'app, desats a les SharedPreferences: totes les pantalles en veuen els mateixos
 * valors. Cada clau té el seu valor per defecte.
 */
final class Ajustos {

    /** Cercadors: {nom, adreça amb la consulta al final}. */
    static final String[][] CERCADORS = {
            { "DuckDuckGo", "https://duckduckgo.com/?q=" },
            { "Startpage", "https://www.startpage.com/do/search?q=" },
            { "Brave Search", "https://search.brave.com/search?q=" },
            { "Qwant", "https://www.qwant.com/?q=" },
            { "Ecosia", "https://www.ecosia.org/search?q=" },
            { "Google", "https://www.google.com/search?q=" },
    };

    /** Proveïdors de DNS sobre HTTPS: {nom, adreça}; el primer vol dir desactivat. */
    static final String[][] DNS_LLISTA = {
            { null, "" },
            { "Quad9", "https://dns.quad9.net/dns-query" },
            { "Mullvad", "https://dns.mullvad.net/dns-query" },
            { "Cloudflare", "https://cloudflare-dns.com/dns-query" },
            { "AdGuard", "https://dns.adguard-dns.com/dns-query" },
    };

    private static final Map<String, Object> DEFECTE = new HashMap<>();
    static {
        // privadesa: tot activat, sense trencar les pàgines normals
        for (String clau : new String[] { "estricte", "anuncis", "empremta", "galetes3", "params",
                "gpc", "webrtc", "perilloses", "autoplay", "js", "actualitza" }) {
            DEFECTE.put(clau, true);
        }
        for (String clau : new String[] { "privat", "esborraSortir", "https", "dnsMax", "bloqueig",
                "captures", "barraBaix", "escriptori", "uboSuggerit" }) {
            DEFECTE.put(clau, false);
        }
        for (String clau : new String[] { "cercador", "dns", "tema", "total" }) {
            DEFECTE.put(clau, 0);
        }
        DEFECTE.put("text", 100);
        // "" segueix l'idioma del sistema
        DEFECTE.put("idioma", "");
        // Adreça del document de versions; cada instal·lació la pot apuntar a un altre servidor.
        DEFECTE.put("urlActualitza", "https://actualitzacions.xoriguer.example/xoriweb/versio.json");
    }

    private final SharedPreferences sp;

    Ajustos(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences("ajustos", Context.MODE_PRIVATE);
    }

    boolean b(String clau) {
        return sp.getBoolean(clau, (Boolean) DEFECTE.get(clau));
    }

    int i(String clau) {
        return sp.getInt(clau, (Integer) DEFECTE.get(clau));
    }

    String s(String clau) {
        return sp.getString(clau, (String) DEFECTE.get(clau));
    }

    void put(String clau, boolean valor) {
        sp.edit().putBoolean(clau, valor).apply();
    }

    void put(String clau, int valor) {
        sp.edit().putInt(clau, valor).apply();
    }

    void put(String clau, String valor) {
        sp.edit().putString(clau, valor).apply();
    }

    /** Adreça de cerca del cercador triat per al text donat. */
    String cercaUrl(String text) {
        String[] cercador = CERCADORS[Math.max(0, Math.min(CERCADORS.length - 1, i("cercador")))];
        return cercador[1] + URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** Adreça del proveïdor de DNS sobre HTTPS triat, o buida si no n'hi ha cap. */
    String dnsUri() {
        return DNS_LLISTA[Math.max(0, Math.min(DNS_LLISTA.length - 1, i("dns")))][1];
    }
}
