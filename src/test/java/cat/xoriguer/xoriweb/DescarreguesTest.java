/*
 * Drives MainActivity's download flow under Robolectric. A file served by the local test server, a
 * link chosen from the context menu, or a WebResponse built by hand and passed to
 * Descarregues.demana raises a question dialog, and the test checks its message. Confirming saves
 * the body under the public Downloads directory and then offers to open it through a chooser. The
 * helpers read the latest dialog, press its buttons and drain the main looper, so callbacks the
 * press posted run before the next assertion.
 */
package cat.xoriguer.xoriweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Formatter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DescarreguesTest {

    private MainActivity a;

    @Before
    public void prepara() {
        // The provider is registered under the MediaStore authority before the activity is built,
        // so the content-resolver calls made while saving reach it.
        Robolectric.setupContentProvider(BaixadesDispositiu.class, MediaStore.AUTHORITY);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog dialeg() {
        // Robolectric remembers the most recently shown dialog. This returns null until one
        // appears, and the tests use that as a wait condition.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void clica(int boto) {
        dialeg().getButton(boto).performClick();
        // performClick only runs the listener. Idling the main looper lets whatever it posted,
        // such as the next dialog or a toast, happen before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File baixades() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private static String missatge() {
        return shadowOf(dialeg()).getMessage().toString();
    }

    /** Desa el que pregunta el diàleg obert i torna el tipus de l'intent d'obrir-lo. */
    private String desaIObre() {
        // The question dialog is kept so the wait can tell when another dialog has replaced it,
        // because the save finishes asynchronously before the open offer appears.
        AlertDialog pregunta = dialeg();
        clica(AlertDialog.BUTTON_POSITIVE);
        Servidor.espera(() -> dialeg() != pregunta);
        clica(AlertDialog.BUTTON_POSITIVE);
        // The open intent arrives wrapped as EXTRA_INTENT inside the chooser that the second
        // positive button starts.
        Intent tria = shadowOf(a).getNextStartedActivity();
        Intent obre = tria.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // A content URI with a read grant lets the chosen app read the saved file; the MIME type
        // is returned so callers can compare it.
        assertEquals("content", obre.getData().getScheme());
        assertTrue((obre.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return obre.getType();
    }

    @Test
    public void unFitxerEsPreguntaEsDesaABaixadesISOfereixObrir() throws Exception {
        // The server answers with 2048 zero bytes and an attachment Content-Disposition, and the
        // quoted filename becomes the name the dialog asks about.
        try (Servidor s = new Servidor().serveix("/f", "application/pdf", new byte[2048],
                "Content-Disposition", "attachment; filename=\"informe.pdf\"")) {
            ((GeckoView) a.findViewById(R.id.gecko)).getSession().loadUri(s.adreca("/f"));
            Servidor.espera(() -> dialeg() != null);
            // The message is the question filled with the file name and host, then a newline and
            // the size as formatted by Formatter for 2048 bytes.
            assertEquals(a.getString(R.string.descarrega_pregunta, "informe.pdf", "127.0.0.1")
                    + "\n" + Formatter.formatShortFileSize(a, 2048), missatge());
            assertEquals("application/pdf", desaIObre());
            // A saved length equal to the served 2048 bytes shows the whole body was copied.
            assertEquals(2048, new File(baixades(), "informe.pdf").length());
        }
    }

    private AlertDialog baixaEnllac(String url) {
        GeckoSession s = ((GeckoView) a.findViewById(R.id.gecko)).getSession();
        // Fakes a long press on a link by calling the content delegate directly with a
        // ContextElement built from the URL.
        s.getContentDelegate().onContextMenu(s, 0, 0, new GeckoSession.ContentDelegate.ContextElement(url, null, null, 0));
        AlertDialog menu = dialeg();
        // Item 4 is checked to be the download entry before it is clicked, so a reordered menu
        // fails here instead of clicking something else.
        assertEquals(a.getString(R.string.descarrega_enllac), shadowOf(menu).getItems()[4]);
        shadowOf(menu).clickOnItem(4);
        return menu;
    }

    @Test
    public void descarregaEnllacBaixaPrimerIElsErrorsHoDiuen() throws Exception {
        String mort;
        try (Servidor srv = new Servidor().serveix("/doc.txt", "text/plain", "hola".getBytes())) {
            AlertDialog menu = baixaEnllac(srv.adreca("/doc.txt"));
            Servidor.espera(() -> dialeg() != menu);
            // startsWith is used so the check holds whether or not a size line follows the
            // question.
            assertTrue(missatge().startsWith(a.getString(R.string.descarrega_pregunta, "doc.txt", "127.0.0.1")));
            // The address is built while the server runs but used after the try closes it, so
            // fetching it fails.
            mort = srv.adreca("/x.bin");
        }
        baixaEnllac(mort);
        // A link whose fetch fails shows only the short error toast, with no question dialog.
        Servidor.espera(() -> a.getString(R.string.descarrega_error_curt).equals(ShadowToast.getTextOfLatestToast()));
        // un cos que falla: avís i cap fitxer
        Descarregues.demana(a, new WebResponse("https://ex.cat/y", 200, Map.of(), new InputStream() {
            public int read() throws IOException { throw new IOException(); }
        }));
        clica(AlertDialog.BUTTON_POSITIVE);
        Servidor.espera(() -> a.getString(R.string.descarrega_error, "y.bin").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(baixades(), "y.bin").exists());
    }

    @Test
    public void nomTipusIMidaSurtenDeLesCapcaleres() {
        // The header names are in mixed case and must still be found. The colon in a:b.txt turns
        // into an underscore, the charset after ';' is dropped from the type, and a non-numeric
        // Content-Length leaves out the size line, so the message is the bare question.
        Descarregues.demana(a, new WebResponse("https://ex.cat/x", 200, Map.of("CONTENT-TYPE",
                "text/plain; charset=utf-8", "content-disposition", "attachment; filename=\"a:b.txt\"",
                "Content-Length", "nombre"), new ByteArrayInputStream("x".getBytes())));
        assertEquals(a.getString(R.string.descarrega_pregunta, "a_b.txt", "ex.cat"), missatge());
        assertEquals("text/plain", desaIObre());
        // A data: URL has no host, so the site shows as the aquesta_web string. The unquoted
        // filename is accepted, image/png follows from the .png extension, and the size line uses
        // the header's 1500000 although the body holds one byte.
        Descarregues.demana(a, new WebResponse("data:,x", 200, Map.of("Content-Disposition", "attachment; filename=z.png",
                "content-length", "1500000"), new ByteArrayInputStream(new byte[1])));
        assertEquals(a.getString(R.string.descarrega_pregunta, "z.png", a.getString(R.string.aquesta_web))
                + "\n" + Formatter.formatShortFileSize(a, 1500000), missatge());
        assertEquals("image/png", desaIObre());
    }
}
