/*
 * Tests MainActivity's tab list through the tab sheet, using the shared helpers from NavegacioTest
 * and a Servidor with one page per letter. obre delivers a VIEW intent and waits for the new
 * session's title, and filla opens a page from a parent session. fitxes opens the sheet and turns
 * its rows into a string in row order: a title, "0" for a new-tab title, and "*" before the
 * selected tab. It dismisses the sheet afterwards. Expected strings such as "0 G *Y P Z X" show
 * each new child placed right after its parent and selected.
 */
package cat.xoriguer.xoriweb;

import static cat.xoriguer.xoriweb.NavegacioTest.activitat;
import static cat.xoriguer.xoriweb.NavegacioTest.ajustos;
import static cat.xoriguer.xoriweb.NavegacioTest.clicaAlDialeg;
import static cat.xoriguer.xoriweb.NavegacioTest.comptador;
import static cat.xoriguer.xoriweb.NavegacioTest.sessio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PestanyesTest {

    private Servidor s;
    private MainActivity a;

    @Before
    public void prepara() throws Exception {
        // Stored before the activity is created, so the setting is already in effect when
        // MainActivity starts.
        ajustos().put("actualitza", false);
        s = new Servidor();
        // split("") yields single letters, so /A through /Z each serve a page titled with that
        // letter.
        for (String t : "ABGPXYZ".split("")) s.pagina("/" + t, "<title>" + t + "</title>");
        // Tests start from a single new-tab tab, shown as the leading "0" in the expected strings.
        a = activitat(null);
    }

    @After
    public void atura() {
        s.close();
    }

    private GeckoSession obre(String t) {
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(s.adreca("/" + t))));
        GeckoSession g = sessio(a);
        // The wait is on the session that is current after the intent, which is the tab the intent
        // opened.
        Servidor.espera(() -> g.getTitol().equals(t));
        return g;
    }

    private GeckoSession filla(GeckoSession pare, String t) {
        return NavegacioTest.filla(a, pare, s.adreca("/" + t));
    }

    /** Obre la fulla de pestanyes i en torna la llista de files. */
    private ViewGroup fulla() {
        a.findViewById(R.id.bPestanyes).performClick();
        ViewGroup cap = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Reaches into the sheet's layout: content, first child, second child, then first child,
        // which holds one row per tab. A layout change in the sheet breaks this path.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) cap.getChildAt(0)).getChildAt(1)).getChildAt(0);
    }

    /** Les pestanyes en ordre pel títol (0 la buida), amb * la seleccionada. */
    private String fitxes() {
        ViewGroup l = fulla();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getChildCount(); i++) {
            ViewGroup fila = (ViewGroup) l.getChildAt(i);
            // A row's title is the first child of its second child, and the close button is the
            // row's third child.
            String nom = ((TextView) ((ViewGroup) fila.getChildAt(1)).getChildAt(0)).getText().toString();
            // The selected row is recognised only by its background drawable.
            if (shadowOf(fila.getBackground()).getCreatedFromResId() == R.drawable.targeta_vora) sb.append('*');
            sb.append(nom.equals(a.getString(R.string.pestanya_nova_titol)) ? "0" : nom).append(' ');
        }
        ShadowDialog.getLatestDialog().dismiss();
        return sb.toString().trim();
    }

    private static void tanca(GeckoSession g) {
        g.getContentDelegate().onCloseRequest(g);
    }

    private void tria(int fila) {
        fulla().getChildAt(fila).performClick();
    }

    private void tancaFila(int fila) {
        ((ViewGroup) fulla().getChildAt(fila)).getChildAt(2).performClick();
    }

    @Test
    public void pestanyesIFulla() {
        GeckoSession ga = obre("A");
        a.findViewById(R.id.bMenu).performClick();
        clicaAlDialeg(a, R.string.nova_pestanya);
        a.findViewById(R.id.bPestanyes).performLongClick();
        fulla();
        clicaAlDialeg(a, R.string.nova_pestanya);
        assertEquals("5", comptador(a));
        // Five tabs: the starting one, A, and three new ones, with the last one created selected.
        assertEquals("0 A 0 0 *0", fitxes());
        tancaFila(0);
        // tancar-ne una altra que la seleccionada deixa la fulla oberta
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tria(0);
        assertEquals("*A 0 0 0", fitxes());
        assertEquals(ga, sessio(a));
        GeckoSession gb = filla(ga, "B");
        // B opens as A's child, right after A, and becomes selected. Closing it selects A again.
        assertEquals("A *B 0 0 0", fitxes());
        tanca(gb);
        assertEquals("*A 0 0 0", fitxes());
        ga.getContentDelegate().onCrash(ga);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.pestanya_recuperada), ShadowToast.getTextOfLatestToast());
        // After a crash a new session replaces A's, with a toast. The row list stays the same, but
        // it is polled because it settles later.
        assertNotEquals(ga, sessio(a));
        Servidor.espera(() -> fitxes().equals("*A 0 0 0"));
        fulla();
        clicaAlDialeg(a, R.string.tanca_totes);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", comptador(a));
        // Closing all tabs after confirmation leaves a single new tab.
        assertEquals("*0", fitxes());
    }

    @Test
    public void posicionsEnTancarIReobrir() {
        obre("A");
        GeckoSession gb = obre("B");
        tria(1);
        tancaFila(1);
        // Closing the selected row closes the sheet and selects the next row, B.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0 *B", fitxes());
        tanca(gb);
        assertEquals("*0", fitxes());

        GeckoSession gg = obre("G");
        GeckoSession gp = filla(gg, "P");
        GeckoSession gx = filla(gp, "X");
        filla(gp, "Z");
        filla(gg, "Y");
        // P follows G, X and then Z follow P with Z placed before X, and Y follows G. So the order
        // is G Y P Z X.
        assertEquals("0 G *Y P Z X", fitxes());
        gx.getContentDelegate().onKill(gx);
        gp.getContentDelegate().onKill(gp);
        // Killed sessions keep their rows.
        Servidor.espera(() -> fitxes().equals("0 G *Y P Z X"));
        tria(5);
        tanca(sessio(a));
        // Closing X selects its parent P.
        assertEquals("0 G Y *P Z", fitxes());
        tanca(sessio(a));
        // Closing P selects G and removes P's row, leaving Z.
        assertEquals("0 *G Y Z", fitxes());
        tria(3);
        tanca(sessio(a));
        // Closing Z, whose parent P is gone, selects G.
        assertEquals("0 *G Y", fitxes());
    }
}
