// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Una pestanya del motor: carrega el text de les pàgines amb java.net i n'avisa els delegats al
 * fil principal, com ho faria el motor (inici, adreça, seguretat, títol, progrés, final, errors i
 * descàrregues). Guarda l'historial i el text de la pàgina per al Finder.
 */
public class GeckoSession {
    public static final int FINDER_DISPLAY_HIGHLIGHT_ALL = 1;

    private final GeckoSessionSettings settings;
    private GeckoRuntime runtime;
    private boolean obert, activa;

    private NavigationDelegate navegacio;
    private ProgressDelegate progres;
    private ContentDelegate contingut;
    private PermissionDelegate permisos;
    private PromptDelegate prompts;
    private ContentBlocking.Delegate bloqueig;
    private TranslationsController.SessionTranslation.Delegate traduccio;
    private TranslationsController.SessionTranslation sessioTraduccio;
    private SessionFinder finder;

    // Historial i càrrega en curs (només al fil principal).
    private static final int NOVA = 0, MATEIXA = 1;
    private final List<String> historial = new ArrayList<>();
    private int posicio = -1;
    private int generacio;
    private boolean carregant;
    private String ultima;
    private String text = "";
    private String titol = "";

    public GeckoSession(GeckoSessionSettings settings) { this.settings = settings; }

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
        obert = true;
    }

    public void close() {
        obert = false;
        generacio++;
    }

    public boolean isOpen() { return obert; }

    /**
     * Only records the flag; unlike GeckoView, nothing is paused or resumed when a session goes
     * inactive.
     */
    public void setActive(boolean activa) { this.activa = activa; }

    /** Per a les proves: el darrer setActive. */
    public boolean isActive() { return activa; }

    /** Per a les proves i l'arrencada: el títol de la pàgina carregada. */
    public String getTitol() { return titol; }

    public GeckoSessionSettings getSettings() { return settings; }

    public void setNavigationDelegate(NavigationDelegate d) { navegacio = d; }
    public NavigationDelegate getNavigationDelegate() { return navegacio; }
    public void setProgressDelegate(ProgressDelegate d) { progres = d; }
    public ProgressDelegate getProgressDelegate() { return progres; }
    public void setContentDelegate(ContentDelegate d) { contingut = d; }
    public ContentDelegate getContentDelegate() { return contingut; }
    /**
     * The permission, prompt and content-blocking delegates are only stored, because this stub
     * runs no scripts and never calls them; onSubframeLoadRequest and onNewSession are never
     * called either.
     */
    public void setPermissionDelegate(PermissionDelegate d) { permisos = d; }
    public PermissionDelegate getPermissionDelegate() { return permisos; }
    public void setPromptDelegate(PromptDelegate d) { prompts = d; }
    public PromptDelegate getPromptDelegate() { return prompts; }
    public void setContentBlockingDelegate(ContentBlocking.Delegate d) { bloqueig = d; }
    public ContentBlocking.Delegate getContentBlockingDelegate() { return bloqueig; }
    public void setTranslationsSessionDelegate(TranslationsController.SessionTranslation.Delegate d) {
        traduccio = d;
    }
    public TranslationsController.SessionTranslation.Delegate getTranslationsSessionDelegate() {
        return traduccio;
    }

    public TranslationsController.SessionTranslation getSessionTranslation() {
        if (sessioTraduccio == null) sessioTraduccio = new TranslationsController.SessionTranslation();
        return sessioTraduccio;
    }

    public SessionFinder getFinder() {
        if (finder == null) finder = new SessionFinder();
        return finder;
    }

    /**
     * Reports the exit to the delegate at once, whether or not the page was in full screen,
     * whereas GeckoView asks the page to leave full screen and reports it afterwards.
     */
    public void exitFullScreen() {
        if (contingut != null) contingut.onFullScreen(this, false);
    }

    // --- Navegació -------------------------------------------------------------------------

    /** Primer ho pregunta a onLoadRequest (navegació directa); un DENY l'atura. */
    public void loadUri(String uri) {
        if (uri == null) return;
        GeckoResult<AllowOrDeny> r = navegacio == null ? null
                : navegacio.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri, false, true));
        if (r == null) { carrega(uri, null, NOVA); return; }
        r.accept(d -> GeckoWebExecutor.alPrincipal(() -> {
            if (d != AllowOrDeny.DENY) carrega(uri, null, NOVA);
        }));
    }

    public void reload() {
        if (posicio >= 0) carrega(historial.get(posicio), null, MATEIXA);
        else if (ultima != null) carrega(ultima, null, NOVA);
    }

    public void goBack() {
        if (posicio > 0) carrega(historial.get(--posicio), null, MATEIXA);
    }

    public void goForward() {
        if (posicio < historial.size() - 1) carrega(historial.get(++posicio), null, MATEIXA);
    }

    public void stop() {
        if (!carregant) return;
        generacio++;
        carregant = false;
        if (progres != null) progres.onPageStop(this, false);
    }

    /**
     * Baixa {@code adreca} fora del fil principal. {@code mostrada}, si no és null, és l'adreça
     * que es mostra en lloc seu (la que ha fallat, per a la pàgina d'error).
     */
    private void carrega(String adreca, String mostrada, int mode) {
        int gen = ++generacio;
        carregant = true;
        if (mostrada == null) ultima = adreca;
        if (progres != null) progres.onPageStart(this, mostrada != null ? mostrada : adreca);
        GeckoWebExecutor.enFons(() -> {
            WebResponse resp = null;
            Pagina pag = null;
            Exception error = null;
            try {
                resp = GeckoWebExecutor.obre(adreca, null);
                String tipus = resp.capcalera("Content-Type");
                String disp = resp.capcalera("Content-Disposition");
                String t = tipus == null ? "" : tipus.split(";")[0].trim().toLowerCase(Locale.ROOT);
                // Una pàgina és text/html o text/plain que no es demana desar; la resta es descarrega.
                if ((disp == null || !disp.toLowerCase(Locale.ROOT).contains("attachment"))
                        && (t.isEmpty() || t.equals("text/html") || t.equals("text/plain"))) {
                    // Any other type, such as an image, goes to onExternalResponse as a download,
                    // where Gecko would show it inline.
                    try (InputStream in = resp.body) {
                        pag = new Pagina(new String(in.readAllBytes(), joc(tipus)), !t.equals("text/plain"));
                    }
                }
            } catch (Exception e) {
                error = e;
            }
            WebResponse r = resp;
            Pagina p = pag;
            Exception err = error;
            GeckoWebExecutor.alPrincipal(() -> rep(gen, adreca, mostrada, mode, r, p, err));
        });
    }

    /** El que es guarda d'una pàgina: títol, text visible i idioma ({@code <html lang>}). */
    private static final class Pagina {
        String titol = "", text, llengua;

        Pagina(String cos, boolean html) {
            text = cos;
            if (!html) return;
            Matcher m = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(cos);
            if (m.find()) titol = desentitza(m.group(1)).replaceAll("\\s+", " ").trim();
            m = Pattern.compile("(?is)<html\\b[^>]*?\\slang\\s*=\\s*[\"']?([a-z]{2,3}(?:-[a-z0-9]+)*)").matcher(cos);
            if (m.find()) llengua = m.group(1);
            text = desentitza(cos.replaceAll("(?is)<(head|script|style|title)\\b.*?</\\1\\s*>", " ")
                    .replaceAll("(?s)<!--.*?-->", " ")
                    .replaceAll("(?s)<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
        }
    }

    /**
     * Takes the charset only from the Content-Type header and falls back to UTF-8 when it is
     * missing or unknown; Gecko also reads a meta charset tag in the page.
     */
    private static Charset joc(String tipus) {
        Matcher m = Pattern.compile("(?i)charset=\"?([^;\"\\s]+)").matcher(tipus == null ? "" : tipus);
        try { return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8; }
        catch (Exception e) { return StandardCharsets.UTF_8; }
    }

    private void rep(int gen, String adreca, String mostrada, int mode, WebResponse resp, Pagina pag,
                     Exception error) {
        if (gen != generacio) {
            // Aturada o substituïda: el cos d'una descàrrega no el voldrà ningú.
            if (resp != null && pag == null) tanca(resp);
            return;
        }
        if (error != null) {
            // La pàgina d'error mateixa no torna a preguntar.
            GeckoResult<String> r = mostrada != null || navegacio == null ? null
                    : navegacio.onLoadError(this, adreca, WebRequestError.de(error));
            if (r == null) { para(); return; }
            r.accept(data -> GeckoWebExecutor.alPrincipal(() -> {
                if (gen != generacio) return;
                if (data != null && data.startsWith("data:")) carrega(data, adreca, mode);
                else para();
            }));
            return;
        }
        carregant = false;
        if (pag == null) {
            if (contingut != null) contingut.onExternalResponse(this, resp);
            else tanca(resp);
            if (progres != null) progres.onPageStop(this, false);
            return;
        }
        String url = mostrada != null ? mostrada : resp.uri;
        if (mode == NOVA) {
            while (historial.size() > posicio + 1) historial.remove(historial.size() - 1);
            historial.add(url);
            posicio++;
        } else if (posicio >= 0) {
            historial.set(posicio, url);
        }
        text = pag.text;
        titol = pag.titol;
        if (finder != null) finder.clear();

        boolean privada = settings != null && settings.getUsePrivateMode();
        int valor = runtime == null ? PermissionDelegate.ContentPermission.VALUE_DENY
                : runtime.getStorageController().permis(url, privada);
        if (navegacio != null) {
            // hasUserGesture is always true here, whatever started the load, and the one
            // permission passed is tracking, with its value read from the StorageController.
            navegacio.onLocationChange(this, url, Collections.singletonList(
                    new PermissionDelegate.ContentPermission(url, PermissionDelegate.PERMISSION_TRACKING,
                            valor, privada)), true);
            navegacio.onCanGoBack(this, posicio > 0);
            navegacio.onCanGoForward(this, posicio < historial.size() - 1);
        }
        if (progres != null) {
            // isSecure depends only on the https: scheme of the fetched address, not on the
            // certificate chain or mixed content as in GeckoView.
            progres.onSecurityChange(this, new ProgressDelegate.SecurityInformation(
                    adreca.startsWith("https:"), resp.certificat));
        }
        if (contingut != null) contingut.onTitleChange(this, pag.titol);
        if (progres != null) {
            // Progress is reported once, at 100, with no intermediate steps such as GeckoView
            // sends while loading.
            progres.onProgressChange(this, 100);
            progres.onPageStop(this, true);
        }
        // Si l'idioma del document no és el de l'app, s'ofereix la traducció.
        if (pag.llengua != null && traduccio != null) {
            // The language comes only from the html lang attribute, and the offer is made when its
            // primary subtag differs from the first app locale: for example, lang "fr-CA" against
            // locale "ca-ES" compares "fr" with "ca" and offers translation; GeckoView detects the
            // language from the page text.
            traduccio.onTranslationStateChange(this, new TranslationsController.SessionTranslation
                    .TranslationState(new TranslationsController.DetectedLanguages(pag.llengua)));
            String[] locals = runtime == null ? null : runtime.getSettings().getLocales();
            String meva = locals == null || locals.length == 0 ? "" : locals[0];
            if (!pag.llengua.split("-")[0].equalsIgnoreCase(meva.split("-")[0])) traduccio.onOfferTranslate(this);
        }
    }

    private void para() {
        carregant = false;
        if (progres != null) progres.onPageStop(this, false);
    }

    private static void tanca(WebResponse r) {
        try { r.body.close(); } catch (Exception ignora) {}
    }

    /**
     * Decodes only these named entities and decimal or hex numeric references; other named
     * entities stay as written, unlike in Gecko.
     */
    private static String desentitza(String s) {
        Matcher m = Pattern.compile("&(#[0-9]{1,6}|#[xX][0-9a-fA-F]{1,5}|amp|lt|gt|quot|apos|nbsp);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r = switch (e) {
                case "amp" -> "&";
                case "lt" -> "<";
                case "gt" -> ">";
                case "quot" -> "\"";
                case "apos" -> "'";
                case "nbsp" -> " ";
                default -> new String(Character.toChars(e.charAt(1) == 'x' || e.charAt(1) == 'X'
                        ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            };
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        return m.appendTail(sb).toString();
    }

    // --- Cerca a la pàgina -----------------------------------------------------------------

    public static final class FinderResult {
        /**
         * Carries only found, current and total; GeckoView's FinderResult has more fields, such as
         * wrapped.
         */
        public final boolean found;
        public final int current;
        public final int total;

        FinderResult(boolean found, int current, int total) {
            this.found = found;
            this.current = current;
            this.total = total;
        }
    }

    /** Compta les coincidències (sense majúscules) al text de la pàgina i en recorre l'actual. */
    public final class SessionFinder {
        private String terme;
        private int actual;
        private int flags;

        SessionFinder() {}

        /** {@code t} null repeteix el darrer terme; bit 1 de {@code direccio}: enrere. */
        public GeckoResult<FinderResult> find(String t, int direccio) {
            // Only the backwards bit of direccio is read, so match-case and whole-word flags have
            // no effect and matching is always case-insensitive over the extracted plain text, not
            // the rendered page.
            boolean nou = t != null && !t.equals(terme);
            if (t != null) terme = t;
            int total = 0;
            if (terme != null && !terme.isEmpty()) {
                String pag = text.toLowerCase(Locale.ROOT);
                String q = terme.toLowerCase(Locale.ROOT);
                for (int i = pag.indexOf(q); i >= 0; i = pag.indexOf(q, i + q.length())) total++;
            }
            boolean enrere = (direccio & 1) != 0;
            if (total == 0) actual = 0;
            else if (nou || actual == 0 || actual > total) actual = enrere ? total : 1;
            else actual = enrere ? (actual == 1 ? total : actual - 1) : (actual == total ? 1 : actual + 1);
            return GeckoResult.fromValue(new FinderResult(total > 0, actual, total));
        }

        public void clear() {
            terme = null;
            actual = 0;
        }

        /**
         * Only stored: nothing is highlighted or dimmed in this stub.
         */
        public void setDisplayFlags(int f) { flags = f; }

        /** Per a les proves: els darrers setDisplayFlags. */
        public int getDisplayFlags() { return flags; }
    }

    // --- Delegats --------------------------------------------------------------------------

    public interface NavigationDelegate {
        default void onLocationChange(GeckoSession session, String url,
                                      List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {}
        default void onCanGoBack(GeckoSession session, boolean canGoBack) {}
        default void onCanGoForward(GeckoSession session, boolean canGoForward) {}
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) { return null; }
        default GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }
        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) { return null; }
        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }

        class LoadRequest {
            public final String uri;
            public final boolean hasUserGesture;
            public final boolean isDirectNavigation;

            public LoadRequest(String uri, boolean hasUserGesture, boolean isDirectNavigation) {
                this.uri = uri;
                this.hasUserGesture = hasUserGesture;
                this.isDirectNavigation = isDirectNavigation;
            }
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}
        default void onPageStop(GeckoSession session, boolean success) {}
        default void onProgressChange(GeckoSession session, int progress) {}
        default void onSecurityChange(GeckoSession session, SecurityInformation info) {}

        class SecurityInformation {
            public final boolean isSecure;
            public final X509Certificate certificate;

            public SecurityInformation(boolean isSecure, X509Certificate certificate) {
                this.isSecure = isSecure;
                this.certificate = certificate;
            }
        }
    }

    public interface ContentDelegate {
        default void onTitleChange(GeckoSession session, String title) {}
        default void onFullScreen(GeckoSession session, boolean fullScreen) {}
        default void onContextMenu(GeckoSession session, int screenX, int screenY, ContextElement element) {}
        default void onExternalResponse(GeckoSession session, WebResponse response) {}
        default void onCloseRequest(GeckoSession session) {}
        default void onCrash(GeckoSession session) {}
        default void onKill(GeckoSession session) {}

        class ContextElement {
            public static final int TYPE_NONE = 0;
            public static final int TYPE_IMAGE = 1;

            public final String linkUri;
            public final String linkText;
            public final String srcUri;
            public final int type;

            public ContextElement(String linkUri, String linkText, String srcUri, int type) {
                this.linkUri = linkUri;
                this.linkText = linkText;
                this.srcUri = srcUri;
                this.type = type;
            }
        }
    }

    public interface PermissionDelegate {
        int PERMISSION_TRACKING = 7;
        /** Valors per a StorageController: els mateixos que ContentPermission.VALUE_*. */
        int PERMISSION_ALLOW = 1;
        int PERMISSION_DENY = 2;

        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {}
        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) {
            return null;
        }
        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                                              MediaSource[] audio, MediaCallback callback) {}

        interface Callback {
            default void grant() {}
            default void reject() {}
        }

        interface MediaCallback {
            default void grant(MediaSource video, MediaSource audio) {}
            default void reject() {}
        }

        /** {@code source}: 0 càmera, 1 pantalla, 2 micròfon. */
        class MediaSource {
            public final int source;

            public MediaSource(int source) { this.source = source; }
        }

        class ContentPermission {
            public static final int VALUE_ALLOW = 1;
            public static final int VALUE_DENY = 2;

            public final String uri;
            public final int permission;
            public final int value;
            public final boolean privateMode;

            public ContentPermission(String uri, int permission, int value, boolean privateMode) {
                this.uri = uri;
                this.permission = permission;
                this.value = value;
                this.privateMode = privateMode;
            }
        }
    }

    /**
     * Diàlegs de la pàgina. Cada prompt guarda si ja s'ha respost; la resposta (PromptResponse)
     * diu si s'ha confirmat i amb quin valor.
     */
    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onAuthPrompt(GeckoSession session, AuthPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onColorPrompt(GeckoSession session, ColorPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onDateTimePrompt(GeckoSession session, DateTimePrompt prompt) {
            return null;
        }
        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onPopupPrompt(GeckoSession session, PopupPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onBeforeUnloadPrompt(GeckoSession session, BeforeUnloadPrompt prompt) {
            return null;
        }
        default GeckoResult<PromptResponse> onRepostConfirmPrompt(GeckoSession session,
                                                                  RepostConfirmPrompt prompt) {
            return null;
        }
        default GeckoResult<PromptResponse> onSharePrompt(GeckoSession session, SharePrompt prompt) { return null; }

        /**
         * Exposes the outcome as public fields for tests, whereas GeckoView's PromptResponse is
         * opaque to the app.
         */
        final class PromptResponse {
            /** Cert si s'ha confirmat; fals si s'ha descartat. */
            public final boolean confirmat;
            /**
             * El valor confirmat: String (text, color, data), ButtonPrompt.Type, String[]
             * {usuari o null, contrasenya}, ChoicePrompt.Choice[], Uri[], AllowOrDeny o
             * SharePrompt.Result; null en descartar.
             */
            public final Object valor;

            PromptResponse(boolean confirmat, Object valor) {
                this.confirmat = confirmat;
                this.valor = valor;
            }
        }

        abstract class BasePrompt {
            private boolean complet;

            public boolean isComplete() { return complet; }

            public PromptResponse dismiss() { return resposta(false, null); }

            PromptResponse resposta(boolean confirmat, Object valor) {
                complet = true;
                return new PromptResponse(confirmat, valor);
            }
        }

        class AlertPrompt extends BasePrompt {
            public final String message;

            public AlertPrompt(String message) { this.message = message; }
        }

        class ButtonPrompt extends BasePrompt {
            public enum Type { POSITIVE, NEGATIVE }

            public final String message;

            public ButtonPrompt(String message) { this.message = message; }

            public PromptResponse confirm(Type t) { return resposta(true, t); }
        }

        class TextPrompt extends BasePrompt {
            public final String message;
            public final String defaultValue;

            public TextPrompt(String message, String defaultValue) {
                this.message = message;
                this.defaultValue = defaultValue;
            }

            public PromptResponse confirm(String text) { return resposta(true, text); }
        }

        class AuthPrompt extends BasePrompt {
            public final String message;
            public final AuthOptions authOptions;

            public AuthPrompt(String message, AuthOptions authOptions) {
                this.message = message;
                this.authOptions = authOptions;
            }

            public PromptResponse confirm(String password) { return resposta(true, new String[] {null, password}); }

            public PromptResponse confirm(String username, String password) {
                return resposta(true, new String[] {username, password});
            }

            /** {@code flags} bit 8: només cal la contrasenya. */
            public static class AuthOptions {
                public final int flags;
                public final String username;

                public AuthOptions(int flags, String username) {
                    this.flags = flags;
                    this.username = username;
                }
            }
        }

        class ChoicePrompt extends BasePrompt {
            public enum Type { SINGLE, MULTIPLE }

            public final String message;
            public final Type type;
            public final Choice[] choices;

            public ChoicePrompt(String message, Type type, Choice[] choices) {
                this.message = message;
                this.type = type;
                this.choices = choices;
            }

            public PromptResponse confirm(Choice... triades) { return resposta(true, triades); }

            /** Una opció; {@code items} no null en fa un grup. */
            public static class Choice {
                public final String label;
                public final boolean selected;
                public final boolean disabled;
                public final boolean separator;
                public final Choice[] items;

                public Choice(String label, boolean selected, boolean disabled, boolean separator, Choice[] items) {
                    this.label = label;
                    this.selected = selected;
                    this.disabled = disabled;
                    this.separator = separator;
                    this.items = items;
                }
            }
        }

        class ColorPrompt extends BasePrompt {
            public final String defaultValue;

            public ColorPrompt(String defaultValue) { this.defaultValue = defaultValue; }

            public PromptResponse confirm(String color) { return resposta(true, color); }
        }

        class DateTimePrompt extends BasePrompt {
            public enum Type { DATE, MONTH, WEEK, TIME, DATETIME_LOCAL }

            public final Type type;
            public final String defaultValue;

            public DateTimePrompt(Type type, String defaultValue) {
                this.type = type;
                this.defaultValue = defaultValue;
            }

            public PromptResponse confirm(String valor) { return resposta(true, valor); }
        }

        class FilePrompt extends BasePrompt {
            public enum Type { SINGLE, MULTIPLE }

            public final Type type;
            public final String[] mimeTypes;

            public FilePrompt(Type type, String[] mimeTypes) {
                this.type = type;
                this.mimeTypes = mimeTypes;
            }

            public PromptResponse confirm(Context ctx, Uri... uris) { return resposta(true, uris); }
        }

        class PopupPrompt extends BasePrompt {
            public final String targetUri;

            public PopupPrompt(String targetUri) { this.targetUri = targetUri; }

            public PromptResponse confirm(AllowOrDeny r) { return resposta(true, r); }
        }

        class BeforeUnloadPrompt extends BasePrompt {
            public PromptResponse confirm(AllowOrDeny r) { return resposta(true, r); }
        }

        class RepostConfirmPrompt extends BasePrompt {
            public PromptResponse confirm(AllowOrDeny r) { return resposta(true, r); }
        }

        class SharePrompt extends BasePrompt {
            public enum Result { SUCCESS, FAILURE }

            public final String title;
            public final String text;
            public final String uri;

            public SharePrompt(String title, String text, String uri) {
                this.title = title;
                this.text = text;
                this.uri = uri;
            }

            public PromptResponse confirm(Result r) { return resposta(true, r); }
        }
    }
}
