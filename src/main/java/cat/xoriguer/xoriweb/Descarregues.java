/*
 * Turns a web response into a saved file. demana reads the type, name and size from the headers
 * and asks for confirmation. desa copies the body on a background thread and posts the outcome to
 * the main thread, where acabat either reports an error or offers to open the file. tipusPer picks
 * the MIME type for that open intent. Once the dialog is shown, one path owns the body: tanca
 * closes it on refusal, and desa's try-with-resources closes it otherwise.
 */
package cat.xoriguer.xoriweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.geckoview.WebResponse;

/** Descàrregues de fitxers: diàleg de confirmació, descàrrega en segon pla i obertura del
 *  fitxer amb una altra app.
 *  A Android 10+ els fitxers van a Baixades via MediaStore; abans, a la carpeta de
 *  descàrregues pròpia de l'app, compartida amb FileProvider. L'intent d'"obre" du
 *  FLAG_GRANT_READ_URI_PERMISSION perquè l'altra app pugui llegir-lo. */
final class Descarregues {

    private Descarregues() {}

    /** Pregunta si cal descarregar el fitxer de la resposta; si no, en tanca el cos. */
    static void demana(Activity activitat, WebResponse resposta) {
        // Without a body there is nothing to save or close.
        if (resposta.body == null) return;
        String tipus = capçalera(resposta, "content-type");
        // Parameters are dropped, so "text/plain; charset=utf-8" becomes "text/plain".
        if (tipus != null && tipus.contains(";")) {
            tipus = tipus.substring(0, tipus.indexOf(';')).trim();
        }
        String disposició = capçalera(resposta, "content-disposition");
        String endevinat = URLUtil.guessFileName(resposta.uri, disposició, tipus);
        // An empty guess falls back to a fixed name, and each of \ / : * ? " < > | becomes an
        // underscore, so a:b.txt is saved as a_b.txt.
        String nom = (endevinat == null || endevinat.isEmpty() ? "fitxer" : endevinat).replaceAll(
                        "[\\\\/:*?\"<>|]", "_");
        long mida;
        // A missing or non-numeric length makes parseLong throw and gives -1; only sizes above 0
        // are added to the message.
        try { mida = Long.parseLong(capçalera(resposta, "content-length")); }
        catch (Exception e) { mida = -1; }
        String host = "";
        // A URI that fails to parse or has no host falls back to the generic R.string.aquesta_web
        // label.
        try {
            host = Uri.parse(resposta.uri).getHost();
        } catch (Exception ignore) {
        }
        if (host == null || host.isEmpty()) host = activitat.getString(R.string.aquesta_web);
        String missatge = activitat.getString(R.string.descarrega_pregunta, nom, host)
                + (mida > 0 ? "\n" + Formatter.formatShortFileSize(activitat, mida) : "");
        String mim = tipus == null ? "application/octet-stream" : tipus;
        // Both the negative button and dismissing the dialog close the body, so no branch leaves
        // the stream open.
        new AlertDialog.Builder(activitat, R.style.Dialeg)
                .setTitle(R.string.descarrega)
                .setMessage(missatge)
                .setPositiveButton(R.string.descarrega, (d, w) ->
                        desa(activitat, resposta, nom, mim))
                .setNegativeButton(R.string.cancel_la, (d, w) -> tanca(resposta.body))
                .setOnCancelListener(d -> tanca(resposta.body))
                .show();
    }

    /**
     * Header names are matched case-insensitively; null keys are skipped, the first match wins and
     * a null header map gives null.
     */
    private static String capçalera(WebResponse r, String nom) {
        if (r.headers == null) return null;
        for (String k : r.headers.keySet()) {
            if (k != null && k.equalsIgnoreCase(nom)) return r.headers.get(k);
        }
        return null;
    }

    private static void tanca(InputStream s) {
        try { s.close(); } catch (Exception ignore) {
        }
    }

    private static void desa(Activity activitat, WebResponse resposta, String nom, String mim) {
        Toast.makeText(activitat, activitat.getString(R.string.descarregant, nom),
                Toast.LENGTH_SHORT).show();
        Handler principal = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Uri uri = null;
            String error = null;
            // Closing the body is tied to this block, so it happens on success and on every error.
            try (InputStream entrada = resposta.body) {
                // Each read from the body may wait up to 60 seconds.
                resposta.setReadTimeoutMillis(60000);
                ContentResolver resolver = activitat.getContentResolver();
                OutputStream sortida;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues dades = new ContentValues();
                    dades.put(MediaStore.Downloads.DISPLAY_NAME, nom);
                    dades.put(MediaStore.Downloads.MIME_TYPE, mim);
                    // IS_PENDING 1 hides the entry from other apps until the copy ends; it is set
                    // back to 0 after writing.
                    dades.put(MediaStore.Downloads.IS_PENDING, 1);
                    uri = resolver.insert(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI, dades);
                    // A failed insert becomes an exception so it takes the same error path as a
                    // failed copy.
                    if (uri == null) throw new Exception("MediaStore");
                    sortida = resolver.openOutputStream(uri);
                } else {
                    // abans d'Android 10: carpeta de descàrregues pròpia de l'app
                    File carpeta = activitat.getExternalFilesDir(
                            Environment.DIRECTORY_DOWNLOADS);
                    File fitxer = new File(carpeta, nom);
                    sortida = new FileOutputStream(fitxer);
                    uri = FileProvider.getUriForFile(activitat,
                            activitat.getPackageName() + ".fitxers", fitxer);
                }
                // The output is closed before the entry is made visible, so the published file is
                // complete.
                try (sortida) {
                    byte[] bloc = new byte[65536];
                    int llegits;
                    // Copies in 64 KiB blocks until read returns -1 at the end of the stream.
                    while ((llegits = entrada.read(bloc)) > 0) {
                        sortida.write(bloc, 0, llegits);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues visible = new ContentValues();
                    visible.put(MediaStore.Downloads.IS_PENDING, 0);
                    resolver.update(uri, visible, null, null);
                }
            } catch (Exception e) {
                error = e.getMessage();
                // On Android 10 and later the half-written MediaStore entry is deleted; any
                // failure while deleting is ignored.
                if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        activitat.getContentResolver().delete(uri, null, null);
                    } catch (Exception ignore) {
                    }
                }
                // en cas d'error no hi ha cap fitxer per obrir
                uri = null;
            }
            // Copied into final locals so the posted lambda can capture them.
            Uri resultat = uri;
            String motiu = error;
            // acabat shows a toast or dialog, so it is posted to the main looper rather than run
            // on this thread.
            principal.post(() -> acabat(activitat, resultat, nom, mim, motiu));
        }, "descarrega").start();
    }

    private static void acabat(Activity activitat, Uri uri, String nom, String mim,
                               String error) {
        // If the activity is finishing or destroyed, no UI is shown on it.
        if (activitat.isFinishing() || activitat.isDestroyed()) return;
        if (uri == null) {
            Toast.makeText(activitat, activitat.getString(R.string.descarrega_error, nom),
                    Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(activitat, R.style.Dialeg)
                .setTitle(R.string.descarrega_feta)
                .setMessage(nom)
                .setPositiveButton(R.string.obre, (d, w) -> {
                    try {
                        // The view intent is wrapped in a chooser titled with the file name; if
                        // starting it throws, a toast is shown instead.
                        activitat.startActivity(Intent.createChooser(
                                new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(uri, tipusPer(nom, mim))
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                nom));
                    } catch (Exception e) {
                        Toast.makeText(activitat, R.string.cap_app, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.d_acord, null)
                .show();
    }

    /** Tria el tipus MIME: el declarat per la web o, si és genèric, el deduït de l'extensió del nom. */
    private static String tipusPer(String nom, String declarat) {
        if (declarat != null && !declarat.equals("application/octet-stream")) return declarat;
        String ext = MimeTypeMap.getFileExtensionFromUrl(nom);
        String deduit = ext == null ? null :
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return deduit == null ? "*/*" : deduit;
    }
}
