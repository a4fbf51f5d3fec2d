/*
 * Drives MainActivity's navigation: the address field deciding between address and search, intents
 * from other apps, the order in which the back key peels off layers, full screen, the app's own
 * error pages and the startup check. Search engines are pointed at the local test server by
 * overwriting the second column of Ajustos.CERCADORS, and the old values are put back after each
 * test. Error pages are obtained by calling onLoadError directly and decoding the data: URL it
 * returns.
 */
package cat.xoriguer.xoriweb;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebRequestError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NavegacioTest {

    /**
     * Holds the engine URLs a test replaced, or null when it replaced none. Ajustos.CERCADORS is
     * static, so without restoring it later tests would search a closed server.
     */
    private String[] abans;

    @Before
    public void senseActualitzacions() {
        ajustos().put("actualitza", false);
    }

    @After
    public void tornaCercadors() {
        if (abans != null) cercadors(null, abans);
    }

    static Ajustos ajustos() {
        return new Ajustos(RuntimeEnvironment.getApplication());
    }

    /**
     * A null intent is allowed and builds the activity with Robolectric's default intent.
     */
    static MainActivity activitat(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    static GeckoSession sessio(MainActivity a) {
        return ((GeckoView) a.findViewById(R.id.gecko)).getSession();
    }

    static String comptador(MainActivity a) {
        return ((TextView) a.findViewById(R.id.bPestanyes)).getText().toString();
    }

    private static int vis(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String camp(MainActivity a) {
        return ((TextView) a.findViewById(R.id.adreca)).getText().toString();
    }

    private static void escriu(MainActivity a, String text) {
        TextView e = a.findViewById(R.id.adreca);
        // Focus comes before setText so the field is in editing mode. IME_ACTION_GO then submits
        // the text the way the keyboard's Go key does.
        e.requestFocus();
        e.setText(text);
        e.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /** L'adreça sencera, la que mostra el camp enfocat. */
    private static String sencera(MainActivity a) {
        View e = a.findViewById(R.id.adreca);
        // The field shows the full address only while focused. Focus is cleared again so later
        // checks see the short host form.
        e.requestFocus();
        String t = camp(a);
        e.clearFocus();
        return t;
    }

    private static void carregada(MainActivity a) {
        Servidor.espera(() -> vis(a, R.id.progres) != VISIBLE);
    }

    private static int icona(MainActivity a) {
        // Compares the resource id the drawable was created from, not its pixels.
        return shadowOf(((ImageView) a.findViewById(R.id.icCadenat)).getDrawable()).getCreatedFromResId();
    }

    /** Cercadors al servidor (/c0?q=...) o, sense, els d'abans. */
    private static String[] cercadors(Servidor s, String[] abans) {
        String[] ara = new String[Ajustos.CERCADORS.length];
        for (int i = 0; i < ara.length; i++) {
            ara[i] = Ajustos.CERCADORS[i][1];
            // Engine i becomes the server's /c<i>?q= address, or its value from abans is put back.
            // For example, engine 1 with the query "gat negre" ends up at /c1?q=gat+negre. When s
            // is null, abans must be non-null and at least as long as CERCADORS.
            Ajustos.CERCADORS[i][1] = s != null ? s.adreca("/c" + i + "?q=") : abans[i];
        }
        return ara;
    }

    /** Una adreça on no escolta ningú. */
    private static String morta() throws Exception {
        try (Servidor s = new Servidor()) {
            // The server is opened only to obtain an address and is closed by the try, so nothing
            // listens there when the address is used.
            return s.adreca("/x");
        }
    }

    /** La pàgina obre una finestra nova: el motor obre i carrega la sessió que li donen. */
    static GeckoSession filla(MainActivity a, GeckoSession pare, String url) {
        // onNewSession must have completed synchronously, because poll is called at once. The test
        // then opens and loads the session as the engine would, and waits until the activity shows
        // it with a title.
        GeckoSession g = pare.getNavigationDelegate().onNewSession(pare, url).poll();
        g.open(Motor.runtime(a));
        g.loadUri(url);
        Servidor.espera(() -> sessio(a) == g && !g.getTitol().isEmpty());
        return g;
    }

    private static void enrere(MainActivity a) {
        // Sends a full press, down then up, as the hardware key does.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Clica la vista amb aquest text o descripció. */
    static boolean clica(View v, String t) {
        if (t.equals(v.getContentDescription())
                || v instanceof TextView && t.equals(((TextView) v).getText().toString())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (clica(((ViewGroup) v).getChildAt(i), t)) return true;
        }
        return false;
    }

    static void clicaAlDialeg(MainActivity a, int text) {
        clica(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(text));
    }

    @Test
    public void campDAdrecaObreCercaOIgnora() throws Exception {
        // Setting 1 selects the engine at index 1, as the later /c1 address confirms.
        ajustos().put("cercador", 1);
        try (Servidor s = new Servidor().pagina("/c", "c")) {
            abans = cercadors(s, null);
            MainActivity a = activitat(null);
            // Blank input is ignored, so the home panel stays visible.
            escriu(a, "   ");
            assertEquals(VISIBLE, vis(a, R.id.inici));
            String sense = morta().substring("http://".length());
            escriu(a, sense);
            assertEquals("127.0.0.1", camp(a));
            assertEquals(R.drawable.ic_cadenat, icona(a));
            assertEquals("https://" + sense, sencera(a));
            carregada(a);
            escriu(a, "gat negre");
            carregada(a);
            // The search page is served over plain http, so the warning icon replaces the padlock.
            assertEquals(R.drawable.ic_avis, icona(a));
            assertEquals(s.adreca("/c1?q=gat+negre"), sencera(a));
        }
    }

    @Test
    public void enllacosDAltresApps() throws Exception {
        try (Servidor s = new Servidor().pagina("/c", "c").pagina("/e", "e")) {
            abans = cercadors(s, null);
            // An ftp VIEW intent is not opened: there is still one tab, on the home panel.
            MainActivity a = activitat(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://127.0.0.1/f")));
            assertEquals("1", comptador(a));
            assertEquals(VISIBLE, vis(a, R.id.inici));
            // The URL is picked out of the surrounding words of a shared text and opened.
            a.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "mira " + s.adreca("/e") + " ara"));
            carregada(a);
            assertEquals(s.adreca("/e"), sencera(a));
            // Shared text with no address becomes a search with engine 0.
            a.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " gat negre "));
            carregada(a);
            assertEquals(s.adreca("/c0?q=gat+negre"), sencera(a));
            a.onNewIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "gos"));
            carregada(a);
            assertEquals(s.adreca("/c0?q=gos"), sencera(a));
            // The tab count goes from 1 to 5 across these four intents, so each one opened its own
            // tab. idleFor advances the looper 300 ms so delayed work, such as focusing the
            // address field, runs.
            a.onNewIntent(new Intent("cat.xoriguer.xoriweb.NOVA"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals("5", comptador(a));
            assertTrue(a.findViewById(R.id.adreca).hasFocus());
        }
    }

    @Test
    public void enrereTreuUnaCapaCadaCop() throws Exception {
        ajustos().put("bloqueig", true);
        // With bloqueig on and a secure device, back in full screen sends the task to the back and
        // shows the lock screen with the bar hidden.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        MainActivity b = activitat(null);
        sessio(b).getContentDelegate().onFullScreen(sessio(b), true);
        enrere(b);
        assertTrue(shadowOf(b).isTaskMovedToBack());
        assertEquals(VISIBLE, vis(b, R.id.pantallaBloqueig));
        assertEquals(GONE, vis(b, R.id.barra));
        // Turned off again so the second activity is not locked.
        ajustos().put("bloqueig", false);

        try (Servidor s = new Servidor().pagina("/a", "<title>A</title>").pagina("/b", "<title>B</title>")
                .pagina("/c", "<title>C</title>")) {
            MainActivity a = activitat(null);
            GeckoSession pare = sessio(a);
            escriu(a, s.adreca("/a"));
            Servidor.espera(() -> pare.getTitol().equals("A"));
            // The child loads /b, and typing /c in it gives the child a history of B then C.
            GeckoSession filla = filla(a, pare, s.adreca("/b"));
            escriu(a, s.adreca("/c"));
            Servidor.espera(() -> filla.getTitol().equals("C"));

            a.findViewById(R.id.bMenu).performClick();
            clicaAlDialeg(a, R.string.cerca_pagina);
            filla.getTranslationsSessionDelegate().onOfferTranslate(filla);
            filla.getContentDelegate().onFullScreen(filla, true);
            // The first back only leaves full screen, and the search bar stays. Later presses
            // remove, in order, the search bar, the translation notice, the address focus and one
            // step of the child's history.
            enrere(a);
            assertEquals(VISIBLE, vis(a, R.id.barra));
            assertEquals(VISIBLE, vis(a, R.id.barraCerca));
            enrere(a);
            assertEquals(GONE, vis(a, R.id.barraCerca));
            assertEquals(VISIBLE, vis(a, R.id.avis));
            enrere(a);
            assertEquals(GONE, vis(a, R.id.avis));
            View adreca = a.findViewById(R.id.adreca);
            adreca.requestFocus();
            enrere(a);
            assertFalse(adreca.hasFocus());
            enrere(a);
            Servidor.espera(() -> filla.getTitol().equals("B"));
            // Back on the child's first page closes it and returns to the parent, bringing the tab
            // count back to 1.
            enrere(a);
            assertEquals(pare, sessio(a));
            assertEquals("1", comptador(a));
            assertFalse(shadowOf(a).isTaskMovedToBack());
            // With nothing left to undo, back moves the task to the back.
            enrere(a);
            assertTrue(shadowOf(a).isTaskMovedToBack());
        }
    }

    @Test
    public void paginaDErrorPropiaAmbReintent() throws Exception {
        String mort = morta();
        MainActivity a = activitat(null);
        escriu(a, mort);
        GeckoSession s = sessio(a);
        Servidor.espera(() -> !s.getTitol().isEmpty());
        // A refused connection is titled err_no_respon, and the address field still shows the
        // host.
        assertEquals(a.getString(R.string.err_no_respon), s.getTitol());
        assertEquals("127.0.0.1", camp(a));
        String html = pagina(error(s, mort, 51, 3));
        // The page links back to the failed URL with the HTML-escaped retry text.
        assertTrue(html.contains("<a href='" + mort + "'"));
        assertTrue(html.contains(TextUtils.htmlEncode(a.getString(R.string.torna_ho_a_provar)) + "</a>"));
    }

    @Test
    public void pantallaCompleta() {
        MainActivity a = activitat(null);
        GeckoSession s = sessio(a);
        s.getContentDelegate().onFullScreen(s, true);
        assertEquals(GONE, vis(a, R.id.barra));
        assertEquals(GONE, vis(a, R.id.progres));
        s.getContentDelegate().onFullScreen(s, false);
        assertEquals(VISIBLE, vis(a, R.id.barra));
        // After a long click on bPestanyes, entering full screen no longer hides the bar.
        a.findViewById(R.id.bPestanyes).performLongClick();
        s.getContentDelegate().onFullScreen(s, true);
        assertEquals(VISIBLE, vis(a, R.id.barra));
    }

    @Test
    public void comprovacioDInici() {
        // Only create runs here, with no start or resume. The check called with xoriweb2 finishes
        // the activity.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        assertFalse(a.isFinishing());
        XoriguerObliga.comprova(a, "xoriweb2");
        assertTrue(a.isFinishing());
    }

    @Test
    public void adrecaOCerca() {
        // Accepted as addresses: dotted hosts, schemes in any case, about: and view-source:, and
        // localhost with or without a port. A single word, text with spaces, tel: and the empty
        // string go to search instead.
        for (String s : new String[] {"exemple.cat", " exemple.cat/a?b=1 ", "HTTP://x", "about:config",
                "view-source:x", "localhost", "localhost:3000", "exemple.cat:8080"}) {
            assertTrue(s, MainActivity.esAdreca(s));
        }
        for (String s : new String[] {"exemple", "gat negre", "https://a b.cat", "tel:123", ""}) {
            assertFalse(s, MainActivity.esAdreca(s));
        }
        assertEquals("https://exemple.cat/a", MainActivity.normalitza(" exemple.cat/a "));
        for (String s : new String[] {"HTTP://x.cat", "https://x.cat", "about:blank", "view-source:x"}) {
            assertEquals(s, MainActivity.normalitza(s));
        }
    }

    @Test
    public void paginaErrorSegonsCategoriaICodi() {
        MainActivity a = activitat(null);
        GeckoSession s = sessio(a);
        // Each pair gives an error code and the title string expected for it in category 3. Code 0
        // falls back to err_generic.
        int[][] casos = {{37, R.string.err_no_trobat}, {53, R.string.err_adreca}, {69, R.string.err_adreca},
                {115, R.string.err_sense_xarxa}, {35, R.string.err_no_respon}, {51, R.string.err_no_respon},
                {67, R.string.err_no_respon}, {147, R.string.err_no_respon}, {0, R.string.err_generic}};
        for (int[] c : casos) {
            String titol = "<title>" + TextUtils.htmlEncode(a.getString(c[1])) + "</title>";
            assertTrue("" + c[0], pagina(error(s, "http://x/", c[0], 3)).contains(titol));
        }
        // Null means the delegate offers no page of its own. That happens for https URLs in
        // categories 2 and 7, and for http URLs with codes 163 and 179.
        assertNull(error(s, "https://x/", 0, 2));
        assertNull(error(s, "https://x/", 0, 7));
        assertNull(error(s, "http://x/", 163, 3));
        assertNull(error(s, "http://x/", 179, 3));
        // The quote, > and < in the URL are entity-encoded inside the href, so the URL cannot
        // close the attribute.
        assertTrue(pagina(error(s, "http://x/'><b>", 0, 3)).contains("href='http://x/&#39;&gt;&lt;b&gt;'"));
    }

    private static String error(GeckoSession s, String url, int codi, int categoria) {
        // poll assumes onLoadError completes its result synchronously.
        return s.getNavigationDelegate().onLoadError(s, url, new WebRequestError(codi, categoria)).poll();
    }

    private static String pagina(String data) {
        assertTrue(data.startsWith("data:text/html"));
        // Everything after the first comma is decoded as base64 and read as UTF-8.
        return new String(Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1)), StandardCharsets.UTF_8);
    }
}
