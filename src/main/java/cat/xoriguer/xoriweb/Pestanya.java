package cat.xoriguer.xoriweb;

import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.List;

import org.mozilla.geckoview.GeckoSession;

/**
 * Una pestanya: el seu GeckoSession i tot el seu estat (adreça, títol, permisos, dominis
 * bloquejats, seguretat de la connexió...).
 */
class Pestanya {
    final GeckoSession s;
    final boolean privada;

    String url = "";
    String titol = "";
    /**
     * Starts at 100, so a new tab shows no load in progress.
     */
    int progres = 100;
    boolean carregant;
    boolean potEnrere, potEndavant;

    List<GeckoSession.PermissionDelegate.ContentPermission> permisos;
    boolean inici = true;

    /** Dominis bloquejats en aquesta pestanya. */
    final LinkedHashSet<String> dominisBloquejats = new LinkedHashSet<>();
    int bloquejats;
    Pestanya pare;
    GeckoSession.ProgressDelegate.SecurityInformation seguretat;
    String idiomaDoc;
    boolean traduida;
    boolean escriptori;

    Pestanya(GeckoSession s, boolean privada) {
        this.s = s;
        this.privada = privada;
    }

    /** El host de la pàgina actual, o buit si no en té. */
    String host() {
        // Returns empty instead of null for urls with no host or that fail to parse, so callers
        // can compare the result directly.
        try { String h = Uri.parse(url).getHost(); return h != null ? h : ""; }
        catch (Exception e) { return ""; }
    }

    /** Si el lloc té el rastreig permès per excepció. */
    boolean excepcio() {
        // A null permisos list counts as having no exception.
        if (permisos == null) return false;
        for (GeckoSession.PermissionDelegate.ContentPermission p : permisos) {
            if (p.permission == GeckoSession.PermissionDelegate.PERMISSION_TRACKING
                    && p.value == GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW) return true;
        }
        return false;
    }

    /** El permís de rastreig del lloc, si n'hi ha. */
    GeckoSession.PermissionDelegate.ContentPermission permisRastreig() {
        // Unlike excepcio, this returns the entry whatever its value, so a denial is returned too.
        if (permisos == null) return null;
        for (GeckoSession.PermissionDelegate.ContentPermission p : permisos) {
            if (p.permission == GeckoSession.PermissionDelegate.PERMISSION_TRACKING) return p;
        }
        return null;
    }
}
