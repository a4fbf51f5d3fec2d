package cat.xoriguer.xoriweb;

import static cat.xoriguer.xoriweb.Actualitza.*;
import static cat.xoriguer.xoriweb.AjustosTest.*;
import static cat.xoriguer.xoriweb.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ActualitzaTest {

    private static String sha(byte[] b) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b)));
    }

    static byte[] doc(String versio, String sha) {
        return ("{\"versio\":\"" + versio + "\",\"url\":\"x.apk\",\"sha256\":\"" + sha + "\"}").getBytes();
    }

    private static void dialegNou(AlertDialog abans) {
        Servidor.espera(() -> ShadowAlertDialog.getLatestAlertDialog() != abans);
    }

    /** Torna a comprovar i accepta la versió oferta. */
    private static void novaIAccepta(AjustosActivity a) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        clica(a, a_actualitza);
        dialegNou(d);
        accepta();
    }

    private static void comprova(AjustosActivity a, int avis) {
        clica(a, a_actualitza);
        Servidor.espera(() -> a.getString(avis).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void comprovacioManualBaixaVerificaIPassaAlInstallador() throws Exception {
        byte[] apk = "paquet nou".getBytes();
        Application app = RuntimeEnvironment.getApplication();
        Ajustos aj = new Ajustos(app);
        Servidor s = new Servidor().serveix("/x.apk", "application/octet-stream", apk)
                .serveix("/nova.json", "application/json", doc("1.10", sha(apk)))
                .serveix("/mal.json", "application/json", doc("2", sha(new byte[1])))
                .serveix("/igual.json", "application/json", doc("1.0", sha(apk)));
        aj.put("urlActualitza", s.adreca("/nova.json"));
        AjustosActivity a = obre(AjustosActivity.class);
        comprova(a, act_buscant);
        dialegNou(null);
        assertEquals(a.getString(act_text, "1.10"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // sense permís d'instal·lar: porta als ajustos del sistema
        accepta();
        Servidor.espera(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(a.getString(act_permis), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        novaIAccepta(a);
        Servidor.espera(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("cat.xoriguer.xoriweb.fitxers", i.getData().getAuthority());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, app.getContentResolver().openInputStream(i.getData()).readAllBytes());

        aj.put("urlActualitza", s.adreca("/mal.json"));
        novaIAccepta(a);
        Servidor.espera(() -> a.getString(act_malmesa).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        aj.put("urlActualitza", s.adreca("/igual.json"));
        comprova(a, act_darrera);
        s.close();
        comprova(a, act_error);
    }

    @Test
    public void comprovacioAutomaticaEnTornarNomesAmbLAjust() throws Exception {
        try (Servidor s = new Servidor().serveix("/v.json", "application/json", doc("9", "0"))) {
            Ajustos aj = new Ajustos(RuntimeEnvironment.getApplication());
            aj.put("urlActualitza", s.adreca("/v.json"));
            aj.put("actualitza", false);
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            aj.put("actualitza", true);
            c.pause().resume();
            dialegNou(null);
            // un sol diàleg (el de tornar) i cap avís
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void versionsIResums() throws Exception {
        assertTrue(mesNova("1.10", "1.9"));
        assertTrue(mesNova(" 1.0.1", "1.0"));
        assertTrue(mesNova("2.0-beta", "1.9"));
        assertTrue(mesNova("1.0", "?"));
        assertFalse(mesNova("1.0", "1.0.0"));
        assertFalse(mesNova("1.9", "1.10"));
        assertFalse(mesNova(null, "1.0"));
        byte[] r = MessageDigest.getInstance("SHA-256").digest("x".getBytes());
        String hex = sha("x".getBytes());
        assertTrue(sha256Correcte(r, " " + hex.toUpperCase() + "\n"));
        assertFalse(sha256Correcte(r, hex.substring(1) + "0"));
        assertFalse(sha256Correcte(r, null));
        assertFalse(sha256Correcte(null, hex));
    }
}
