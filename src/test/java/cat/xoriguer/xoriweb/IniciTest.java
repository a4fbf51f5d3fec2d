/*
 * Starts MainActivity under Robolectric. With no intent it must show one tab and the home panel
 * with four grid entries, the normal-mode label and a blocked count of zero. A VIEW intent for a
 * served page must load it instead, hiding the home panel and showing only the host.
 */
package cat.xoriguer.xoriweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IniciTest {

    @Test
    public void arrencaAmbUnaPestanyaBuidaIPaginaDInici() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home-panel checks run only once iniciUbo is visible, since Servidor.espera polls
        // until the condition holds.
        Servidor.espera(() -> a.findViewById(R.id.iniciUbo).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) a.findViewById(R.id.bPestanyes)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.inici).getVisibility());
        assertEquals(4, ((GridLayout) a.findViewById(R.id.graella)).getChildCount());
        assertEquals(a.getString(R.string.inici_normal),
                ((TextView) a.findViewById(R.id.iniciPrivat)).getText().toString());
        // The plural is looked up for quantity 0 and formatted with 0.
        assertEquals(a.getResources().getQuantityString(R.plurals.total_bloquejats, 0, 0),
                ((TextView) a.findViewById(R.id.iniciEstat)).getText().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void obreLAdrecaDonadaIMostraElHost() throws Exception {
        try (Servidor s = new Servidor().pagina("/", "<title>Hola</title><p>hola</p>")) {
            MainActivity a = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(s.adreca("/")))).setup().get();
            Servidor.espera(() -> a.findViewById(R.id.progres).getVisibility() != View.VISIBLE);
            // While unfocused, the address field shows only the host, not the whole URL.
            assertEquals("127.0.0.1", ((TextView) a.findViewById(R.id.adreca)).getText().toString());
            assertEquals(View.GONE, a.findViewById(R.id.inici).getVisibility());
        }
    }
}
