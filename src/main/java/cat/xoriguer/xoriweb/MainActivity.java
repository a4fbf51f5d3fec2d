/*
 * Runs a whole browser in one Android activity: a list of tabs, each with its own GeckoSession, of
 * which only the selected tab (`actual`) is attached to the single GeckoView. It also provides an
 * address bar, a start page, bottom-sheet menus, a find bar, a shield panel and an optional lock
 * screen. Typed text and incoming intents go through `esAdreca`/`normalitza` or the search URL,
 * then to `carrega` or `novaPestanya`. Tabs are built in the order `creaPestanya`, open, load,
 * `selecciona`. The per-tab delegates installed by `delegats` write into that tab's fields and
 * touch the UI only when the tab is `actual`. The pending file prompt and permission callback are
 * kept in fields until `onActivityResult` or `onRequestPermissionsResult` answers them. The flags
 * `fora`, `autenticant` and `bloquejat` decide whether a lifecycle stop locks the screen.
 */
package cat.xoriguer.xoriweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.ContentBlocking;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.GeckoWebExecutor;
import org.mozilla.geckoview.TranslationsController;
import org.mozilla.geckoview.WebRequest;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;

/**
 * Navegador sencer d'una sola activitat. Les pestanyes són GeckoSession reals: només
 * la seleccionada s'abraça a la GeckoView; les altres resten obertes i inactives.
 */
public class MainActivity extends Activity {

    /**
     * Request codes for the file chooser, the runtime permission request and the credential
     * screen. `onActivityResult` and `onRequestPermissionsResult` tell the replies apart only by
     * these values, so they must stay distinct.
     */
    private static final int REQ_FITXER = 11;
    private static final int REQ_PERMIS = 12;
    private static final int REQ_BLOQUEIG = 13;

    /** Esquemes que el motor carrega per si mateix; qualsevol altre s'entrega al sistema. */
    private static final Set<String> WEB = new HashSet<>(Arrays.asList(
            "http", "https", "about", "data", "blob", "javascript", "resource",
            "moz-extension", "view-source"));

    /**
     * Matches text that starts like a URI scheme: a letter, then letters, digits, '+', '.' or '-',
     * then a colon. `esAdreca` uses it to treat inputs such as "tel:123" or "mailto:x" as
     * non-addresses when they hold no dot.
     */
    private static final Pattern ESQUEMA = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");

    /**
     * Tabs in the order the tab sheet shows them. New tabs are inserted right after their parent
     * rather than appended. Every entry has been through `delegats`, and its session is closed
     * when it leaves the list.
     */
    private final List<Pestanya> pestanyes = new ArrayList<>();
    /**
     * Main-looper handler for delayed focus, for polling until a new session opens, and for
     * running `reobre` after a crash or kill callback has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GeckoRuntime runtime;
    private Ajustos ajustos;
    private Preferits preferits;
    private Dialegs dialegs;
    private Permisos permisos;

    /**
     * The selected tab, the only one whose session is attached to `geckoView` and marked active.
     * It is briefly null inside `tancaPestanya`/`reobre`, and stays null after `esborraISurt`.
     * Most UI refreshes read only this tab.
     */
    private Pestanya actual;

    // Vistes
    private LinearLayout arrel;
    private FrameLayout contingut;
    private GeckoView geckoView;
    private ScrollView inici;
    private LinearLayout barra;
    private ProgressBar progres;
    private EditText adreca;
    private ImageView icCadenat;
    private ImageView icEscut;
    private TextView bPestanyes;
    private TextView tEscut;
    private ImageButton bNeteja;
    private GridLayout graella;
    private TextView iniciEstat;
    private TextView iniciPrivat;
    private LinearLayout iniciUbo;
    private LinearLayout barraCerca;
    private EditText textCerca;
    private TextView compteCerca;
    private LinearLayout avis;
    private TextView avisText;
    private TextView avisAccio;
    private View pantallaBloqueig;

    /**
     * Read by the window insets listener: while true, the root view gets no padding so page
     * content can cover the system bar area.
     */
    private boolean pantallaCompleta = false;
    private boolean bloquejat = false;
    /**
     * True while a biometric prompt or credential screen is up. It stops `autentica` from stacking
     * a second prompt, and stops `onStop` from relocking because of the system screen.
     */
    private boolean autenticant = false;
    private boolean fora = false;   // s'ha cedit el control a un selector (fitxers, permisos)
    /**
     * The bar position last applied by `posicioBarra`. `onResume` compares it with the setting so
     * the views are rebuilt only when the setting changed.
     */
    private boolean barraBaixActual;
    private String idiomaCreat;

    // Sol·licitud de fitxer pendent del selector del sistema.
    private GeckoSession.PromptDelegate.FilePrompt fitxerPrompt;
    /**
     * The engine's pending answer for the current file prompt. `fetFitxer` clears it before
     * completing it, so a prompt is answered at most once.
     */
    private GeckoResult<GeckoSession.PromptDelegate.PromptResponse> fitxerResultat;
    /**
     * The permission callback waiting for the Android permission dialog. It is cleared in
     * `onRequestPermissionsResult` before it is granted or rejected.
     */
    private GeckoSession.PermissionDelegate.Callback permisCb;

    @Override
    protected void attachBaseContext(Context base) {
        // Installed before `onCreate`, so every resource the activity reads, including the strings
        // used while building the UI, resolves against the context `Motor.ambIdioma` returns.
        super.attachBaseContext(Motor.ambIdioma(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XoriguerObliga.comprova(this, "xoriweb");
        ajustos = new Ajustos(this);
        idiomaCreat = Motor.idioma(this);
        preferits = new Preferits(this);

        // FLAG_SECURE is decided before the layout is set, so it is already on the window when
        // content first appears.
        aplicaCaptures();

        // Dibuixa sota les barres del sistema, amb icones clares.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(getWindow(),
                getWindow().getDecorView());
        ic.setAppearanceLightStatusBars(false);
        ic.setAppearanceLightNavigationBars(false);

        setContentView(R.layout.activity_main);

        arrel = findViewById(R.id.arrel);
        barra = findViewById(R.id.barra);
        contingut = findViewById(R.id.contingut);
        geckoView = findViewById(R.id.gecko);
        inici = findViewById(R.id.inici);
        adreca = findViewById(R.id.adreca);
        icCadenat = findViewById(R.id.icCadenat);
        icEscut = findViewById(R.id.icEscut);
        tEscut = findViewById(R.id.tEscut);
        bNeteja = findViewById(R.id.bNeteja);
        bPestanyes = findViewById(R.id.bPestanyes);
        progres = findViewById(R.id.progres);
        graella = findViewById(R.id.graella);
        iniciEstat = findViewById(R.id.iniciEstat);
        iniciPrivat = findViewById(R.id.iniciPrivat);
        iniciUbo = findViewById(R.id.iniciUbo);
        barraCerca = findViewById(R.id.barraCerca);
        textCerca = findViewById(R.id.textCerca);
        compteCerca = findViewById(R.id.compteCerca);
        avis = findViewById(R.id.avis);
        avisText = findViewById(R.id.avisText);
        avisAccio = findViewById(R.id.avisAccio);
        pantallaBloqueig = findViewById(R.id.pantallaBloqueig);

        // Deixa lliures les barres del sistema i l'espai del teclat.
        ViewCompat.setOnApplyWindowInsetsListener(arrel, (v, insets) -> {
            // With no padding, content extends under the status and navigation bars while a page
            // is fullscreen.
            if (pantallaCompleta) {
                v.setPadding(0, 0, 0, 0);
            } else {
                // The bottom padding is the larger of the navigation bar and the keyboard inset.
                // For example, a 48 px bar with an 800 px keyboard gives 800, so the bar sits
                // above the keyboard. Returning CONSUMED stops the children from applying the same
                // insets again.
                Insets barres = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                Insets teclat = insets.getInsets(WindowInsetsCompat.Type.ime());
                v.setPadding(barres.left, barres.top, barres.right,
                        Math.max(barres.bottom, teclat.bottom));
            }
            return WindowInsetsCompat.CONSUMED;
        });

        runtime = Motor.runtime(this);

        // "Esborra en sortir" també buida el que quedi de la sessió anterior.
        if (savedInstanceState == null && ajustos.b("esborraSortir")) {
            // Reached only on a fresh launch (`savedInstanceState` is null). A recreated activity
            // does not wipe data here.
            Motor.esborraDades(this, null);
        }

        dialegs = new Dialegs(this);
        permisos = new Permisos(this);
        Ubo.preparaDialeg(this);

        // Listeners are wired first. `posicioBarra` then puts the bar, progress bar and content
        // into `arrel` in the configured order, and records that order in `barraBaixActual`.
        configuraBarra();
        configuraCerca();
        posicioBarra();

        findViewById(R.id.avisTanca).setOnClickListener(v -> avis.setVisibility(View.GONE));
        findViewById(R.id.bDesbloqueja).setOnClickListener(v -> autentica());

        findViewById(R.id.iniciCerca).setOnClickListener(v -> enfocaAdreca());
        iniciEstat.setOnClickListener(v -> dialegEscut());
        // Both answers set "uboSuggerit", which `pintaInici` checks, so the suggestion row never
        // comes back once either button is pressed.
        findViewById(R.id.iniciUboNo).setOnClickListener(v -> {
            ajustos.put("uboSuggerit", true);
            iniciUbo.setVisibility(View.GONE);
        });
        findViewById(R.id.iniciUboSi).setOnClickListener(v -> {
            ajustos.put("uboSuggerit", true);
            iniciUbo.setVisibility(View.GONE);
            Ubo.instal_la(this, null);
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 back gestures arrive through this dispatcher callback; older versions
            // use `onBackPressed`. Both end in `enrere`.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::enrere);
        }

        // Si l'intent no obre cap adreça, s'obre una pestanya nova buida.
        if (!obreIntent(getIntent())) {
            // The activity always has at least one tab from here on. `tancaPestanya` also keeps
            // this true by opening a fresh tab when the last one closes.
            novaPestanya(null, true, null);
        }

        if (ajustos.b("bloqueig")) {
            // With the lock setting on, the lock screen covers the UI from the first frame. The
            // prompt itself is requested in `onStart`.
            bloquejat = true;
            pantallaBloqueig.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground. The `autenticant` check keeps a second prompt
        // from opening when the credential screen hands control back.
        if (bloquejat && !autenticant) autentica();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are re-read on every resume: the screenshot flag, the bar position and the
        // start page's counters and favourites.
        Ubo.preparaDialeg(this);
        aplicaCaptures();
        if (barraBaixActual != ajustos.b("barraBaix")) posicioBarra();
        if (actual != null && actual.inici) pintaInici();
        // While locked, the update check is skipped; the biometric success path runs it after
        // unlocking.
        if (!bloquejat) Actualitza.comprova(this, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Obrir un selector o un diàleg de permisos no és sortir de l'app.
        if (ajustos.b("bloqueig") && !autenticant && !fora && !isChangingConfigurations()) {
            bloquejat = true;
            pantallaBloqueig.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Només en acabar de veritat es tanquen les pestanyes i, si s'ha demanat, s'esborren
        // les dades. Una rotació o un canvi d'idioma no tanquen res.
        if (isFinishing()) {
            for (Pestanya p : pestanyes) {
                // Exceptions are swallowed per tab, so one failing close does not stop the others
                // from closing.
                try { p.s.close(); } catch (Exception e) { /* ja tancada */ }
            }
            pestanyes.clear();
            if (ajustos.b("esborraSortir")) Motor.esborraDades(this, null);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // `setIntent` keeps `getIntent` current. `obreIntent` then rewrites the intent to
        // ACTION_MAIN, so it is not opened a second time.
        setIntent(intent);
        obreIntent(intent);
    }

    @Override
    public void onBackPressed() {
        enrere();
    }

    /**
     * Sets or clears FLAG_SECURE on the activity window, so turning the setting off takes effect
     * on the next resume. Dialog windows need the flag copied separately (see `fulla`).
     */
    private void aplicaCaptures() {
        if (ajustos.b("captures")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    // --- Entrada des d'enllaços i d'altres apps -------------------------------------------

    private boolean obreIntent(Intent intent) {
        // Returns true only when it opened a tab itself. A false return leaves the caller to
        // decide: `onCreate` opens a blank tab, while `onNewIntent` does nothing.
        if (intent == null) return false;
        String accio = intent.getAction();
        String url = null;
        if (Intent.ACTION_VIEW.equals(accio) && intent.getData() != null) {
            url = intent.getDataString();
        } else if (Intent.ACTION_SEND.equals(accio)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                // Un enllaç dins del text sempre guanya a la cerca; si no, el text sencer
                // hi va com a consulta.
                Matcher m = Patterns.WEB_URL.matcher(text);
                url = m.find() ? normalitza(m.group()) : ajustos.cercaUrl(text.trim());
            }
        } else if (Intent.ACTION_WEB_SEARCH.equals(accio)
                || "android.intent.action.SEARCH".equals(accio)) {
            String q = intent.getStringExtra(SearchManager.QUERY);
            // A search query that looks like an address is opened directly; anything else goes to
            // the search engine URL.
            if (q != null) url = esAdreca(q) ? normalitza(q) : ajustos.cercaUrl(q);
        } else if (ACCIO_NOVA.equals(accio)) {
            // Drecera per obrir una pestanya nova amb l'adreça a punt d'escriure.
            intent.setAction(Intent.ACTION_MAIN);
            novaPestanya(null, true, null);
            handler.postDelayed(this::enfocaAdreca, 250);
            return true;
        }
        if (url == null) return false;
        String esquema = Uri.parse(url).getScheme();
        // Only http and https are accepted. For example, a VIEW intent for a "file:" or
        // "javascript:" URI returns false and opens nothing.
        if (!"http".equalsIgnoreCase(esquema) && !"https".equalsIgnoreCase(esquema)) return false;

        // Clearing the action and data means `onCreate` after a recreation finds nothing to open
        // in this intent.
        intent.setAction(Intent.ACTION_MAIN);
        intent.setData(null);
        novaPestanya(url, true, null);
        return true;
    }

    /**
     * Custom intent action recognised by `obreIntent`. It opens a blank tab and focuses the
     * address field instead of loading a URL.
     */
    private static final String ACCIO_NOVA = "cat.xoriguer.xoriweb.NOVA";

    // --- Pestanyes ------------------------------------------------------------------------

    private Pestanya creaPestanya(Pestanya pare) {
        // Els modes privat i escriptori es fixen en crear la sessió.
        boolean privada = ajustos.b("privat");
        boolean escriptori = ajustos.b("escriptori");
        GeckoSessionSettings sets = new GeckoSessionSettings.Builder()
                .usePrivateMode(privada)
                .useTrackingProtection(true)
                .userAgentMode(escriptori
                        ? GeckoSessionSettings.USER_AGENT_MODE_DESKTOP
                        : GeckoSessionSettings.USER_AGENT_MODE_MOBILE)
                .viewportMode(escriptori
                        ? GeckoSessionSettings.VIEWPORT_MODE_DESKTOP
                        : GeckoSessionSettings.VIEWPORT_MODE_MOBILE)
                .suspendMediaWhenInactive(false)
                .allowJavascript(ajustos.b("js"))
                .build();
        // The session is not opened here. `novaPestanya` and `reobre` open it, and `onNewSession`
        // hands it unopened to the engine.
        Pestanya p = new Pestanya(new GeckoSession(sets), privada);
        p.pare = pare;
        p.escriptori = escriptori;
        delegats(p);
        // La nova va just al costat de la "pare", també en obrir en segon pla.
        int posicio = pare != null && pestanyes.contains(pare) ? pestanyes.indexOf(pare) + 1 : pestanyes.size();
        pestanyes.add(posicio, p);
        return p;
    }

    /** Obre una pestanya nova i pot, opcionalment, navegar-la i fer-la la seleccionada. */
    Pestanya novaPestanya(String url, boolean selecciona, Pestanya pare) {
        // The session must be open before `loadUri`. Setting `inici` and `url` before the first
        // location change lets the bar show the target right away.
        Pestanya p = creaPestanya(pare);
        p.s.open(runtime);
        if (url != null) {
            p.inici = false;
            p.url = url;
            p.s.loadUri(url);
        }
        // A background tab is not selected; the bar is refreshed only so the tab count changes.
        if (selecciona) selecciona(p); else actualitzaBarra();
        return p;
    }

    private void selecciona(Pestanya p) {
        // The previous tab is deactivated only if it is another tab with a still-open session.
        // Extensions are told separately through `setTabActive`.
        if (actual != null && actual != p && actual.s.isOpen()) {
            actual.s.setActive(false);
            runtime.getWebExtensionController().setTabActive(actual.s, false);
        }
        actual = p;
        // Session swap: the old session is released from the view before the new one is attached.
        // If the same session is already attached it is left as is.
        if (geckoView.getSession() != p.s) {
            if (geckoView.getSession() != null) geckoView.releaseSession();
            geckoView.setSession(p.s);
        }
        p.s.setActive(true);
        runtime.getWebExtensionController().setTabActive(p.s, true);
        // The find bar and the notice belong to the tab being left, so both are hidden on every
        // switch.
        tancaCerca();
        avis.setVisibility(View.GONE);
        mostraInici(p.inici);
        actualitzaBarra();
    }

    /** Selecciona una pestanya nova tan bon punt la seva sessió estigui oberta. */
    private void seleccionaQuanObert(final Pestanya p, int intents) {
        // Polls for the session to open: first try at once, then every 50 ms, up to 40 retries (41
        // tries, the last about 2000 ms in). It stops silently if the tab was closed meanwhile or
        // never opened.
        handler.postDelayed(() -> {
            if (!pestanyes.contains(p)) return;
            if (p.s.isOpen()) selecciona(p);
            else if (intents < 40) seleccionaQuanObert(p, intents + 1);
        }, intents == 0 ? 0 : 50);
    }

    void tancaPestanya(Pestanya p) {
        int idx = pestanyes.indexOf(p);
        // A tab not in the list is ignored, so a second close of the same tab does nothing.
        if (idx < 0) return;
        pestanyes.remove(idx);
        boolean eraActual = actual == p;
        if (eraActual) {
            // The session is detached from the view before it is closed, and `actual` is cleared
            // so no refresh uses the dead tab.
            geckoView.releaseSession();
            actual = null;
        }
        try { p.s.close(); } catch (Exception ignorada) { }
        // Les filles passen a penjar de la pare de la tancada.
        for (Pestanya altra : pestanyes) if (altra.pare == p) altra.pare = p.pare;
        if (pestanyes.isEmpty()) {
            // Closing the last tab replaces it with a blank one instead of leaving the list empty.
            novaPestanya(null, true, null);
            return;
        }
        if (eraActual) {
            // The parent is chosen if it is still open. Otherwise the tab now at the closed index,
            // clamped to the last. Example: closing C in [A, B, C] with no parent gives index
            // min(2, 1) = 1, which is B.
            Pestanya seguent = p.pare != null && pestanyes.contains(p.pare)
                    ? p.pare : pestanyes.get(Math.min(idx, pestanyes.size() - 1));
            selecciona(seguent);
        }
        actualitzaBarra();
    }

    /**
     * Torna a obrir la pestanya al mateix lloc i amb la mateixa adreça després de la mort
     * de la seva sessió.
     */
    private void reobre(final Pestanya morta) {
        // The dead tab is replaced in place. `creaPestanya` inserts the new tab, which is then
        // removed and set at the old index. The new session takes the current privacy and desktop
        // settings, not the dead tab's.
        int idx = pestanyes.indexOf(morta);
        if (idx < 0) return;
        boolean eraActual = morta == actual;
        String url = morta.url;
        Pestanya nova = creaPestanya(morta.pare);
        pestanyes.remove(nova);          // es queda a la posició de la morta, no al final
        pestanyes.set(idx, nova);
        // Les filles de la morta passen a penjar de la nova.
        for (Pestanya altra : pestanyes) if (altra.pare == morta) altra.pare = nova;
        if (eraActual) {
            geckoView.releaseSession();
            actual = null;
        }
        try { morta.s.close(); } catch (Exception e) { /* ja morta */ }
        nova.s.open(runtime);
        // An empty or about:blank address leaves the new tab on the start page instead of loading
        // it.
        if (url != null && !url.isEmpty() && !"about:blank".equals(url)) {
            nova.inici = false;
            nova.url = url;
            nova.s.loadUri(url);
        }
        // The replacement is selected only if the dead tab was the selected one; otherwise it
        // stays in the background.
        if (eraActual) selecciona(nova);
        toast(R.string.pestanya_recuperada);
    }

    private Pestanya pestanyaDe(GeckoSession session) {
        // Matches by session identity. A session that belongs to no listed tab, such as one
        // already closed, gives null.
        for (Pestanya p : pestanyes) if (p.s == session) return p;
        return null;
    }

    /** Domini de la pestanya de la sessió donada, o buit si no n'hi ha cap. */
    String hostDe(GeckoSession session) {
        // Returns the host of the tab that owns the session, or an empty string when no listed tab
        // owns it.
        Pestanya p = pestanyaDe(session);
        return p == null ? "" : p.host();
    }

    // --- Delegats de cada sessió ----------------------------------------------------------

    private void delegats(final Pestanya p) {
        // Each listener below captures this tab, so callbacks update its fields. They redraw the
        // UI only when the tab is the selected one.
        GeckoSession s = p.s;

        // The prompt and permission delegates are single objects shared by every tab.
        s.setPromptDelegate(dialegs);
        s.setPermissionDelegate(permisos);

        s.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override
            public void onLocationChange(GeckoSession sesio, String url,
                                         List<GeckoSession.PermissionDelegate.ContentPermission> perms,
                                         Boolean darrer) {
                p.url = url == null ? "" : url;
                p.permisos = perms;
                // The start page is derived from the URL: empty or about:blank counts as the start
                // page, anything else as a page.
                p.inici = p.url.isEmpty() || p.url.equals("about:blank");
                if (p == actual) {
                    mostraInici(p.inici);
                    actualitzaBarra();
                }
            }

            @Override
            public void onCanGoBack(GeckoSession sesio, boolean pot) {
                p.potEnrere = pot;
            }

            @Override
            public void onCanGoForward(GeckoSession sesio, boolean pot) {
                p.potEndavant = pot;
            }

            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(
                    GeckoSession sesio, GeckoSession.NavigationDelegate.LoadRequest req) {
                // Loads with no scheme, or with a scheme in WEB, go ahead. Any other scheme is
                // denied and passed to `obreFora`, e.g. "tel:123" from a tapped link.
                String esquema = esquema(req.uri);
                if (esquema == null || WEB.contains(esquema)) {
                    return GeckoResult.fromValue(AllowOrDeny.ALLOW);
                }
                obreFora(p, req.uri, req.hasUserGesture || req.isDirectNavigation);
                return GeckoResult.fromValue(AllowOrDeny.DENY);
            }

            @Override
            public GeckoResult<AllowOrDeny> onSubframeLoadRequest(
                    GeckoSession sesio, GeckoSession.NavigationDelegate.LoadRequest req) {
                // Subframes with a foreign scheme are denied and never passed to another app.
                String esquema = esquema(req.uri);
                return GeckoResult.fromValue(esquema == null || WEB.contains(esquema)
                        ? AllowOrDeny.ALLOW : AllowOrDeny.DENY);
            }

            @Override
            public GeckoResult<GeckoSession> onNewSession(GeckoSession sesio, String uri) {
                // target=_blank i similars obren una pestanya nova al costat de la pare.
                Pestanya nova = creaPestanya(p);
                nova.inici = false;
                nova.url = uri == null ? "" : uri;
                seleccionaQuanObert(nova, 0);
                return GeckoResult.fromValue(nova.s);
            }

            @Override
            public GeckoResult<String> onLoadError(GeckoSession sesio, String uri,
                                                   WebRequestError error) {
                // A null page from `paginaError` keeps the engine's own error page.
                return GeckoResult.fromValue(paginaError(uri, error));
            }
        });

        s.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override
            public void onPageStart(GeckoSession sesio, String url) {
                // Per-page state resets at each page start: progress starts at 5 so the bar is
                // visible, and the blocked hosts, detected language, translation flag and security
                // info are cleared.
                p.carregant = true;
                p.progres = 5;
                p.bloquejats = 0;
                p.dominisBloquejats.clear();
                p.idiomaDoc = null;
                p.traduida = false;
                p.seguretat = null;
                if (p == actual) {
                    avis.setVisibility(View.GONE);
                    actualitzaBarra();
                }
            }

            @Override
            public void onPageStop(GeckoSession sesio, boolean ok) {
                p.carregant = false;
                p.progres = 100;
                if (p == actual) actualitzaBarra();
            }

            @Override
            public void onProgressChange(GeckoSession sesio, int progres) {
                p.progres = progres;
                // Only the progress bar is redrawn on progress ticks, not the whole bar.
                if (p == actual) actualitzaProgres();
            }

            @Override
            public void onSecurityChange(GeckoSession sesio, SecurityInformation info) {
                // `seguretat` stays null until the first security report. `actualitzaBarra` and
                // `dialegEscut` treat a null report on https as secure.
                p.seguretat = info;
                if (p == actual) actualitzaBarra();
            }
        });

        s.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override
            public void onTitleChange(GeckoSession sesio, String title) {
                p.titol = title == null ? "" : title;
            }

            @Override
            public void onFullScreen(GeckoSession sesio, boolean fullscreen) {
                // Fullscreen requests from background tabs are ignored.
                if (p == actual) pantallaCompleta(fullscreen);
            }

            @Override
            public void onContextMenu(GeckoSession sesio, int x, int y, ContextElement element) {
                menuContext(p, element);
            }

            @Override
            public void onExternalResponse(GeckoSession sesio, WebResponse response) {
                // Responses the engine does not display itself go to `Descarregues.demana`.
                Descarregues.demana(MainActivity.this, response);
            }

            @Override
            public void onCloseRequest(GeckoSession sesio) {
                tancaPestanya(p);
            }

            @Override
            public void onCrash(GeckoSession sesio) {
                // Replacement is posted to the handler, so the tab list changes after this
                // delegate call returns rather than inside it.
                handler.post(() -> reobre(p));
            }

            @Override
            public void onKill(GeckoSession sesio) {
                handler.post(() -> reobre(p));
            }
        });

        s.setContentBlockingDelegate(new ContentBlocking.Delegate() {
            @Override
            public void onContentBlocked(GeckoSession sesio, ContentBlocking.BlockEvent event) {
                String host = null;
                try { host = Uri.parse(event.uri).getHost(); } catch (Exception ignorada) { }
                // Events whose URI yields no host are not counted.
                if (host == null || host.isEmpty()) return;
                // Each host counts once per page: `bloquejats` equals the size of the host set.
                // The global total grows by one per newly seen host. Example: three blocked
                // requests to the same host add 1.
                if (p.dominisBloquejats.add(host)) {
                    p.bloquejats = p.dominisBloquejats.size();
                    ajustos.put("total", ajustos.i("total") + 1);
                    if (p == actual) actualitzaEscut();
                }
            }
        });

        // Traducció oferta pel motor.
        s.setTranslationsSessionDelegate(new TranslationsController.SessionTranslation.Delegate() {
            @Override
            public void onTranslationStateChange(GeckoSession sesio,
                                                 TranslationsController.SessionTranslation.TranslationState st) {
                if (st != null && st.detectedLanguages != null
                        && st.detectedLanguages.docLangTag != null) {
                    // Kept for `tradueix`, which needs the document language as the source. A
                    // state with no detected tag leaves the previous value.
                    p.idiomaDoc = st.detectedLanguages.docLangTag;
                }
            }

            @Override
            public void onOfferTranslate(GeckoSession sesio) {
                // The offer is shown only for the selected tab, and not when it is already
                // translated.
                if (p != actual || p.traduida) return;
                mostraAvis(getString(R.string.ofereix_traduccio), getString(R.string.tradueix),
                        () -> tradueix(p));
            }
        });
    }

    // --- Navegació ------------------------------------------------------------------------

    private static String esquema(String url) {
        if (url == null) return null;
        int dosPunts = url.indexOf(':');
        if (dosPunts <= 0) return null;
        return url.substring(0, dosPunts).toLowerCase(Locale.ROOT);
    }

    /** Demana confirmació abans d'obrir una altra app. */
    private void obreFora(Pestanya p, String uri, boolean ambGest) {
        if (!ambGest) return;                       // una redirecció automàtica no obre res
        Intent intent;
        try {
            // "intent:" URIs are parsed in intent-URI form; any other URI becomes a plain VIEW
            // intent. A URI that fails to parse is dropped silently.
            if (uri.startsWith("intent:")) {
                intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            }
        } catch (Exception e) {
            return;
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Cap component ni selector concret: l'intent només pot anar a apps navegables.
        intent.setComponent(null);
        intent.setSelector(null);
        // A new task is needed because the target app is started from a browser page rather than
        // inside this task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The fallback is read from the parsed intent's extras. It is used only when no app
        // resolves, and only if it is an http(s) URL.
        String alternativa = intent.getStringExtra("browser_fallback_url");

        if (getPackageManager().resolveActivity(intent, 0) == null) {
            if (alternativa != null && (alternativa.startsWith("https://") || alternativa.startsWith("http://"))) {
                p.s.loadUri(alternativa);
            } else {
                toast(R.string.cap_app);
            }
            return;
        }

        // The dialog is titled with the page host, or a generic label on a hostless page. The URI
        // in the message is cut to 120 characters plus an ellipsis.
        new AlertDialog.Builder(this, R.style.Dialeg)
                .setTitle(p.host().isEmpty() ? getString(R.string.aquesta_web) : p.host())
                .setMessage(getString(R.string.obre_fora,
                        uri.length() > 120 ? uri.substring(0, 120) + "…" : uri))
                .setPositiveButton(R.string.obre, (d, w) -> {
                    // `startActivity` can still throw after resolution, for example if the target
                    // refuses; that only shows a toast.
                    try { startActivity(intent); } catch (Exception e) { toast(R.string.cap_app); }
                })
                .setNegativeButton(R.string.cancel_la, null)
                .show();
    }

    /** Pàgina d'error pròpia amb botó de reintent; null deixa la del motor. */
    private String paginaError(String url, WebRequestError error) {
        // These categories and codes return null, which keeps the engine's page for them.
        if (error.category == 2 || error.category == 7
                || error.code == 163 || error.code == 179) return null;

        int titol;
        int cos;
        // Each group of error codes picks a title and body string pair. Every other code gets the
        // generic pair.
        switch (error.code) {
            case 37:
                titol = R.string.err_no_trobat;
                cos = R.string.err_no_trobat_t;
                break;
            case 53:
            case 69:
                titol = R.string.err_adreca;
                cos = R.string.err_adreca_t;
                break;
            case 115:
                titol = R.string.err_sense_xarxa;
                cos = R.string.err_sense_xarxa_t;
                break;
            case 35:
            case 51:
            case 67:
            case 147:
                titol = R.string.err_no_respon;
                cos = R.string.err_no_respon_t;
                break;
            default:
                titol = R.string.err_generic;
                cos = R.string.err_generic_t;
        }

        // The URL is HTML-escaped once and used both as shown text and as the retry link's href,
        // so tapping the link loads the same address again.
        String t = TextUtils.htmlEncode(url == null ? "" : url);
        String html = "<!doctype html><html><meta charset=utf-8>"
                + "<meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<title>" + TextUtils.htmlEncode(getString(titol)) + "</title>"
                + "<body style='margin:0;min-height:100vh;display:grid;place-items:center;"
                + "background:linear-gradient(#24344A,#1A2533);color:#F6EFE2;"
                + "font:17px system-ui,sans-serif;text-align:center;padding:24px;box-sizing:border-box'>"
                + "<div><svg width=64 height=64 viewBox='0 0 24 24'>"
                + "<path fill='#FFA82E' d='M1,21h22L12,2 1,21zM13,18h-2v-2h2v2zM13,14h-2v-4h2v4z'/></svg>"
                + "<h1 style='font-size:21px;margin:12px 0'>" + TextUtils.htmlEncode(getString(titol)) + "</h1>"
                + "<p style='color:#B9B2A5'>" + TextUtils.htmlEncode(getString(cos)) + "</p>"
                + "<p style='color:#B9B2A5;word-break:break-all;font-size:13px'>" + t + "</p>"
                + "<p><a href='" + t + "' style='display:inline-block;margin-top:8px;padding:12px 24px;"
                + "border-radius:12px;background:linear-gradient(#FFA82E,#F2650F);color:#1E2A3B;"
                + "text-decoration:none;font-weight:700'>" + TextUtils.htmlEncode(getString(R.string.torna_ho_a_provar))
                + "</a></p></div></body></html>";
        // The page is returned as a base64 data URI. NO_WRAP keeps line breaks out of the URI.
        return "data:text/html;charset=utf-8;base64,"
                + Base64.encodeToString(html.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                Base64.NO_WRAP);
    }

    // --- Barra -----------------------------------------------------------------------------

    private void configuraBarra() {
        // On focus the field shows the full URL of the current page, rather than the short host,
        // or nothing on the start page. It is fully selected so typing replaces it. Losing focus
        // gives the display back to `actualitzaBarra`.
        adreca.setOnFocusChangeListener((v, tingut) -> {
            bNeteja.setVisibility(tingut ? View.VISIBLE : View.GONE);
            if (tingut) {
                adreca.setText(actual != null && !actual.inici ? actual.url : "");
                adreca.selectAll();
                icCadenat.setImageResource(R.drawable.ic_cerca);
                icCadenat.setColorFilter(null);
            } else {
                actualitzaBarra();
            }
        });
        adreca.setOnEditorActionListener((v, accio, event) -> {
            // Enter counts only on ACTION_DOWN, so the matching key-up does not navigate a second
            // time.
            boolean anar = accio == EditorInfo.IME_ACTION_GO
                    || accio == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN);
            if (anar) {
                String q = adreca.getText().toString();
                // Focus is cleared before `navega`. Otherwise `actualitzaBarra` inside `carrega`
                // would stop at its `hasFocus` check and leave the typed text in place.
                amagaTeclat(adreca);
                adreca.clearFocus();
                navega(q);
                return true;
            }
            return false;
        });
        bNeteja.setOnClickListener(v -> adreca.setText(""));

        findViewById(R.id.bEscut).setOnClickListener(v -> dialegEscut());
        bPestanyes.setOnClickListener(v -> dialegPestanyes());
        // A long press on the tab counter is a shortcut for a new blank tab with the address field
        // focused.
        bPestanyes.setOnLongClickListener(v -> {
            novaPestanya(null, true, null);
            enfocaAdreca();
            return true;
        });
        findViewById(R.id.bMenu).setOnClickListener(v -> menu());
    }

    private void enfocaAdreca() {
        adreca.requestFocus();
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) imm.showSoftInput(adreca, InputMethodManager.SHOW_IMPLICIT);
    }

    private void amagaTeclat(View v) {
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    static boolean esAdreca(String q) {
        // The checks run in order; `q` must not be null. Examples: "hola món" gives false (space),
        // "about:config" gives true, "localhost:3000" gives true, "tel:123" gives false
        // (scheme-like, no dot), "exemple.cat" gives true, "paraula" gives false.
        String s = q.trim();
        if (s.contains(" ")) return false;
        String minus = s.toLowerCase(Locale.ROOT);
        if (minus.startsWith("http://") || minus.startsWith("https://")
                || minus.startsWith("about:") || minus.startsWith("view-source:")) return true;
        if (minus.startsWith("localhost")) return true;
        if (ESQUEMA.matcher(s).matches() && !s.contains(".")) return false;
        return Patterns.WEB_URL.matcher(s).matches() && s.contains(".");
    }

    static String normalitza(String adr) {
        String s = adr.trim();
        String minus = s.toLowerCase(Locale.ROOT);
        if (minus.startsWith("http://") || minus.startsWith("https://")
                || minus.startsWith("about:") || minus.startsWith("view-source:")) return s;
        return "https://" + s;
    }

    private void navega(String q) {
        // Blank input does nothing. Otherwise the text goes through the same address-or-search
        // decision as `obreIntent`.
        String s = q.trim();
        if (s.isEmpty()) return;
        String url = esAdreca(s) ? normalitza(s) : ajustos.cercaUrl(s);
        carrega(url);
    }

    private void carrega(String url) {
        // With no selected tab, a new one is opened and selected. Otherwise the URL is loaded in
        // place, and the bar shows it before the engine reports the location change.
        if (actual == null) {
            novaPestanya(url, true, null);
            return;
        }
        actual.inici = false;
        actual.url = url;
        actual.s.loadUri(url);
        mostraInici(false);
        actualitzaBarra();
    }

    private void mostraInici(boolean es) {
        // The start page is repainted before it is shown, so counters and favourites are current
        // whenever it appears.
        if (es) pintaInici();
        inici.setVisibility(es ? View.VISIBLE : View.GONE);
    }

    private static String bonic(String host) {
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    private void actualitzaBarra() {
        int n = pestanyes.size();
        // Tab counts above 99 show ":D" instead of a number.
        bPestanyes.setText(n > 99 ? ":D" : String.valueOf(n));
        actualitzaProgres();
        actualitzaEscut();

        // The counter, progress bar and shield always refresh. The address text and icon are left
        // alone while the user is typing.
        if (adreca.hasFocus()) return;
        if (actual == null || actual.inici) {
            adreca.setText("");
            icCadenat.setImageResource(R.drawable.ic_cerca);
            icCadenat.setColorFilter(null);
            return;
        }
        String esquema = esquema(actual.url);
        boolean web = "https".equals(esquema) || "http".equals(esquema);
        // Web pages with a host show the short host. Other pages, such as about:, data: or a
        // hostless URL, show the full URL.
        adreca.setText(web && !actual.host().isEmpty() ? bonic(actual.host()) : actual.url);

        // Padlock for https with no security report yet or a secure one. Orange warning for plain
        // http or https reported insecure. Search icon for any other scheme.
        if ("https".equals(esquema) && (actual.seguretat == null || actual.seguretat.isSecure)) {
            icCadenat.setImageResource(R.drawable.ic_cadenat);
            icCadenat.setColorFilter(null);
        } else if (web) {
            icCadenat.setImageResource(R.drawable.ic_avis);
            icCadenat.setColorFilter(getColor(R.color.taronja));
        } else {
            icCadenat.setImageResource(R.drawable.ic_cerca);
            icCadenat.setColorFilter(null);
        }
    }

    private void actualitzaProgres() {
        // Shown only while a non-start page is loading and below 100. INVISIBLE rather than GONE
        // keeps its space, so the layout does not jump.
        boolean visible = actual != null && actual.carregant && !actual.inici && actual.progres < 100;
        progres.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            progres.setProgress(Math.max(5, actual.progres));
        }
    }

    private void actualitzaEscut() {
        // The start page shows no blocked count. The badge is hidden at 0 and shows "99+" above
        // 99. The shield-off icon follows the tab's `excepcio()` result.
        int n = actual == null || actual.inici ? 0 : actual.bloquejats;
        tEscut.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        tEscut.setText(n > 99 ? "99+" : String.valueOf(n));
        boolean baixat = actual != null && !actual.inici && actual.excepcio();
        icEscut.setImageResource(baixat ? R.drawable.ic_escut_off : R.drawable.ic_escut);
    }

    /** Col·loca la barra a dalt o a baix. */
    private void posicioBarra() {
        barraBaixActual = ajustos.b("barraBaix");
        // `arrel` is emptied and refilled with exactly these three views, so any other child added
        // to it would be lost. The order is content, progress, bar when the bar is at the bottom,
        // and the reverse otherwise.
        arrel.removeAllViews();
        if (barraBaixActual) {
            arrel.addView(contingut);
            arrel.addView(progres);
            arrel.addView(barra);
        } else {
            arrel.addView(barra);
            arrel.addView(progres);
            arrel.addView(contingut);
        }
    }

    private void pantallaCompleta(boolean es) {
        // The flag set here is what the insets listener reads. `requestApplyInsets` reruns that
        // listener so padding is dropped or restored.
        pantallaCompleta = es;
        barra.setVisibility(es ? View.GONE : View.VISIBLE);
        // Progress is GONE in fullscreen and INVISIBLE on exit. The closing `actualitzaBarra` then
        // decides whether it should actually show.
        progres.setVisibility(es ? View.GONE : View.INVISIBLE);
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(getWindow(),
                getWindow().getDecorView());
        if (es) {
            // In fullscreen the system bars can still be revealed for a moment by swiping.
            ic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            ic.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            ic.show(WindowInsetsCompat.Type.systemBars());
        }
        ViewCompat.requestApplyInsets(arrel);
        if (!es) actualitzaBarra();
    }

    private void mostraAvis(String text, String accio, Runnable quan) {
        avisText.setText(text);
        avisAccio.setText(accio);
        // The click listener is replaced on every call, so the action always belongs to the latest
        // notice. The notice hides before the action runs.
        avisAccio.setOnClickListener(v -> {
            avis.setVisibility(View.GONE);
            quan.run();
        });
        avis.setVisibility(View.VISIBLE);
    }

    private void pintaInici() {
        iniciPrivat.setText(ajustos.b("privat")
                ? R.string.inici_privat : R.string.inici_normal);
        int total = ajustos.i("total");
        // The total is passed twice: once to choose the plural form and once as the formatted
        // number.
        iniciEstat.setText(getResources().getQuantityString(R.plurals.total_bloquejats, total, total));

        // The grid is rebuilt from scratch on each call from the current favourites list.
        graella.removeAllViews();
        // All sizes below are multiples of a truncated 1 dp. At density 2.75 that is 2 px, so the
        // 52 dp icon becomes 104 px.
        int dp = dpToPixels(1);
        for (Preferits.Preferit b : preferits.llista()) {
            LinearLayout casella = new LinearLayout(this);
            casella.setOrientation(LinearLayout.VERTICAL);
            casella.setGravity(Gravity.CENTER_HORIZONTAL);
            casella.setPadding(0, dp * 8, 0, dp * 8);
            casella.setBackgroundResource(R.drawable.toc_rodo);

            ImageView ic = new ImageView(this);
            // The icon is a generated initial from the title, drawn by `lletra` at the same pixel
            // size as its layout box.
            ic.setImageBitmap(lletra(b.titol, dp * 52));
            casella.addView(ic, new LinearLayout.LayoutParams(dp * 52, dp * 52));

            TextView nom = new TextView(this);
            nom.setText(b.titol);
            nom.setTextColor(getColor(R.color.crema));
            nom.setTextSize(12);
            nom.setSingleLine(true);
            nom.setEllipsize(TextUtils.TruncateAt.END);
            nom.setGravity(Gravity.CENTER);
            nom.setPadding(dp * 4, dp * 6, dp * 4, 0);
            casella.addView(nom, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Tapping a tile loads it in the selected tab; a long press offers removal and
            // repaints the grid.
            casella.setOnClickListener(v -> carrega(b.url));
            casella.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this, R.style.Dialeg)
                        .setTitle(b.titol)
                        .setMessage(b.url)
                        .setPositiveButton(R.string.treu_preferit, (d, w) -> {
                            preferits.treu(b.url);
                            pintaInici();
                        })
                        .setNegativeButton(R.string.cancel_la, null)
                        .show();
                return true;
            });

            // Each cell gets column weight 1 and width 0, so all columns share the width equally
            // whatever the column count.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            lp.width = 0;
            graella.addView(casella, lp);
        }

        // Suggeriment d'uBlock Origin, només si encara no s'ha decidit.
        if (ajustos.b("uboSuggerit")) {
            iniciUbo.setVisibility(View.GONE);
        } else {
            // The answer may arrive later, so the callback checks "uboSuggerit" again in case the
            // user chose in between. The row shows only when the check reports null.
            Ubo.comprova(this, ubo -> {
                iniciUbo.setVisibility(ubo == null && !ajustos.b("uboSuggerit")
                        ? View.VISIBLE : View.GONE);
            });
        }
    }

    private Bitmap lletra(String titol, int mida) {
        // Draws a filled gradient disc, a thin ring, and one centred capital letter with a
        // vertical gradient.
        Bitmap bmp = Bitmap.createBitmap(mida, mida, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, 0, mida, mida, 0xFF31405A, 0xFF27354A, Shader.TileMode.CLAMP));
        c.drawCircle(mida / 2f, mida / 2f, mida / 2f, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(mida / 40f);
        p.setColor(0xFF41506A);
        // The ring's radius is inset by half the stroke width (mida/80 is half of mida/40), so the
        // stroke stays inside the bitmap. At 52 px: stroke 1.3, inset 0.65.
        c.drawCircle(mida / 2f, mida / 2f, mida / 2f - mida / 80f, p);
        p.setStyle(Paint.Style.FILL);
        p.setShader(new LinearGradient(0, mida * 0.25f, 0, mida * 0.75f,
                0xFFFFA82E, 0xFFF2650F, Shader.TileMode.CLAMP));
        p.setTextSize(mida * 0.46f);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER);
        // Takes the first code point, so a surrogate pair such as an emoji is not split. A null or
        // empty title gives "?".
        String lletra = titol == null || titol.isEmpty() ? "?"
                : titol.substring(0, titol.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        Paint.FontMetrics fm = p.getFontMetrics();
        // Centres the letter vertically. `ascent` is negative, so subtracting (ascent+descent)/2
        // moves the baseline below the centre by half the glyph height.
        c.drawText(lletra, mida / 2f, mida / 2f - (fm.ascent + fm.descent) / 2f, p);
        return bmp;
    }

    // --- Enrere ---------------------------------------------------------------------------

    private void enrere() {
        // Each back press is consumed by the first step that applies, in order: locked,
        // fullscreen, find bar, notice, address focus, page history, child tab. Only then is the
        // task moved back; it is not finished, so tabs survive.
        if (bloquejat) {
            moveTaskToBack(true);
            return;
        }
        if (pantallaCompleta && actual != null) {
            actual.s.exitFullScreen();
            return;
        }
        if (barraCerca.getVisibility() == View.VISIBLE) {
            tancaCerca();
            return;
        }
        if (avis.getVisibility() == View.VISIBLE) {
            avis.setVisibility(View.GONE);
            return;
        }
        if (adreca.hasFocus()) {
            adreca.clearFocus();
            amagaTeclat(adreca);
            return;
        }
        if (actual != null && actual.potEnrere) {
            actual.s.goBack();
            return;
        }
        // Una pestanya filla es tanca i es torna a la pare, en comptes de sortir de l'app.
        if (actual != null && actual.pare != null && pestanyes.contains(actual.pare)) {
            tancaPestanya(actual);
            return;
        }
        moveTaskToBack(true);
    }

    // --- Fulles inferiors i diàlegs -------------------------------------------------------

    /** Fulla inferior amb la vista donada. */
    private Dialog fulla(View vista) {
        // Full-width dialog pinned to the bottom. FLAG_SECURE is copied onto it because a dialog
        // has its own window and does not take the activity window's flag.
        Dialog d = new Dialog(this, R.style.Fulla);
        d.setContentView(vista);
        Window w = d.getWindow();
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
            if (ajustos.b("captures")) {
                w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
        return d;
    }

    private int dpToPixels(int dp) {
        // The result is truncated to int, so at density 2.75, 13 dp gives 35 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private LinearLayout vertical() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    private ImageButton botoIcona(int ic, int desc, boolean actiu, View.OnClickListener click) {
        ImageButton b = new ImageButton(this);
        b.setImageResource(ic);
        b.setBackgroundResource(R.drawable.toc_rodo);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int p = dpToPixels(13);
        b.setPadding(p, p, p, p);
        b.setContentDescription(getString(desc));
        b.setEnabled(actiu);
        // Disabled buttons are drawn at 35% opacity. Weight 1 with width 0 gives each button an
        // equal share of the row.
        b.setAlpha(actiu ? 1f : 0.35f);
        b.setOnClickListener(click);
        b.setLayoutParams(new LinearLayout.LayoutParams(0, dpToPixels(52), 1f));
        return b;
    }

    private TextView fila(int iconaResId, String text, boolean roig, View.OnClickListener click) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(16);
        // `roig` switches the text to the orange colour, which marks rows that do something
        // irreversible.
        t.setTextColor(getColor(roig ? R.color.taronja : R.color.crema));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setMinHeight(dpToPixels(50));
        t.setPadding(dpToPixels(20), 0, dpToPixels(20), 0);
        t.setCompoundDrawablePadding(dpToPixels(18));
        t.setCompoundDrawablesRelativeWithIntrinsicBounds(iconaResId, 0, 0, 0);
        t.setBackgroundResource(R.drawable.toc_rodo);
        t.setOnClickListener(click);
        return t;
    }

    private void menu() {
        // The tab is captured when the menu opens, and every action uses that tab. Page actions
        // are disabled or left out when there is no tab or it is on the start page, so `p` is
        // never null when they run.
        Pestanya p = actual;
        boolean hiHaPagina = p != null && !p.inici;

        LinearLayout cos = vertical();
        cos.setPadding(dpToPixels(6), dpToPixels(10), dpToPixels(6), dpToPixels(12));

        // A one-slot array lets the lambdas below dismiss a dialog that is created only after they
        // are; `d[0]` is set before `show`, so it is filled before any click.
        final Dialog[] d = new Dialog[1];

        // Fila d'icones
        LinearLayout icones = new LinearLayout(this);
        icones.addView(botoIcona(R.drawable.ic_enrere, R.string.enrere, p != null && p.potEnrere,
                v -> { d[0].dismiss(); p.s.goBack(); }));
        icones.addView(botoIcona(R.drawable.ic_endavant, R.string.endavant, p != null && p.potEndavant,
                v -> { d[0].dismiss(); p.s.goForward(); }));
        // Stop versus reload is decided when the menu opens. A page that finishes loading while
        // the menu is open still gets stop.
        boolean carregant = hiHaPagina && p.carregant;
        icones.addView(botoIcona(carregant ? R.drawable.ic_tanca : R.drawable.ic_recarrega,
                carregant ? R.string.atura : R.string.recarrega, hiHaPagina,
                v -> { d[0].dismiss(); if (carregant) p.s.stop(); else p.s.reload(); }));
        // The favourite state is read once. The button then adds or removes according to that
        // snapshot.
        boolean pref = hiHaPagina && preferits.hiEs(p.url);
        icones.addView(botoIcona(pref ? R.drawable.ic_estrella : R.drawable.ic_estrella_buida,
                pref ? R.string.treu_preferit : R.string.afegeix_preferit, hiHaPagina,
                v -> {
                    d[0].dismiss();
                    if (pref) {
                        preferits.treu(p.url);
                        toast(R.string.preferit_tret);
                    } else {
                        preferits.afegeix(p.titol, p.url);
                        toast(R.string.preferit_desat);
                    }
                }));
        icones.addView(botoIcona(R.drawable.ic_comparteix, R.string.comparteix, hiHaPagina,
                v -> { d[0].dismiss(); comparteix(p.titol, p.url); }));
        cos.addView(icones);

        View linia = new View(this);
        linia.setBackgroundColor(getColor(R.color.linia));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(1));
        lp.setMargins(dpToPixels(14), dpToPixels(6), dpToPixels(14), dpToPixels(6));
        cos.addView(linia, lp);

        cos.addView(fila(R.drawable.ic_mes, getString(R.string.nova_pestanya), false,
                v -> { d[0].dismiss(); novaPestanya(null, true, null); enfocaAdreca(); }));
        cos.addView(fila(R.drawable.ic_llista, getString(R.string.preferits), false,
                v -> { d[0].dismiss(); dialegPreferits(); }));
        // These rows make sense only for a loaded page, so they are left out on the start page.
        if (hiHaPagina) {
            cos.addView(fila(R.drawable.ic_cerca, getString(R.string.cerca_pagina), false,
                    v -> { d[0].dismiss(); obreCerca(); }));
            cos.addView(fila(R.drawable.ic_tradueix,
                    getString(p.traduida ? R.string.mostra_original : R.string.tradueix_pagina), false,
                    v -> { d[0].dismiss(); tradueix(p); }));
            cos.addView(fila(R.drawable.ic_escriptori,
                    getString(p.escriptori ? R.string.versio_mobil : R.string.versio_escriptori), false,
                    v -> { d[0].dismiss(); canviaEscriptori(p); }));
            cos.addView(fila(R.drawable.ic_inici, getString(R.string.afegeix_inici), false,
                    v -> { d[0].dismiss(); afegeixInici(p); }));
        }
        cos.addView(fila(R.drawable.ic_descarrega, getString(R.string.descarregues), false,
                v -> {
                    d[0].dismiss();
                    try {
                        // The system downloads list is opened in its own task. A device with
                        // nothing to handle it gets a toast.
                        startActivity(new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        toast(R.string.cap_app);
                    }
                }));
        cos.addView(fila(R.drawable.ic_ajustos, getString(R.string.ajustos), false,
                v -> { d[0].dismiss(); startActivity(new Intent(this, AjustosActivity.class)); }));
        cos.addView(fila(R.drawable.ic_foc, getString(R.string.esborra_i_surt), true,
                v -> { d[0].dismiss(); esborraISurt(); }));

        ScrollView sc = new ScrollView(this);
        sc.addView(cos);
        d[0] = fulla(sc);
        d[0].show();
    }

    // --- Accions sobre la pestanya --------------------------------------------------------

    private void comparteix(String titol, String url) {
        // A plain-text share of the URL through the system chooser. A subject is added only when
        // the page has a title.
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        if (titol != null && !titol.isEmpty()) i.putExtra(Intent.EXTRA_SUBJECT, titol);
        startActivity(Intent.createChooser(i, null));
    }

    private void canviaEscriptori(Pestanya p) {
        // The setting is changed on the live session and takes effect through the reload that
        // follows.
        p.escriptori = !p.escriptori;
        p.s.getSettings().setUserAgentMode(p.escriptori
                ? GeckoSessionSettings.USER_AGENT_MODE_DESKTOP : GeckoSessionSettings.USER_AGENT_MODE_MOBILE);
        p.s.getSettings().setViewportMode(p.escriptori
                ? GeckoSessionSettings.VIEWPORT_MODE_DESKTOP : GeckoSessionSettings.VIEWPORT_MODE_MOBILE);
        p.s.reload();
    }

    private void afegeixInici(Pestanya p) {
        ShortcutManager sm = getSystemService(ShortcutManager.class);
        // The request is dropped when the launcher cannot pin shortcuts.
        if (sm == null || !sm.isRequestPinShortcutSupported()) {
            toast(R.string.no_disponible);
            return;
        }
        String titol = p.titol == null || p.titol.isEmpty() ? bonic(p.host()) : p.titol;
        // The label is cut to 24 characters. A page with no title uses the short host.
        if (titol.length() > 24) titol = titol.substring(0, 24);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(p.url), this, MainActivity.class);
        // The id comes from the URL's hash in hex, so the same URL always maps to the same id. A
        // hash of -1 gives "wffffffff". The shortcut's VIEW intent comes back through
        // `obreIntent`, which opens only http(s).
        ShortcutInfo info = new ShortcutInfo.Builder(this, "w" + Integer.toHexString(p.url.hashCode()))
                .setShortLabel(titol)
                .setIcon(Icon.createWithBitmap(lletra(bonic(p.host()), dpToPixels(96))))
                .setIntent(i)
                .build();
        sm.requestPinShortcut(info, null);
    }

    /** Traducció integrada del motor, que en descarrega el model si cal. */
    private void tradueix(final Pestanya p) {
        // Acts as a toggle: a translated tab is restored to its original, otherwise a translation
        // is requested.
        TranslationsController.SessionTranslation st = p.s.getSessionTranslation();
        if (st == null) {
            toast(R.string.traduccio_no);
            return;
        }
        if (p.traduida) {
            st.restoreOriginalPage();
            p.traduida = false;
            return;
        }
        // The target is the app's language and the source is the language the engine detected.
        // With no detection there is nothing to translate from.
        String llengua = Motor.idioma(this);
        String origen = p.idiomaDoc;
        if (origen == null || origen.isEmpty()) {
            toast(R.string.traduccio_idioma);
            return;
        }
        // "zh-Hans"/"zh-Hant" es conserven sencers; la resta es redueix al tronc.
        if (!origen.startsWith("zh") && origen.contains("-")) {
            // Example: "pt-BR" becomes "pt", while "zh-Hant" is kept whole.
            origen = origen.substring(0, origen.indexOf('-'));
        }
        // Compared without case, so "CA" and "ca" count as the same language.
        if (origen.equalsIgnoreCase(llengua)) {
            toast(R.string.traduccio_ja);
            return;
        }
        toast(R.string.traduint);
        TranslationsController.SessionTranslation.TranslationOptions opcions =
                new TranslationsController.SessionTranslation.TranslationOptions.Builder()
                        .downloadModel(true)
                        .build();
        // Both outcomes are handed to the UI thread. `traduida` becomes true only on success,
        // which is what the menu label reads.
        st.translate(origen, llengua, opcions).accept(
                r -> runOnUiThread(() -> p.traduida = true),
                e -> runOnUiThread(() -> toast(R.string.traduccio_error)));
    }

    private void esborraISurt() {
        // Every session is closed and detached before data is erased. The app finishes only in the
        // erase callback, leaving no tab open while erasing runs.
        for (Pestanya p : pestanyes) {
            try { p.s.close(); } catch (Exception ignorada) { }
        }
        pestanyes.clear();
        geckoView.releaseSession();
        actual = null;
        Motor.esborraDades(this, () -> runOnUiThread(() -> {
            toast(R.string.tot_esborrat);
            finishAndRemoveTask();
        }));
    }

    // --- Pestanyes i preferits ------------------------------------------------------------

    private void dialegPestanyes() {
        // Full-screen sheet built once from the list as it is now. Later changes show only through
        // the per-row close handling below.
        Dialog d = new Dialog(this, R.style.PantallaSencera);
        LinearLayout cos = vertical();
        cos.setBackgroundResource(R.drawable.fons_degradat);
        cos.setFitsSystemWindows(true);

        LinearLayout capçalera = new LinearLayout(this);
        capçalera.setGravity(Gravity.CENTER_VERTICAL);
        capçalera.setPadding(dpToPixels(16), dpToPixels(10), dpToPixels(8), dpToPixels(10));
        TextView titol = new TextView(this);
        // The tab count is passed twice: once to pick the plural form and once as the number
        // shown.
        titol.setText(getResources().getQuantityString(R.plurals.n_pestanyes, pestanyes.size(), pestanyes.size()));
        titol.setTextColor(getColor(R.color.crema));
        titol.setTextSize(19);
        titol.setTypeface(Typeface.DEFAULT_BOLD);
        capçalera.addView(titol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView tancaTot = new TextView(this);
        tancaTot.setText(R.string.tanca_totes);
        tancaTot.setTextColor(getColor(R.color.text_suau));
        tancaTot.setPadding(dpToPixels(12), dpToPixels(10), dpToPixels(12), dpToPixels(10));
        tancaTot.setBackgroundResource(R.drawable.toc_rodo);
        tancaTot.setOnClickListener(v -> new AlertDialog.Builder(this, R.style.Dialeg)
                .setMessage(R.string.tanca_totes_pregunta)
                .setPositiveButton(R.string.tanca_totes, (di, w) -> {
                    d.dismiss();
                    // Iterates a copy because `tancaPestanya` removes from the list. Closing the
                    // last tab creates a fresh blank tab, so one tab remains.
                    for (Pestanya p : new ArrayList<>(pestanyes)) tancaPestanya(p);
                })
                .setNegativeButton(R.string.cancel_la, null)
                .show());
        capçalera.addView(tancaTot);
        ImageButton mes = new ImageButton(this);
        mes.setImageResource(R.drawable.ic_mes);
        mes.setBackgroundResource(R.drawable.toc_rodo);
        mes.setContentDescription(getString(R.string.nova_pestanya));
        mes.setPadding(dpToPixels(12), dpToPixels(12), dpToPixels(12), dpToPixels(12));
        mes.setOnClickListener(v -> {
            d.dismiss();
            novaPestanya(null, true, null);
            enfocaAdreca();
        });
        capçalera.addView(mes, new LinearLayout.LayoutParams(dpToPixels(48), dpToPixels(48)));
        cos.addView(capçalera);

        LinearLayout llista = vertical();
        llista.setPadding(dpToPixels(12), 0, dpToPixels(12), dpToPixels(16));
        for (Pestanya p : pestanyes) {
            LinearLayout fila = new LinearLayout(this);
            fila.setGravity(Gravity.CENTER_VERTICAL);
            // The selected tab's card is drawn with a border.
            fila.setBackgroundResource(p == actual ? R.drawable.targeta_vora : R.drawable.targeta);
            fila.setPadding(dpToPixels(14), dpToPixels(10), dpToPixels(4), dpToPixels(10));

            ImageView ic = new ImageView(this);
            // Start-page tabs use the letter "X"; others use the first letter of their short host.
            ic.setImageBitmap(lletra(p.inici ? "X" : bonic(p.host()), dpToPixels(36)));
            fila.addView(ic, new LinearLayout.LayoutParams(dpToPixels(36), dpToPixels(36)));

            LinearLayout textos = vertical();
            textos.setPadding(dpToPixels(12), 0, dpToPixels(6), 0);
            TextView nom = new TextView(this);
            nom.setText(p.inici ? getString(R.string.pestanya_nova_titol)
                    : (p.titol.isEmpty() ? p.url : p.titol));
            nom.setTextColor(getColor(R.color.crema));
            nom.setTextSize(15);
            nom.setSingleLine(true);
            nom.setEllipsize(TextUtils.TruncateAt.END);
            TextView sub = new TextView(this);
            sub.setText(p.inici ? "" : bonic(p.host()));
            sub.setTextColor(getColor(R.color.text_suau));
            sub.setTextSize(12);
            sub.setSingleLine(true);
            textos.addView(nom);
            if (!p.inici) textos.addView(sub);
            fila.addView(textos, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            ImageButton tancar = new ImageButton(this);
            tancar.setImageResource(R.drawable.ic_tanca);
            tancar.setBackgroundResource(R.drawable.toc_rodo);
            tancar.setContentDescription(getString(R.string.tanca));
            tancar.setPadding(dpToPixels(14), dpToPixels(14), dpToPixels(14), dpToPixels(14));
            tancar.setScaleType(ImageView.ScaleType.FIT_CENTER);
            fila.addView(tancar, new LinearLayout.LayoutParams(dpToPixels(46), dpToPixels(46)));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dpToPixels(8);
            llista.addView(fila, lp);

            fila.setOnClickListener(v -> {
                d.dismiss();
                selecciona(p);
            });
            tancar.setOnClickListener(v -> {
                // Read before `tancaPestanya`, which clears `actual` and selects another tab.
                boolean eraActual = p == actual;
                tancaPestanya(p);
                llista.removeView(fila);
                titol.setText(getResources().getQuantityString(R.plurals.n_pestanyes, pestanyes.size(), pestanyes.size()));
                // Rows are removed one by one rather than rebuilt. The sheet closes once no row is
                // left or the selected tab was the one closed.
                if (eraActual || llista.getChildCount() == 0) d.dismiss();
            });
        }
        ScrollView sc = new ScrollView(this);
        sc.addView(llista);
        cos.addView(sc, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        d.setContentView(cos);
        Window w = d.getWindow();
        if (w != null && ajustos.b("captures")) {
            w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        d.show();
    }

    private void dialegPreferits() {
        // The click index maps into this same snapshot, so the names and URLs stay aligned even if
        // favourites change while the dialog is open.
        List<Preferits.Preferit> llista = preferits.llista();
        if (llista.isEmpty()) {
            toast(R.string.cap_preferit);
            return;
        }
        String[] noms = new String[llista.size()];
        for (int i = 0; i < noms.length; i++) noms[i] = llista.get(i).titol;
        new AlertDialog.Builder(this, R.style.Dialeg)
                .setTitle(R.string.preferits)
                .setItems(noms, (d, i) -> carrega(llista.get(i).url))
                .setNegativeButton(R.string.tanca, null)
                .show();
    }

    // --- El panell de l'escut -------------------------------------------------------------

    private TextView text(String s, int color, float mida) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextColor(getColor(color));
        tv.setTextSize(mida);
        return tv;
    }

    private void dialegEscut() {
        // Without a loaded page the panel shows only a general explanation and the global total.
        // Otherwise it shows connection security, the page's blocked hosts and the per-site
        // protection switch.
        Pestanya p = actual;
        LinearLayout cos = vertical();
        cos.setPadding(dpToPixels(22), dpToPixels(18), dpToPixels(22), dpToPixels(18));
        final Dialog[] d = new Dialog[1];
        int total = ajustos.i("total");

        if (p == null || p.inici) {
            TextView ti = text(getString(R.string.escut_titol), R.color.crema, 19);
            ti.setTypeface(Typeface.DEFAULT_BOLD);
            cos.addView(ti);
            TextView ex = text(getString(R.string.escut_explica), R.color.text_suau, 14);
            ex.setPadding(0, dpToPixels(10), 0, dpToPixels(10));
            cos.addView(ex);
            cos.addView(text(getResources().getQuantityString(R.plurals.total_bloquejats, total, total),
                    R.color.taronja, 15));
        } else {
            TextView ti = text(bonic(p.host()), R.color.crema, 19);
            ti.setTypeface(Typeface.DEFAULT_BOLD);
            cos.addView(ti);

            // The same rule as the address bar padlock: https with no report yet or a secure
            // report.
            boolean segura = "https".equals(esquema(p.url))
                    && (p.seguretat == null || p.seguretat.isSecure);
            TextView estat = text(getString(segura ? R.string.connexio_segura : R.string.connexio_no_segura),
                    segura ? R.color.crema : R.color.taronja, 15);
            estat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    segura ? R.drawable.ic_cadenat : R.drawable.ic_avis, 0, 0, 0);
            estat.setCompoundDrawablePadding(dpToPixels(10));
            estat.setPadding(0, dpToPixels(14), 0, 0);
            cos.addView(estat);
            // The issuer line is added only for secure pages whose certificate yields an issuer
            // name.
            String emissor = emissor(p.seguretat);
            if (segura && emissor != null) {
                TextView verificat = text(getString(R.string.verificat_per, emissor), R.color.text_suau, 13);
                verificat.setPadding(dpToPixels(28), dpToPixels(2), 0, 0);
                cos.addView(verificat);
            }

            TextView bloq = text(getResources().getQuantityString(R.plurals.bloquejats_pagina,
                    p.bloquejats, p.bloquejats), R.color.crema, 15);
            bloq.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_escut, 0, 0, 0);
            bloq.setCompoundDrawablePadding(dpToPixels(10));
            bloq.setPadding(0, dpToPixels(14), 0, 0);
            cos.addView(bloq);
            if (!p.dominisBloquejats.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // At most 25 hosts are listed; if there are more, a single "…" follows them.
                int n = 0;
                for (String dom : p.dominisBloquejats) {
                    if (n++ == 25) { sb.append("…"); break; }
                    sb.append("• ").append(dom).append('\n');
                }
                TextView doms = text(sb.toString().trim(), R.color.text_suau, 13);
                doms.setPadding(dpToPixels(28), dpToPixels(4), 0, 0);
                cos.addView(doms);
            }

            Switch proteccio = new Switch(this);
            proteccio.setText(R.string.proteccio_web);
            proteccio.setTextColor(getColor(R.color.crema));
            proteccio.setTextSize(15);
            // The switch is on unless the tab reports an exception (`excepcio()`).
            proteccio.setChecked(!p.excepcio());
            proteccio.setPadding(0, dpToPixels(16), 0, dpToPixels(4));
            proteccio.setOnCheckedChangeListener((v, activa) -> {
                GeckoSession.PermissionDelegate.ContentPermission pc = p.permisRastreig();
                // Without a permission object the change is undone and a toast is shown instead.
                if (pc == null) {
                    toast(R.string.no_disponible);
                    v.setChecked(!activa);
                    return;
                }
                // Switching on stores DENY and switching off stores ALLOW for the tab's
                // permission. Private tabs use the private-browsing store. The sheet closes and
                // the page reloads so the change applies.
                int valor = activa ? GeckoSession.PermissionDelegate.PERMISSION_DENY
                        : GeckoSession.PermissionDelegate.PERMISSION_ALLOW;
                if (p.privada) runtime.getStorageController().setPrivateBrowsingPermanentPermission(pc, valor);
                else runtime.getStorageController().setPermission(pc, valor);
                d[0].dismiss();
                p.s.reload();
            });
            cos.addView(proteccio);
            cos.addView(text(getString(R.string.proteccio_web_t), R.color.text_suau, 12));

            View linia = new View(this);
            linia.setBackgroundColor(getColor(R.color.linia));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(1));
            lp.setMargins(0, dpToPixels(14), 0, dpToPixels(10));
            cos.addView(linia, lp);
            cos.addView(text(getResources().getQuantityString(R.plurals.total_bloquejats, total, total),
                    R.color.taronja, 14));
        }

        ScrollView sc = new ScrollView(this);
        sc.addView(cos);
        d[0] = fulla(sc);
        d[0].show();
    }

    private static String emissor(GeckoSession.ProgressDelegate.SecurityInformation info) {
        if (info == null || info.certificate == null) return null;
        try {
            // `getName()` returns the RFC 2253 form, where a comma inside a value is escaped with
            // a backslash. The pattern below depends on that.
            String dn = info.certificate.getIssuerX500Principal().getName();
            // The issuer's O= is preferred, with quotes and escapes stripped, and CN= is the
            // fallback. CN=R1,O=Example\, CA,C=ES gives "Example, CA".
            Matcher m = Pattern.compile("(?:^|,)O=(\"[^\"]*\"|(?:\\\\.|[^,\\\\])*)").matcher(dn);
            if (m.find()) return m.group(1).replace("\"", "").replaceAll("\\\\(.)", "$1").trim();
            Matcher cn = Pattern.compile("(?:^|,)CN=([^,]*)").matcher(dn);
            if (cn.find()) return cn.group(1).trim();
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    // --- Menú de context de la pàgina ----------------------------------------------------

    private void menuContext(Pestanya p, GeckoSession.ContentDelegate.ContextElement el) {
        // The labels and actions are parallel lists: each label is added together with its action,
        // so dialog index i runs action i.
        List<String> elts = new ArrayList<>();
        List<Runnable> accions = new ArrayList<>();
        String enllac = el.linkUri;
        String fitxer = el.srcUri;

        // javascript: links get no link actions; an element with no link gets none either.
        if (enllac != null && !enllac.startsWith("javascript:")) {
            elts.add(getString(R.string.obre_nova_fons));
            accions.add(() -> { novaPestanya(enllac, false, p); toast(R.string.oberta_fons); });
            elts.add(getString(R.string.obre_nova));
            accions.add(() -> novaPestanya(enllac, true, p));
            elts.add(getString(R.string.copia_enllac));
            accions.add(() -> copia(enllac));
            elts.add(getString(R.string.comparteix_enllac));
            accions.add(() -> comparteix(el.linkText, enllac));
            if (el.linkText != null && !el.linkText.trim().isEmpty()) {
                elts.add(getString(R.string.copia_text_enllac));
                accions.add(() -> copia(el.linkText.trim()));
            }
            elts.add(getString(R.string.descarrega_enllac));
            accions.add(() -> descarregaUrl(p, enllac));
        }
        // Media entries need a source URI and a known element type. Only images get "open image"
        // in a new tab.
        if (fitxer != null && el.type != GeckoSession.ContentDelegate.ContextElement.TYPE_NONE) {
            boolean imatge = el.type == GeckoSession.ContentDelegate.ContextElement.TYPE_IMAGE;
            if (imatge) {
                elts.add(getString(R.string.obre_imatge));
                accions.add(() -> novaPestanya(fitxer, true, p));
            }
            elts.add(getString(imatge ? R.string.desa_imatge : R.string.desa_fitxer));
            accions.add(() -> descarregaUrl(p, fitxer));
            elts.add(getString(R.string.copia_adreca_fitxer));
            accions.add(() -> copia(fitxer));
        }
        if (elts.isEmpty()) return;

        // The title prefers the link over the media source and is cut to 90 characters plus an
        // ellipsis. At least one of the two is non-null once entries exist.
        String titol = enllac != null ? enllac : fitxer;
        new AlertDialog.Builder(this, R.style.Dialeg)
                .setTitle(titol.length() > 90 ? titol.substring(0, 90) + "…" : titol)
                .setItems(elts.toArray(new String[0]), (d, i) -> accions.get(i).run())
                .show();
    }

    private void copia(String text) {
        ClipboardManager cm = getSystemService(ClipboardManager.class);
        if (cm != null) {
            ClipData clip = ClipData.newPlainText("XoriWeb", text);
            // On API 33 and later, a clip copied while the selected tab is private is flagged
            // sensitive. The check uses the selected tab, not the tab the text came from.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && actual != null
                    && actual.privada) {
                PersistableBundle b = new PersistableBundle();
                b.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                clip.getDescription().setExtras(b);
            }
            cm.setPrimaryClip(clip);
            // On API 33 and later the system shows its own copy confirmation, so the toast appears
            // only on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) toast(R.string.copiat);
        }
    }

    private void descarregaUrl(Pestanya p, String url) {
        // Only http(s) URLs are fetched here. Any other scheme is loaded in the tab so the engine
        // handles it itself.
        String esquema = esquema(url);
        if (!"https".equals(esquema) && !"http".equals(esquema)) {
            // data:, blob:... es deixen al motor.
            p.s.loadUri(url);
            return;
        }
        WebRequest.Builder b = new WebRequest.Builder(url);
        // The tab's page is sent as referrer only when its URL starts with "http".
        if (p.url.startsWith("http")) b.referrer(p.url);
        // Private tabs fetch with the private flag. The response, or a failure toast, is handled
        // on the UI thread.
        new GeckoWebExecutor(runtime)
                .fetch(b.build(), p.privada ? GeckoWebExecutor.FETCH_FLAGS_PRIVATE : 0)
                .accept(r -> runOnUiThread(() -> Descarregues.demana(MainActivity.this, r)),
                        e -> runOnUiThread(() -> toast(R.string.descarrega_error_curt)));
    }

    // --- Cerca dins de la pàgina ---------------------------------------------------------

    private void configuraCerca() {
        textCerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int n, int a) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int n, int a) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit searches again from the new text; an empty field clears instead (see
                // `cerca`).
                cerca(s.toString(), 0);
            }
        });
        textCerca.setOnEditorActionListener((v, accio, e) -> {
            // A null string repeats the previous search; the second argument 0 steps forward and 1
            // steps backward.
            cerca(null, 0);
            return true;
        });
        findViewById(R.id.bCercaAvall).setOnClickListener(v -> cerca(null, 0));
        findViewById(R.id.bCercaAmunt).setOnClickListener(v -> cerca(null, 1));
        findViewById(R.id.bCercaTanca).setOnClickListener(v -> tancaCerca());
    }

    private void obreCerca() {
        if (actual == null) return;
        // All matches are highlighted, not only the current one.
        actual.s.getFinder().setDisplayFlags(GeckoSession.FINDER_DISPLAY_HIGHLIGHT_ALL);
        barraCerca.setVisibility(View.VISIBLE);
        compteCerca.setText("");
        textCerca.setText("");
        textCerca.requestFocus();
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) imm.showSoftInput(textCerca, InputMethodManager.SHOW_IMPLICIT);
    }

    private void cerca(String text, int avantArrere) {
        if (actual == null) return;
        // Empty text clears highlights and the counter. Null is not treated as empty: it means
        // search again for the last text.
        if (text != null && text.isEmpty()) {
            actual.s.getFinder().clear();
            compteCerca.setText("");
            return;
        }
        actual.s.getFinder().find(text, avantArrere).accept(cerca -> runOnUiThread(() -> {
            if (cerca == null) return;
            // The counter shows "current/total", e.g. "2/7", or "0/0" when nothing matches.
            compteCerca.setText(cerca.found ? cerca.current + "/" + cerca.total : "0/0");
        }));
    }

    private void tancaCerca() {
        // A no-op when the bar is hidden, so `selecciona` can call it on every tab switch.
        if (barraCerca.getVisibility() != View.VISIBLE) return;
        barraCerca.setVisibility(View.GONE);
        amagaTeclat(textCerca);
        if (actual != null) actual.s.getFinder().clear();
    }

    // --- Fitxers i permisos del sistema --------------------------------------------------

    /** Obre el selector de fitxers del sistema per respondre el prompt de la pàgina. */
    void triaFitxers(GeckoSession.PromptDelegate.FilePrompt prompt,
                     GeckoResult<GeckoSession.PromptDelegate.PromptResponse> resultat) {
        // The prompt and its answer are stored until `onActivityResult` or a failed launch settles
        // them through `fetFitxer`.
        fitxerPrompt = prompt;
        fitxerResultat = resultat;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        List<String> tipus = new ArrayList<>();
        if (prompt.mimeTypes != null) {
            for (String m : prompt.mimeTypes) {
                if (m == null || m.isEmpty()) continue;
                if (m.startsWith(".")) {
                    String guess = android.webkit.MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(m.substring(1).toLowerCase(Locale.ROOT));
                    if (guess != null) tipus.add(guess);
                } else tipus.add(m);
            }
        }
        if (tipus.size() == 1) i.setType(tipus.get(0));
        else {
            i.setType("*/*");
            if (tipus.size() > 1) i.putExtra(Intent.EXTRA_MIME_TYPES, tipus.toArray(new String[0]));
        }
        if (prompt.type == GeckoSession.PromptDelegate.FilePrompt.Type.MULTIPLE) {
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // `fora` is set before launching, so the stop caused by the chooser does not lock the app.
        // It is cleared if the launch fails.
        fora = true;
        try {
            startActivityForResult(Intent.createChooser(i, null), REQ_FITXER);
        } catch (Exception e) {
            fora = false;
            // If no chooser can be started, the page's prompt is dismissed so it does not wait
            // forever.
            fetFitxer(prompt.dismiss());
        }
    }

    private void fetFitxer(GeckoSession.PromptDelegate.PromptResponse r) {
        // The fields are cleared before completing the result, so a second call finds nothing. An
        // already settled result throws, and that is ignored.
        GeckoResult<GeckoSession.PromptDelegate.PromptResponse> g = fitxerResultat;
        fitxerResultat = null;
        fitxerPrompt = null;
        if (g != null) {
            try { g.complete(r); } catch (Exception e) { /* ja resolta */ }
        }
    }

    void demanaPermisosAndroid(String[] perms, GeckoSession.PermissionDelegate.Callback cb) {
        // The callback and `fora` are set before asking, so the permission dialog does not lock
        // the app and the reply finds its callback.
        permisCb = cb;
        fora = true;
        requestPermissions(perms, REQ_PERMIS);
    }

    @Override
    public void onRequestPermissionsResult(int codi, String[] perms, int[] resultats) {
        super.onRequestPermissionsResult(codi, perms, resultats);
        if (codi != REQ_PERMIS) return;
        fora = false;
        GeckoSession.PermissionDelegate.Callback cb = permisCb;
        permisCb = null;
        if (cb == null) return;
        // Grants only when the reply lists at least one result and every result is granted. An
        // empty reply, as when the request is interrupted, rejects.
        boolean tots = resultats.length > 0;
        for (int r : resultats) if (r != PackageManager.PERMISSION_GRANTED) tots = false;
        if (tots) cb.grant();
        else cb.reject();
    }

    @Override
    protected void onActivityResult(int codi, int resultat, Intent data) {
        super.onActivityResult(codi, resultat, data);
        if (codi == REQ_FITXER) {
            fora = false;
            GeckoSession.PromptDelegate.FilePrompt prompt = fitxerPrompt;
            if (prompt == null) return;
            // A cancelled chooser or empty reply dismisses the page's prompt.
            if (resultat != RESULT_OK || data == null) {
                fetFitxer(prompt.dismiss());
                return;
            }
            // Multiple selections arrive as ClipData, so that is checked first. A single pick can
            // arrive as plain data. Neither one dismisses.
            if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                Uri[] uris = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = data.getClipData().getItemAt(i).getUri();
                }
                fetFitxer(prompt.confirm(this, uris));
            } else if (data.getData() != null) {
                fetFitxer(prompt.confirm(this, data.getData()));
            } else {
                fetFitxer(prompt.dismiss());
            }
        } else if (codi == REQ_BLOQUEIG) {
            // `autenticant` is cleared whatever the outcome. On failure the lock screen stays
            // until the next `onStart` or the unlock button.
            autenticant = false;
            if (resultat == RESULT_OK) {
                desbloqueja();
            }
        }
    }

    // --- Bloqueig amb autenticació del dispositiu ----------------------------------------

    private void autentica() {
        if (autenticant) return;
        KeyguardManager km = getSystemService(KeyguardManager.class);
        // A device with no secure lock cannot authenticate, so the app unlocks at once.
        if (km == null || !km.isDeviceSecure()) {
            desbloqueja();
            return;
        }
        autenticant = true;
        // API 29+ uses BiometricPrompt: from API 30 weak biometrics or device credential, on 29
        // the deprecated credential flag. Older versions fall back to the system credential
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricPrompt.Builder b = new BiometricPrompt.Builder(this)
                    .setTitle(getString(R.string.desbloqueja_titol));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                setCredencial(b);
            }
            b.build().authenticate(new CancellationSignal(), getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            autenticant = false;
                            desbloqueja();
                            // This prompt answers after onResume, which skipped the check while locked.
                            Actualitza.comprova(MainActivity.this, false);
                        }

                        @Override
                        public void onAuthenticationError(int codi, CharSequence text) {
                            // An error or cancel only ends the attempt. The app stays locked, and
                            // the unlock button or the next start tries again.
                            autenticant = false;
                        }
                    });
        } else {
            Intent intencio = km.createConfirmDeviceCredentialIntent(getString(R.string.desbloqueja_titol), null);
            if (intencio == null) {
                // No credential screen is available, so the app unlocks instead of staying stuck.
                autenticant = false;
                desbloqueja();
                return;
            }
            startActivityForResult(intencio, REQ_BLOQUEIG);
        }
    }

    @SuppressWarnings("deprecation")
    private static void setCredencial(BiometricPrompt.Builder b) {
        // Kept in its own method so the deprecation suppression covers only this call, which runs
        // only on API 29.
        b.setDeviceCredentialAllowed(true);
    }

    private void desbloqueja() {
        // Clears only the lock state and overlay. Tabs and pages underneath were never touched
        // while locked.
        bloquejat = false;
        pantallaBloqueig.setVisibility(View.GONE);
    }

    void toast(int recurs) {
        Toast.makeText(this, recurs, Toast.LENGTH_SHORT).show();
    }
}
