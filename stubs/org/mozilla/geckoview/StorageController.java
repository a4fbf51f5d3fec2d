// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;

/** Permisos per lloc (host), en memòria; el mode privat en guarda a part. */
public final class StorageController {
    private final Map<String, Integer> permisos = new HashMap<>();
    private final Map<String, Integer> privats = new HashMap<>();

    StorageController() {}

    public synchronized GeckoResult<Void> clearData(long flags) {
        permisos.clear();
        privats.clear();
        return GeckoResult.fromValue(null);
    }

    public synchronized void setPermission(ContentPermission perm, int valor) {
        permisos.put(lloc(perm.uri), valor);
    }

    public synchronized void setPrivateBrowsingPermanentPermission(ContentPermission perm, int valor) {
        privats.put(lloc(perm.uri), valor);
    }

    /** El valor desat per al lloc de l'adreça; sense cap, VALUE_DENY (cap excepció). */
    public synchronized int permis(String uri, boolean privada) {
        Integer v = (privada ? privats : permisos).get(lloc(uri));
        return v != null ? v : ContentPermission.VALUE_DENY;
    }

    private static String lloc(String uri) {
        String h = uri == null ? null : Uri.parse(uri).getHost();
        return h != null ? h : String.valueOf(uri);
    }
}
