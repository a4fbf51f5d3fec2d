/*
 * Manages the uBlock Origin web extension through the WebExtensionController of the shared runtime
 * from Motor. instal_la first registers the prompt delegate from preparaDialeg, then downloads the
 * XPI from the fixed URL. comprova and activa both match extensions by the fixed ID. Every
 * callback handed to these helpers is posted back to the activity's UI thread with runOnUiThread.
 */
package cat.xoriguer.xoriweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import java.util.List;
import java.util.function.Consumer;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebExtensionController;

/**
 * Gestió de la web extension uBlock Origin mitjançant WebExtensionController.
 */
final class Ubo {
    /**
     * Private constructor, so the class is used only through its static helpers.
     */
    private Ubo() {}

    // ID de la web extension (uBlock Origin)
    static final String ID  = "uBlock0@developer.example";
    // URL de la darrera versió a AMO.
    static final String URL = "https://addons.mozilla.org/firefox/downloads/latest/ublock-origin/latest.xpi";

    /** Prepara el PromptDelegate: demana permís per instal·lar i accepta les actualitzacions. */
    static void preparaDialeg(Activity a) {
        Motor.runtime(a).getWebExtensionController()
            .setPromptDelegate(new WebExtensionController.PromptDelegate() {
                @Override
                public GeckoResult<WebExtension.PermissionPromptResponse> onInstallPromptRequest(
                        WebExtension extensio, String[] perms, String[] origens, String[] recollida) {
                    GeckoResult<WebExtension.PermissionPromptResponse> r = new GeckoResult<>();
                    // One-element array so the lambdas can change the flag. Tapping the positive
                    // button completes the result, and the dialog is then dismissed; without this
                    // flag the dismiss listener would complete the same GeckoResult a second time.
                    boolean[] respost = {false};
                    String nom = extensio.metaData != null && extensio.metaData.name != null
                        ? extensio.metaData.name : extensio.id;
                    // A finishing or destroyed activity cannot show a dialog, so the install is
                    // refused at once instead of leaving the result pending forever.
                    if (a.isFinishing() || a.isDestroyed()) {
                        r.complete(new WebExtension.PermissionPromptResponse(false, false, false));
                        return r;
                    }
                    // The negative button has no listener, so cancelling, pressing back or tapping
                    // outside all end in the dismiss listener, which refuses the install.
                    new AlertDialog.Builder(a, R.style.Dialeg)
                        .setTitle(nom)
                        .setMessage(a.getString(R.string.ubo_permisos))
                        .setPositiveButton(R.string.instal_la, (d, w) -> {
                            respost[0] = true;
                            r.complete(new WebExtension.PermissionPromptResponse(true, true, false));
                        })
                        .setNegativeButton(R.string.cancel_la, null)
                        .setOnDismissListener(d -> {
                            if (!respost[0]) {
                                respost[0] = true;
                                r.complete(new WebExtension.PermissionPromptResponse(false, false, false));
                            }
                        })
                        .show();
                    return r;
                }

                @Override
                public GeckoResult<AllowOrDeny> onUpdatePrompt(
                        WebExtension extensio, String[] permisosNous, String[] origensNous,
                        String[] recollidaNova) {
                    // Updates are allowed whatever new permissions, origins or data collection
                    // they request.
                    return GeckoResult.fromValue(AllowOrDeny.ALLOW);
                }
            });
    }

    /**
     * Consulta si uBlock Origin hi és: l'extensió instal·lada, o {@code null}.
     */
    static void comprova(Activity a, Consumer<WebExtension> onResposta) {
        // The list resolves asynchronously, and the loop keeps the last entry whose id equals ID.
        // A null list, no match or a failed query all deliver null to onResposta.
        Motor.runtime(a).getWebExtensionController().list().accept(llista -> {
            WebExtension trobada = null;
            if (llista != null) {
                for (WebExtension e : llista) {
                    if (ID.equals(e.id)) { trobada = e; }
                }
            }
            // Copied into a final local because the lambda below cannot capture the reassigned
            // trobada.
            WebExtension resultat = trobada;
            a.runOnUiThread(() -> onResposta.accept(resultat));
        }, e -> a.runOnUiThread(() -> onResposta.accept(null)));
    }

    /** Descarrega i instal·la uBlock Origin des d'AMO. */
    static void instal_la(Activity a, Runnable quan_acabi) {
        preparaDialeg(a);
        Toast.makeText(a, R.string.ubo_baixant, Toast.LENGTH_SHORT).show();
        WebExtensionController ctl = Motor.runtime(a).getWebExtensionController();
        // A null extension from a completed install is reported with the same error toast as a
        // failure. quan_acabi runs on the UI thread in every outcome, so callers can refresh their
        // state either way.
        ctl.install(URL, "manager").accept(e -> {
            // Permet que funcioni també a les finestres privades
            if (e != null) ctl.setAllowedInPrivateBrowsing(e, true);
            a.runOnUiThread(() -> {
                Toast.makeText(a, e != null ? R.string.ubo_fet : R.string.ubo_error,
                    Toast.LENGTH_LONG).show();
                if (quan_acabi != null) quan_acabi.run();
            });
        }, e -> a.runOnUiThread(() -> {
            Toast.makeText(a, R.string.ubo_error, Toast.LENGTH_LONG).show();
            if (quan_acabi != null) quan_acabi.run();
        }));
    }

    /** Desinstal·la {@code e}. */
    static void desinstal_la(Activity a, WebExtension e, Runnable quan_acabi) {
        // quan_acabi runs whether uninstalling succeeds or fails, and the outcome is not passed on
        // to it.
        Motor.runtime(a).getWebExtensionController().uninstall(e).accept(v ->
            a.runOnUiThread(() -> { if (quan_acabi != null) quan_acabi.run(); }),
            t -> a.runOnUiThread(() -> { if (quan_acabi != null) quan_acabi.run(); }));
    }

    /** {@code true} si la llista de {@code WebExtension} inclou uBlock Origin. */
    static boolean activa(List<WebExtension> exts) {
        if (exts == null) return false;
        // Returns on the first matching id, while a null or empty list gives false.
        for (WebExtension e : exts) if (ID.equals(e.id)) return true;
        return false;
    }
}
