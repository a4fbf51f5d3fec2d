/*
 * Tests the Preferits bookmark list stored as JSON under "llista" in the "preferits"
 * SharedPreferences. Defaults appear only on first use, adding a URL already present has no
 * effect, an empty title falls back to the URL, and stored JSON that cannot be read is partly or
 * wholly skipped.
 */
package cat.xoriguer.xoriweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferitsTest {

    private final Context c = RuntimeEnvironment.getApplication();

    private void desa(String json) {
        c.getSharedPreferences("preferits", Context.MODE_PRIVATE).edit().putString("llista", json).commit();
    }

    @Test
    public void elsPerDefecteNomesLaPrimeraVegada() {
        new Ajustos(c).put("idioma", "ca");
        Preferits p = new Preferits(c);
        // With the language set to ca, four defaults are created and the first one is the Catalan
        // Wikipedia.
        assertEquals(4, p.llista().size());
        assertEquals("https://ca.m.wikipedia.org/", p.llista().get(0).url);
        p.treu("https://duckduckgo.com/");
        assertEquals(3, new Preferits(c).llista().size());
        for (Preferits.Preferit b : p.llista()) p.treu(b.url);
        // Removals are persisted, and once the list is empty a new instance does not restore the
        // defaults.
        assertTrue(new Preferits(c).llista().isEmpty());
    }

    @Test
    public void senseDuplicats() {
        Preferits p = new Preferits(c);
        p.afegeix("A", "https://a.cat/");
        p.afegeix("B", "https://a.cat/");
        p.afegeix("", "https://b.cat/");
        List<Preferits.Preferit> l = p.llista();
        assertEquals(6, l.size());
        assertEquals("A", l.get(4).titol);
        // 4 defaults plus 2 entries: the second add for the same URL keeps "A", and the empty
        // title is stored as the URL.
        assertEquals("https://b.cat/", l.get(5).titol);
    }

    @Test
    public void jsonTrencat() {
        Preferits p = new Preferits(c);
        // p was built before this write, yet llista reads the new JSON. Only the two entries
        // before the bare 5 survive, and both have URL "a", so a single treu empties the list.
        desa("[{\"t\":\"A\",\"u\":\"a\"},{\"u\":\"a\"},5,{\"t\":\"B\",\"u\":\"b\"}]");
        List<Preferits.Preferit> l = p.llista();
        assertEquals(2, l.size());
        assertEquals("", l.get(1).titol);
        p.treu("a");
        assertTrue(p.llista().isEmpty());
        desa("[{\"t\":");
        // JSON that cannot be parsed gives an empty list rather than the defaults, and adding
        // still works afterwards.
        assertTrue(new Preferits(c).llista().isEmpty());
        p.afegeix("C", "c");
        assertEquals(1, p.llista().size());
    }
}
