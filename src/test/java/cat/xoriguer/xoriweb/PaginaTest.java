/*
 * Robolectric tests that drive MainActivity against a local Servidor and check the page menu,
 * bookmarks, find-in-page, the shield panel, the context menu, links to other apps and
 * translation. obre builds the activity with a VIEW intent and stores the activity in a and its
 * GeckoView session in s, so it must run before every other helper. carrega loads a URL into s,
 * and both obre and carrega block in espera until the load has settled. The menu helper opens the
 * main menu and returns the matching item from the latest dialog. Results are then read back from
 * views, toasts, the clipboard, started intents and the StorageController.
 */
package cat.xoriguer.xoriweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.ContentBlocking;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.ContentDelegate.ContextElement;
import org.mozilla.geckoview.GeckoSession.NavigationDelegate.LoadRequest;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.StorageController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaginaTest {

    // Certificat autosignat, emissor CN=R1, O="Prova, SA".
    private static final String CERT = "MIIBGTCBzKADAgECAgkA9e1yFKKqLHQwBQYDK2VwMCExEjAQBgNVBAoTCVByb3ZhLCBTQTELMAkGA1UEAxMCUjEwHhcNMjYxMjE3"
            + "MDEwMTAwWhcNMzYxMjE0MDEwMTAwWjAhMRIwEAYDVQQKEwlQcm92YSwgU0ExCzAJBgNVBAMTAlIxMCowBQYDK2VwAyEAcwDFTfNp"
            + "a6SZdXr2XO0m1PTknAYaELSo7kO8eE1I57KjITAfMB0GA1UdDgQWBBSAso79DrvDoujD780tYVVf+hjZTDAFBgMrZXADQQBP8IYa"
            + "jhTtsPrwPsy72BUl+bnKE1D1FgfgsCtIyD4Vhf8517liSUxe1tUrjXh0uKmU37Y667r59pyy3M/lyfUH";

    /**
     * Set only by obre, and read by every non-static helper, so each test calls obre first.
     */
    private MainActivity a;
    /**
     * This is the session the view showed when obre ran, and it is never refreshed. menuDeContext
     * compares it with the view's current session to see whether a tab switch happened.
     */
    private GeckoSession s;

    private void obre(String url, String titol) {
        // setup() takes the activity through create, start and resume, and the intent's data URI
        // is the page it opens with.
        a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        s = ((GeckoView) a.findViewById(R.id.gecko)).getSession();
        espera(titol);
    }

    private void carrega(String url, String titol) {
        s.loadUri(url);
        espera(titol);
    }

    private void espera(String titol) {
        // Both conditions are needed. After a reload or a history step the title can already match
        // while the progress bar is still VISIBLE, so the wait continues until the load has
        // finished.
        Servidor.espera(() -> titol.equals(s.getTitol()) && a.findViewById(R.id.progres).getVisibility() != View.VISIBLE);
    }

    /** Les vistes del darrer diàleg amb aquest text. */
    private static ArrayList<View> vistes(String text) {
        ArrayList<View> v = new ArrayList<>();
        // Collects every view under the latest dialog's decor whose text or content description
        // matches. It throws if no dialog has been shown yet.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(v, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return v;
    }

    private View menu(int text) {
        a.findViewById(R.id.bMenu).performClick();
        // Each call reopens the menu before the lookup. get(0) throws if the item is missing, so a
        // test fails fast when an entry is not offered.
        return vistes(a.getString(text)).get(0);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Idling the main looper after the click runs whatever the button handler posted, so
     * assertions right after prem see its effects.
     */
    private static void prem(AlertDialog d, int boto) {
        d.getButton(boto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent compartit() {
        // The started activity is expected to be a wrapper, as a chooser is, that carries the real
        // share intent in EXTRA_INTENT. Calling this consumes that activity from the shadow's
        // queue.
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void menuDeLaPagina() throws Exception {
        // Two pages give the session a back/forward history of one step each way.
        try (Servidor sv = new Servidor().pagina("/a", "<title>A</title>").pagina("/b", "<title>B</title>")) {
            obre(sv.adreca("/a"), "A");
            carrega(sv.adreca("/b"), "B");
            // /b was the last page loaded, so there is nothing ahead and Forward starts disabled.
            assertFalse(menu(R.string.endavant).isEnabled());
            menu(R.string.enrere).performClick();
            espera("A");
            menu(R.string.endavant).performClick();
            espera("B");
            menu(R.string.recarrega).performClick();
            // The check runs straight after the click with no idle, so it catches the bar while
            // the reload is still in progress.
            assertEquals(View.VISIBLE, a.findViewById(R.id.progres).getVisibility());
            menu(R.string.atura).performClick();
            // Stop hides the bar as INVISIBLE, not GONE, so the layout keeps its space.
            assertEquals(View.INVISIBLE, a.findViewById(R.id.progres).getVisibility());
            menu(R.string.comparteix).performClick();
            assertEquals(sv.adreca("/b"), compartit().getStringExtra(Intent.EXTRA_TEXT));
            menu(R.string.versio_escriptori).performClick();
            // The desktop entry sets the user-agent mode to 1, and the mobile entry puts it back
            // to 0.
            assertEquals(1, s.getSettings().getUserAgentMode());
            menu(R.string.versio_mobil).performClick();
            assertEquals(0, s.getSettings().getUserAgentMode());
            menu(R.string.afegeix_inici).performClick();
            // get(0) means this must be the only pinned shortcut. Its short label comes from the
            // page title "B" and its intent data is the page URL.
            ShortcutInfo d = a.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
            assertEquals("B", d.getShortLabel());
            assertEquals(sv.adreca("/b"), d.getIntent().getDataString());
            menu(R.string.descarregues).performClick();
            assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(a).getNextStartedActivity().getAction());
            menu(R.string.ajustos).performClick();
            assertEquals(AjustosActivity.class.getName(),
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            menu(R.string.esborra_i_surt).performClick();
            // The clear-and-exit entry shows a toast and finishes the activity. It runs last
            // because no other menu item can be used afterwards.
            assertEquals(a.getString(R.string.tot_esborrat), toast());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void preferits() throws Exception {
        try (Servidor sv = new Servidor().pagina("/a", "<title>A</title>").pagina("/b", "<title>B</title>")) {
            obre(sv.adreca("/a"), "A");
            // The bookmark is added for page A, and the test then moves to B so that picking it
            // later is a real navigation.
            menu(R.string.afegeix_preferit).performClick();
            assertEquals(a.getString(R.string.preferit_desat), toast());
            carrega(sv.adreca("/b"), "B");
            menu(R.string.preferits).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The new bookmark sits at index 4, after four earlier entries. The same count appears
            // in PreferitsTest's first run, and clicking that row loads A.
            assertEquals("A", shadowOf(d).getItems()[4]);
            shadowOf(d).clickOnItem(4);
            espera("A");
            // A is now the current page and is bookmarked, so the menu offers remove instead of
            // add.
            menu(R.string.treu_preferit).performClick();
            assertEquals(a.getString(R.string.preferit_tret), toast());
            menu(R.string.nova_pestanya).performClick();
            GridLayout g = a.findViewById(R.id.graella);
            // With A removed, the new-tab grid shows the remaining four entries as tiles.
            assertEquals(4, g.getChildCount());
            g.getChildAt(0).performLongClick();
            // A long press asks for confirmation, and the positive button removes the first tile,
            // leaving 3.
            prem(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
            assertEquals(3, g.getChildCount());
        }
    }

    @Test
    public void cercaALaPagina() throws Exception {
        // "gat" occurs three times once case is ignored (gat, Gat, gat), while "gos" does not
        // match.
        try (Servidor sv = new Servidor().pagina("/", "<title>F</title><p>gat Gat gos gat</p>")) {
            obre(sv.adreca("/"), "F");
            menu(R.string.cerca_pagina).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.barraCerca).getVisibility());
            // Opening the bar turns on highlighting of every match, not only the current one.
            assertEquals(GeckoSession.FINDER_DISPLAY_HIGHLIGHT_ALL, s.getFinder().getDisplayFlags());
            TextView t = a.findViewById(R.id.textCerca);
            // Setting the text is enough to start a search, and the counter shows current/total.
            t.setText("gat");
            assertEquals("1/3", text(R.id.compteCerca));
            a.findViewById(R.id.bCercaAvall).performClick();
            // Moving down goes from match 1 to match 2.
            assertEquals("2/3", text(R.id.compteCerca));
            a.findViewById(R.id.bCercaAmunt).performClick();
            a.findViewById(R.id.bCercaAmunt).performClick();
            // Moving up twice from 2 goes to 1 and then wraps round to the last match, 3.
            assertEquals("3/3", text(R.id.compteCerca));
            t.setText("xyz");
            // A query with no matches shows "0/0", and an empty query clears the counter
            // completely.
            assertEquals("0/0", text(R.id.compteCerca));
            t.setText("");
            assertEquals("", text(R.id.compteCerca));
            a.findViewById(R.id.bCercaTanca).performClick();
            assertEquals(View.GONE, a.findViewById(R.id.barraCerca).getVisibility());
        }
    }

    @Test
    public void panellDeLEscut() throws Exception {
        try (Servidor sv = new Servidor().pagina("/", "<title>E</title>")) {
            StorageController st = Motor.runtime(RuntimeEnvironment.getApplication()).getStorageController();
            // Stored data is wiped first so that the permis values read below come only from this
            // test's switch clicks.
            st.clearData(0);
            obre(sv.adreca("/"), "E");
            // Three blocked URLs span two hosts: a.example twice and b.example once.
            for (String u : new String[] {"https://a.example/x.js", "https://b.example/", "https://a.example/y"}) {
                s.getContentBlockingDelegate().onContentBlocked(s, new ContentBlocking.BlockEvent(u));
            }
            // The toolbar badge counts distinct hosts, so it shows 2, not 3.
            assertEquals("2", text(R.id.tEscut));
            a.findViewById(R.id.bEscut).performClick();
            // The panel joins the hosts as bullet lines in a single view, which must match exactly
            // once.
            assertEquals(1, vistes("• a.example\n• b.example").size());
            // The page count and the total are both 2 here because storage was cleared before the
            // page loaded.
            assertEquals(1, vistes(a.getResources().getQuantityString(R.plurals.bloquejats_pagina, 2, 2)).size());
            assertEquals(1, vistes(a.getResources().getQuantityString(R.plurals.total_bloquejats, 2, 2)).size());
            // The page is served over plain http, so the panel reports an insecure connection.
            assertEquals(1, vistes(a.getString(R.string.connexio_no_segura)).size());
            // Switching protection off writes an exception for the page URL, which permis then
            // reports as 1. The page reloads, which is why espera is needed, and the icon changes
            // to the off drawable.
            vistes(a.getString(R.string.proteccio_web)).get(0).performClick();
            assertEquals(1, st.permis(sv.adreca("/"), false));
            espera("E");
            ImageView escut = a.findViewById(R.id.icEscut);
            assertEquals(R.drawable.ic_escut_off, shadowOf(escut.getDrawable()).getCreatedFromResId());
            a.findViewById(R.id.bEscut).performClick();
            // The panel is reopened, and the switch now reflects the stored exception, so it
            // starts unchecked.
            Switch w = (Switch) vistes(a.getString(R.string.proteccio_web)).get(0);
            assertFalse(w.isChecked());
            w.performClick();
            // Switching protection back on changes the stored value to 2, and after the reload the
            // icon returns to ic_escut.
            assertEquals(2, st.permis(sv.adreca("/"), false));
            espera("E");
            assertEquals(R.drawable.ic_escut, shadowOf(escut.getDrawable()).getCreatedFromResId());

            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERT)));
            // Delegate callbacks are fired by hand to simulate a secure https page, without any
            // network load.
            s.getNavigationDelegate().onLocationChange(s, "https://prova.example/", null, true);
            s.getProgressDelegate().onSecurityChange(s, new GeckoSession.ProgressDelegate.SecurityInformation(true, c));
            a.findViewById(R.id.bEscut).performClick();
            assertEquals(1, vistes(a.getString(R.string.connexio_segura)).size());
            // The verified-by line shows the issuer organisation taken from the certificate.
            assertEquals(1, vistes(a.getString(R.string.verificat_per, "Prova, SA")).size());
        }
    }

    // El menú de context de l'element, i la fila i.
    private AlertDialog tria(ContextElement e, int i) {
        // The two zeros are the screen coordinates of the menu. The menu rows depend on the
        // element's link, source and type.
        s.getContentDelegate().onContextMenu(s, 0, 0, e);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(i);
        return d;
    }

    private String retallat() {
        // Reads the first item of the primary clip. This throws if nothing has been copied yet.
        return a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void menuDeContext() throws Exception {
        try (Servidor sv = new Servidor().pagina("/", "<title>C</title>").pagina("/b", "<title>B</title>")) {
            obre(sv.adreca("/"), "C");
            String b = sv.adreca("/b");
            String f = "https://img.example/f.png";
            // A plain link: its URL is /b, its text has surrounding spaces, and it has no source.
            ContextElement enllac = new ContextElement(b, " Gat ", null, ContextElement.TYPE_NONE);
            // An image with a source URL but no link.
            ContextElement imatge = new ContextElement(null, null, f, ContextElement.TYPE_IMAGE);
            tria(enllac, 0);
            // Row 0 opens the link in the background. The tab count goes up to 2, but the view
            // keeps showing the same session.
            assertEquals("2", text(R.id.bPestanyes));
            assertEquals(a.getString(R.string.oberta_fons), toast());
            assertSame(s, ((GeckoView) a.findViewById(R.id.gecko)).getSession());
            tria(enllac, 2);
            assertEquals(b, retallat());
            tria(enllac, 3);
            assertEquals(b, compartit().getStringExtra(Intent.EXTRA_TEXT));
            tria(enllac, 4);
            // Row 4 copies the link text with its surrounding spaces trimmed, so " Gat " becomes
            // "Gat".
            assertEquals("Gat", retallat());
            tria(enllac, 5);
            // Row 5 asks before downloading. The question names the file, b.html for /b, and the
            // host, and it is awaited because it appears only after a delay.
            String t = a.getString(R.string.descarrega_pregunta, "b.html", "127.0.0.1");
            Servidor.espera(() -> !vistes(t).isEmpty());
            // Pressing the negative button cancels the download, so no download is started.
            prem(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
            AlertDialog d = tria(imatge, 2);
            assertEquals(f, retallat());
            assertArrayEquals(new String[] {a.getString(R.string.obre_imatge), a.getString(R.string.desa_imatge),
                    a.getString(R.string.copia_adreca_fitxer)}, shadowOf(d).getItems());
            // Enllaç javascript: i font sense tipus: cap menú.
            s.getContentDelegate().onContextMenu(s, 0, 0, new ContextElement("javascript:x()", "x", f, 0));
            // The latest dialog is still the image menu, which shows that no new menu was opened.
            assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
            tria(enllac, 1);
            assertEquals("3", text(R.id.bPestanyes));
            // Row 1 opens the link in a new tab and switches to it, so the count reaches 3 and the
            // view's session is no longer s.
            assertNotSame(s, ((GeckoView) a.findViewById(R.id.gecko)).getSession());
        }
    }

    @Test
    public void enllacosAAltresApps() throws Exception {
        try (Servidor sv = new Servidor().pagina("/", "<title>X</title>").pagina("/b", "<title>B</title>")) {
            obre(sv.adreca("/"), "X");
            GeckoSession.NavigationDelegate n = s.getNavigationDelegate();
            // Registers a handler for the browsable VIEW intent of tel:123, so that scheme can be
            // opened by another app while mailto: has none.
            shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("tel:123")).addCategory(Intent.CATEGORY_BROWSABLE), new ResolveInfo());
            // The load is denied at once because the browser never loads the URL itself. Instead
            // it asks first, and no activity starts before the user answers.
            assertEquals(AllowOrDeny.DENY, n.onLoadRequest(s, new LoadRequest("tel:123", true, false)).poll());
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertNull(shadowOf(a).getNextStartedActivity());
            prem(d, AlertDialog.BUTTON_POSITIVE);
            // Confirming the dialog starts the external activity with the same URI.
            assertEquals("tel:123", shadowOf(a).getNextStartedActivity().getDataString());
            // Sense gest, o des d'un marc: mai no surt.
            assertEquals(AllowOrDeny.DENY, n.onLoadRequest(s, new LoadRequest("tel:123", false, false)).poll());
            assertEquals(AllowOrDeny.DENY, n.onSubframeLoadRequest(s, new LoadRequest("tel:123", true, false)).poll());
            // Neither refused request opened a new dialog, so the latest dialog is still the first
            // one.
            assertSame(d, ShadowDialog.getLatestDialog());
            assertNull(shadowOf(a).getNextStartedActivity());
            n.onLoadRequest(s, new LoadRequest("mailto:a@b.cat", true, false));
            // With no app able to open mailto:, only a toast appears.
            assertEquals(a.getString(R.string.cap_app), toast());
            n.onLoadRequest(s, new LoadRequest("intent://z#Intent;scheme=app;S.browser_fallback_url="
                    + Uri.encode(sv.adreca("/b")) + ";end", true, false));
            espera("B");
        }
    }

    @Test
    public void traduccio() throws Exception {
        // El motor pot venir d'una altra prova: torna a prendre l'idioma de l'app.
        Motor.aplica(RuntimeEnvironment.getApplication());
        try (Servidor sv = new Servidor().pagina("/fr", "<html lang=\"fr-CA\"><title>F</title>bonjour")
                .pagina("/en", "<html lang=en><title>E</title>").pagina("/x", "<title>X</title>")) {
            obre(sv.adreca("/fr"), "F");
            // The page declares fr-CA, which differs from the app language, so the banner offers a
            // translation.
            assertEquals(a.getString(R.string.ofereix_traduccio), text(R.id.avisText));
            a.findViewById(R.id.avisAccio).performClick();
            // The banner action translates the page into "en", the language the engine took from
            // the app just above.
            assertEquals("en", s.getSessionTranslation().traduidaA());
            menu(R.string.mostra_original).performClick();
            // Showing the original clears the target language.
            assertNull(s.getSessionTranslation().traduidaA());
            carrega(sv.adreca("/en"), "E");
            // An English page needs no translation, so the banner stays hidden, and asking anyway
            // only produces a toast.
            assertEquals(View.GONE, a.findViewById(R.id.avis).getVisibility());
            menu(R.string.tradueix_pagina).performClick();
            assertEquals(a.getString(R.string.traduccio_ja), toast());
            carrega(sv.adreca("/x"), "X");
            menu(R.string.tradueix_pagina).performClick();
            // A page that declares no language cannot be translated, so a different toast explains
            // why.
            assertEquals(a.getString(R.string.traduccio_idioma), toast());
        }
    }
}
