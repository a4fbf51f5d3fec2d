/*
 * Answers GeckoView's permission requests for one activity. Android-level requests with a null or
 * empty list are granted at once, and the rest go to the activity's demanaPermisosAndroid along
 * with the callback. Page content requests are settled by fixed rules, by private mode or by the
 * "autoplay" setting; anything else is shown to the user in a dialog titled with the page host.
 * Media requests pick one video source and one audio source and ask the user, and a dismissed
 * dialog counts as a refusal.
 */
package cat.xoriguer.xoriweb;

import android.app.AlertDialog;
import android.net.Uri;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

/**
 * Permisos: demanar-los a Android i, quan la pàgina en vol, preguntar a l'usuari (càmera/micro, ubicació...).
 */
class Permisos implements GeckoSession.PermissionDelegate {

    /**
     * Used to build the dialogs and their strings, and to pass on Android permission requests.
     */
    private final MainActivity activity;

    Permisos(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Demana els permisos al sistema operatiu (l'app perquè funcionin).
     */
    @Override
    public void onAndroidPermissionsRequest(GeckoSession session, String[] permisos,
                                            GeckoSession.PermissionDelegate.Callback callback) {
        // There is nothing to ask the system for, so the request is granted without involving the
        // activity.
        if (permisos == null || permisos.length == 0) {
            callback.grant();
            return;
        }
        // The callback is handed over, so the answer comes from the activity rather than from
        // here.
        activity.demanaPermisosAndroid(permisos, callback);
    }

    /**
     * Una pàgina en demana un: alguns es decideixen sols, la resta es pregunten a l'usuari.
     */
    @Override
    public GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, GeckoSession.PermissionDelegate.ContentPermission perm) {
        // A new Ajustos is built on every call, and only the autoplay case reads it.
        Ajustos cfg = new Ajustos(activity);
        // Codes matched in this switch are decided without asking, and any code not matched falls
        // through to the dialog below.
        switch (perm.permission) {
            case 1:
                return GeckoResult.fromValue(ContentPermission.VALUE_DENY);
            case 2:
                // En mode privat es denega; si no, es permet.
                return GeckoResult.fromValue(perm.privateMode ? ContentPermission.VALUE_DENY : ContentPermission.VALUE_ALLOW);
            case 4:
                return GeckoResult.fromValue(ContentPermission.VALUE_ALLOW);
            case 5:
                // Depèn de l'ajust «autoplay».
                return GeckoResult.fromValue(cfg.b("autoplay") ? ContentPermission.VALUE_DENY : ContentPermission.VALUE_ALLOW);
            // PERMISSION_TRACKING and code 9 share the deny result.
            case PERMISSION_TRACKING:
            case 9:
                return GeckoResult.fromValue(ContentPermission.VALUE_DENY);
            default:
                break;
        }
        int resId;
        // Picks the dialog message for each code; a code without its own string, such as 7, gets
        // perm_altre.
        switch (perm.permission) {
            case 0: resId = R.string.perm_ubicacio; break;
            case 3: resId = R.string.perm_xr; break;
            case 6: resId = R.string.perm_drm; break;
            case 8: resId = R.string.perm_galetes; break;
            case 10: resId = R.string.perm_xarxa_local; break;
            default: resId = R.string.perm_altre;
        }
        // The result goes back still pending and is completed later by one of the dialog
        // listeners.
        final GeckoResult<Integer> resultat = new GeckoResult<>();
        // A button press completes the result and the dialog's dismissal then calls fet again,
        // which fet absorbs; a dismissal with no button press completes it as deny.
        new AlertDialog.Builder(activity, R.style.Dialeg)
                .setTitle(hostDe(perm.uri))
                .setMessage(activity.getString(resId, hostDe(perm.uri)))
                .setPositiveButton(R.string.permet, (d, w) -> fet(resultat, ContentPermission.VALUE_ALLOW))
                .setNegativeButton(R.string.denega, (d, w) -> fet(resultat, ContentPermission.VALUE_DENY))
                .setOnDismissListener(d -> fet(resultat, ContentPermission.VALUE_DENY))
                .show();
        return resultat;
    }

    /**
     * Una pàgina vol la càmera o el micròfon: pregunta a l'usuari si ho permet.
     */
    @Override
    public void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] videoFont,
                                         MediaSource[] audioFont, MediaCallback callback) {
        // Video prefers source type 0 and audio prefers type 2; either falls back to the first
        // source that is not type 1.
        MediaSource video = primer(videoFont, 0);
        MediaSource so = primer(audioFont, 2);
        // With nothing usable on either side, the request is rejected without showing a dialog.
        if (video == null && so == null) { callback.reject(); return; }

        // Example: a camera source with no audio source gives perm_camera.
        int resId = (video != null && so != null) ? R.string.perm_camera_micro
                : (video != null) ? R.string.perm_camera : R.string.perm_micro;
        // A one-element array so the lambdas can set it; it stops the dismiss listener from
        // rejecting after a button has already answered, so the callback is answered only once.
        final boolean[] contestat = { false };
        new AlertDialog.Builder(activity, R.style.Dialeg)
                .setTitle(hostDe(uri))
                .setMessage(activity.getString(resId, hostDe(uri)))
                .setPositiveButton(R.string.permet, (d, w) -> { contestat[0] = true; callback.grant(video, so); })
                .setNegativeButton(R.string.denega, (d, w) -> { contestat[0] = true; callback.reject(); })
                .setOnDismissListener(d -> { if (!contestat[0]) { contestat[0] = true; callback.reject(); } })
                .show();
    }

    /** El primer dispositiu del tipus demanat (o, si no n'hi ha, el primer que no sigui del tipus 1). */
    private static MediaSource primer(MediaSource[] llista, int tipus) {
        // Returns null for a null or empty list, or when every entry is type 1. Example: asking
        // for type 0 from sources of types 1 and 3 returns the type 3 source.
        if (llista == null || llista.length == 0) return null;
        for (MediaSource s : llista) if (s.source == tipus) return s;
        for (MediaSource s : llista) if (s.source != 1) return s;
        return null;
    }

    /**
     * Falls back to the raw string when the address has no host, and to String.valueOf if parsing
     * throws.
     */
    private static String hostDe(String uri) {
        try {
            String h = Uri.parse(uri).getHost();
            return h != null ? h : uri;
        } catch (Exception e) { return String.valueOf(uri); }
    }

    /**
     * Errors from completing are swallowed, so completing an already completed result does no
     * harm.
     */
    private static void fet(GeckoResult<Integer> r, int valor) {
        try { r.complete(valor); } catch (Exception ignored) {}
    }
}
