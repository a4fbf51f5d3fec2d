package cat.xoriguer.xoriweb;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static cat.xoriguer.xoriweb.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.zip.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.*;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AjustosTest {

    /** La vista amb el text exacte dins d'arrel, o null. */
    static TextView vista(View arrel, String text) {
        ArrayList<View> v = new ArrayList<>();
        arrel.findViewsWithText(v, text, View.FIND_VIEWS_WITH_TEXT);
        for (View t : v) if (((TextView) t).getText().toString().equals(text)) return (TextView) t;
        return null;
    }

    /** Clica la fila (o el text, si en té l'acció) amb aquest text. */
    static void clica(Activity a, int text) {
        View t = vista(a.getWindow().getDecorView(), a.getString(text));
        (t.hasOnClickListeners() ? t : (View) t.getParent()).performClick();
    }

    static <T extends Activity> T obre(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    static void accepta() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
    }

    static void tria(Activity a, int text, int i) {
        clica(a, text);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
    }

    // el motor és de tot el procés: el deixa com per defecte
    @After
    public void reposa() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ajustos", 0).edit().clear().commit();
        Motor.aplica(app);
    }

    @Test
    public void cadaAjustArribaAlMotorDeSeguida() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        c.pause().stop();
        AjustosActivity a = obre(AjustosActivity.class);
        for (int t : new int[] { a_estricte, a_anuncis, a_empremta, a_galetes3, a_params, a_gpc, a_webrtc,
                a_https, a_perilloses, a_js, a_captures, a_barra_baix, a_escriptori, a_privat }) {
            clica(a, t);
        }
        tria(a, a_dns, 1);
        clica(a, a_dns_max);
        tria(a, a_tema, 1);
        tria(a, a_text, 5);
        tria(a, a_cercador, 1);
        GeckoRuntimeSettings s = Motor.runtime(a).getSettings();
        ContentBlocking.Settings cb = s.getContentBlocking();
        assertArrayEquals(new int[] { 44 | 0x2C8, 1, 5, 2, 0, 3, 1 }, new int[] { cb.getAntiTracking(),
                cb.getEnhancedTrackingProtectionLevel(), cb.getCookieBehavior(), s.getAllowInsecureConnections(),
                cb.getSafeBrowsing(), s.getTrustedRecursiveResolverMode(), s.getPreferredColorScheme() });
        assertFalse(s.getFingerprintingProtection() || cb.getQueryParameterStrippingEnabled()
                || s.getGlobalPrivacyControl() || s.getJavaScriptEnabled()
                || GeckoPreferenceController.getGeckoPref("media.peerconnection.ice.no_host"));
        assertEquals("https://dns.quad9.net/dns-query", s.getTrustedRecursiveResolverUri());
        assertEquals(1.5f, s.getFontSizeFactor(), 0);
        assertTrue(new Ajustos(a).cercaUrl("x").startsWith("https://www.startpage.com/"));
        assertNotEquals(0, a.getWindow().getAttributes().flags & FLAG_SECURE);
        clica(a, a_navegador_defecte);
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());
        c.restart().resume();
        ViewGroup arrel = m.findViewById(R.id.arrel);
        assertEquals(R.id.barra, arrel.getChildAt(arrel.getChildCount() - 1).getId());
        assertNotEquals(0, m.getWindow().getAttributes().flags & FLAG_SECURE);
        // pestanyes noves
        m.findViewById(R.id.bPestanyes).performLongClick();
        GeckoSessionSettings ss = ((GeckoView) m.findViewById(R.id.gecko)).getSession().getSettings();
        assertTrue(ss.getUsePrivateMode() && ss.getUserAgentMode() == 1 && !ss.getAllowJavascript());
    }

    @Test
    public void aplicaTraduiElsAjustosAlMotor() {
        Context ctx = RuntimeEnvironment.getApplication();
        GeckoRuntimeSettings s = Motor.runtime(ctx).getSettings();
        ContentBlocking.Settings cb = s.getContentBlocking();
        Motor.aplica(ctx);
        assertArrayEquals(new int[] { 766 | 0x2C8 | 2, 2, 1, 31744, 0, 0, -1 }, new int[] { cb.getAntiTracking(),
                cb.getEnhancedTrackingProtectionLevel(), cb.getCookieBehaviorPrivateMode(), cb.getSafeBrowsing(),
                s.getAllowInsecureConnections(), s.getTrustedRecursiveResolverMode(), s.getPreferredColorScheme() });
        assertEquals(1f, s.getFontSizeFactor(), 0);
        Ajustos aj = new Ajustos(ctx);
        aj.put("estricte", false);
        aj.put("dns", 4);
        aj.put("tema", 2);
        aj.put("text", 80);
        Motor.aplica(ctx);
        assertArrayEquals(new int[] { 46 | 0x2C8 | 2, 2, 0 }, new int[] { cb.getAntiTracking(),
                s.getTrustedRecursiveResolverMode(), s.getPreferredColorScheme() });
        assertEquals("https://dns.adguard-dns.com/dns-query", s.getTrustedRecursiveResolverUri());
        assertEquals(0.8f, s.getFontSizeFactor(), 0.0001);
        aj.put("dns", 0);
        Motor.aplica(ctx);
        assertEquals(0, s.getTrustedRecursiveResolverMode());
    }

    @Test
    @Config(qualifiers = "fr")
    public void idiomaDelSistemaAmbAnglesDeRecanviITriaAmbReinici() {
        MainActivity m = obre(MainActivity.class);
        assertEquals("Navigation normale", ((TextView) m.findViewById(R.id.iniciPrivat)).getText().toString());
        RuntimeEnvironment.setQualifiers("de");
        AjustosActivity a = obre(AjustosActivity.class);
        assertNotNull(vista(a.getWindow().getDecorView(), "Settings"));
        tria(a, a_idioma, 1);
        assertEquals(a.getString(reinicia_idioma), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertArrayEquals(new String[] { "ca" }, Motor.runtime(m).getSettings().getLocales());
        AjustosActivity b = obre(AjustosActivity.class);
        assertNotNull(vista(b.getWindow().getDecorView(), "Ajustos"));
    }

    @Test
    public void esborraAraEnSortirIEsborraISurt() {
        AjustosActivity a = obre(AjustosActivity.class);
        StorageController sc = Motor.runtime(a).getStorageController();
        String u = "https://a.cat/";
        ContentPermission p = new ContentPermission(u, 7, 1, false);
        sc.setPermission(p, 1);
        clica(a, a_esborra_ara);
        accepta();
        Servidor.espera(() -> a.getString(tot_esborrat).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, sc.permis(u, false));
        // del menu: esborra i tanca
        MainActivity m = obre(MainActivity.class);
        sc.setPermission(p, 1);
        m.findViewById(R.id.bMenu).performClick();
        vista(ShadowDialog.getLatestDialog().getWindow().getDecorView(), m.getString(esborra_i_surt))
                .performClick();
        Servidor.espera(m::isFinishing);
        assertEquals(2, sc.permis(u, false));
        // en sortir: només quan l'activitat acaba
        clica(a, a_esborra_sortir);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        sc.setPermission(p, 1);
        c.pause().stop().destroy();
        assertEquals(1, sc.permis(u, false));
        c = Robolectric.buildActivity(MainActivity.class).setup();
        sc.setPermission(p, 1);
        c.get().finish();
        c.pause().stop().destroy();
        Servidor.espera(() -> sc.permis(u, false) == 2);
    }

    @Test
    public void blocadorDAnuncisTargetaIFilaDAjustos() throws Exception {
        MainActivity m = obre(MainActivity.class);
        View targeta = m.findViewById(R.id.iniciUbo);
        Servidor.espera(() -> targeta.getVisibility() == View.VISIBLE);
        m.findViewById(R.id.iniciUboNo).performClick();
        assertEquals(View.GONE, targeta.getVisibility());
        Ajustos aj = new Ajustos(m);
        assertTrue(aj.b("uboSuggerit"));
        aj.put("uboSuggerit", false);
        MainActivity m2 = obre(MainActivity.class);
        Servidor.espera(() -> m2.findViewById(R.id.iniciUbo).getVisibility() == View.VISIBLE);
        // sense xarxa (l'intermediari de les proves és un port tancat): ho ha de dir
        m2.findViewById(R.id.iniciUboSi).performClick();
        Servidor.espera(() -> m2.getString(ubo_error).equals(ShadowToast.getTextOfLatestToast()));
        ByteArrayOutputStream xpi = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(xpi)) {
            z.putNextEntry(new ZipEntry("manifest.json"));
            z.write(("{\"version\":\"1.2.3\",\"applications\":{\"gecko\":{\"id\":\"" + Ubo.ID + "\"}}}").getBytes());
        }
        WebExtensionController ctl = Motor.runtime(m).getWebExtensionController();
        try (Servidor s = new Servidor().serveix("/u.xpi", "application/x-xpinstall", xpi.toByteArray())) {
            ctl.install(s.adreca("/u.xpi"), "manager");
            Servidor.espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            accepta();
            Servidor.espera(() -> Ubo.activa(ctl.list().poll()));
        }
        AjustosActivity a = obre(AjustosActivity.class);
        View arrel = a.getWindow().getDecorView();
        Servidor.espera(() -> vista(arrel, a.getString(a_ubo_actiu, "1.2.3")) != null);
        clica(a, a_ubo);
        accepta();
        Servidor.espera(() -> vista(arrel, a.getString(a_ubo_t)) != null);
    }

    private static void segur(boolean si) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(si);
    }

    private static boolean bloquejat(MainActivity a) {
        Servidor.espera(() -> true);
        return a.findViewById(R.id.pantallaBloqueig).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bloquejaEnArrencarIEnTornarIDesbloquejaAmbLaCredencial() throws Exception {
        segur(true);
        Ajustos aj = new Ajustos(RuntimeEnvironment.getApplication());
        aj.put("bloqueig", true);
        Servidor s = new Servidor().serveix("/v.json", "application/json", ActualitzaTest.doc("9", "0"));
        aj.put("urlActualitza", s.adreca("/v.json"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertTrue(bloquejat(a));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertFalse(bloquejat(a));
        // desbloquejat, la comprovació automàtica ofereix la versió nova, un sol cop per tornada
        ofertes(1);
        c.pause().stop();
        assertTrue(bloquejat(a));
        c.restart().resume();
        // cancel·lat: es queda bloquejat fins que el botó torna a demanar-ho
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "no");
        assertTrue(bloquejat(a));
        a.findViewById(R.id.bDesbloqueja).performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertFalse(bloquejat(a));
        ofertes(2);
        s.close();
    }

    private static void ofertes(int n) throws InterruptedException {
        Servidor.espera(() -> ShadowDialog.getShownDialogs().size() >= n);
        Thread.sleep(300);
        Servidor.espera(() -> true);
        assertEquals(n, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void senseBloqueigSegurNoEsPotActivarNiBloqueja() {
        AjustosActivity aj = obre(AjustosActivity.class);
        clica(aj, a_bloqueig);
        assertEquals(aj.getString(cal_bloqueig_mobil), ShadowToast.getTextOfLatestToast());
        assertFalse(new Ajustos(aj).b("bloqueig"));
        segur(true);
        clica(aj, a_bloqueig);
        assertTrue(new Ajustos(aj).b("bloqueig"));
        // el bloqueig de pantalla tret després: no hi ha res a demanar
        segur(false);
        assertFalse(bloquejat(obre(MainActivity.class)));
    }
}
