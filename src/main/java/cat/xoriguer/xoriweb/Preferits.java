/*
 * Keeps bookmarks, each a title and an address, as a JSON array under the key "llista" in a
 * private SharedPreferences file. The constructor seeds a default list only when that key is
 * absent, with a Wikipedia address built from the UI language. After that, every read parses the
 * stored string again, and every change reads the whole list, edits it and rewrites it. The
 * address acts as the key: adding skips an address already present, and removing drops every entry
 * that matches.
 */
package cat.xoriguer.xoriweb;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * La llista de preferits: nom + adreça, modificable per l'usuari, i desada com a JSON
 * a les SharedPreferences. Conté per defecte Wikipedia en l'idioma de la UI,
 * OpenStreetMap i DuckDuckGo, entre d'altres.
 */
class Preferits {

    /**
     * A title and address pair that does not change; hiEs, afegeix and treu compare only url.
     */
    static class Preferit {
        final String titol, url;
        Preferit(String titol, String url) { this.titol = titol; this.url = url; }
    }

    private final SharedPreferences sp;

    Preferits(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("preferits", Context.MODE_PRIVATE);
        // Seeding depends only on the key being missing, so a list the user emptied stays empty,
        // because desa still writes an empty array.
        if (!sp.contains("llista")) {
            // Primera vegada: els valors per defecte (Wikipedia en l'idioma de la UI).
            String idioma = Motor.idioma(context);
            // The language code becomes the subdomain in front of the mobile Wikipedia host.
            String wikiMobil = "https://" + idioma + ".m.wikipedia.org/";
            List<Preferit> defecte = new ArrayList<>();
            defecte.add(new Preferit("Wikipedia", wikiMobil));
            defecte.add(new Preferit("OpenStreetMap", "https://www.openstreetmap.org/"));
            defecte.add(new Preferit("DuckDuckGo", "https://duckduckgo.com/"));
            defecte.add(new Preferit("Navegador", "https://navegador.example/"));
            desa(defecte);
        }
    }

    List<Preferit> llista() {
        List<Preferit> llista = new ArrayList<>();
        try {
            // Missing fields become empty strings through optString; if parsing fails, the entries
            // read before the failure are kept.
            JSONArray arr = new JSONArray(sp.getString("llista", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                llista.add(new Preferit(o.optString("t"), o.optString("u")));
            }
        } catch (Exception ignored) {}
        return llista;
    }

    private void desa(List<Preferit> llista) {
        JSONArray arr = new JSONArray();
        try {
            // Each entry becomes an object with keys t and u, the same keys llista reads back.
            for (Preferit b : llista) arr.put(new JSONObject().put("t", b.titol).put("u", b.url));
        } catch (Exception ignored) {}
        // apply writes in the background, but the next llista call already sees the new string.
        sp.edit().putString("llista", arr.toString()).apply();
    }

    boolean hiEs(String url) {
        // The comparison is an exact string match, so two addresses that differ only by a trailing
        // slash count as different.
        for (Preferit b : llista()) if (b.url.equals(url)) return true;
        return false;
    }

    void afegeix(String titol, String url) {
        List<Preferit> llista = llista();
        for (Preferit b : llista) if (b.url.equals(url)) return; // ja hi és
        // A null or empty title falls back to the address, so no entry is stored with a blank
        // name.
        llista.add(new Preferit(titol == null || titol.isEmpty() ? url : titol, url));
        desa(llista);
    }

    void treu(String url) {
        List<Preferit> llista = llista();
        // Removes every entry with this address; if none matches, the unchanged list is still
        // written back.
        llista.removeIf(b -> b.url.equals(url));
        desa(llista);
    }
}
