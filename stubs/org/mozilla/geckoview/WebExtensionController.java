// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Extensions instal·lades, en memòria; no se n'executa cap. */
public final class WebExtensionController {
    private final Map<String, WebExtension> installades = new LinkedHashMap<>();
    private PromptDelegate delegat;

    WebExtensionController() {}

    public interface PromptDelegate {
        default GeckoResult<WebExtension.PermissionPromptResponse> onInstallPromptRequest(
                WebExtension extension, String[] permissions, String[] origins, String[] dataCollection) {
            return null;
        }

        default GeckoResult<AllowOrDeny> onUpdatePrompt(WebExtension extension, String[] newPermissions,
                                                        String[] newOrigins, String[] newDataCollection) {
            return null;
        }
    }

    public void setPromptDelegate(PromptDelegate d) { delegat = d; }

    public PromptDelegate getPromptDelegate() { return delegat; }

    public synchronized GeckoResult<List<WebExtension>> list() {
        return GeckoResult.fromValue(new ArrayList<>(installades.values()));
    }

    /** Llegeix el manifest.json del .xpi, ho pregunta al PromptDelegate i, si ho permet, l'instal·la. */
    public GeckoResult<WebExtension> install(String uri, String installMethod) {
        GeckoResult<WebExtension> r = new GeckoResult<>();
        // The installMethod argument is ignored and the .xpi signature is never checked, only
        // manifest.json is read, whereas GeckoView refuses unsigned add-ons when signing is
        // required.
        GeckoWebExecutor.enFons(() -> {
            try {
                JSONObject m = manifest(uri);
                JSONObject bss = m.optJSONObject("browser_specific_settings");
                if (bss == null) bss = m.optJSONObject("applications");
                JSONObject gecko = bss == null ? null : bss.optJSONObject("gecko");
                String id = gecko == null ? null : gecko.optString("id", null);
                if (id == null) throw new IOException("extensió sense id");
                WebExtension ext = new WebExtension(id, m.optString("name", id), m.optString("version", ""));
                // Els permisos amb forma d'adreça són orígens; la resta, permisos.
                List<String> perms = new ArrayList<>();
                List<String> origens = new ArrayList<>();
                JSONArray p = m.optJSONArray("permissions");
                for (int i = 0; p != null && i < p.length(); i++) {
                    String s = p.optString(i);
                    (s.contains("://") || s.equals("<all_urls>") ? origens : perms).add(s);
                }
                JSONArray h = m.optJSONArray("host_permissions");
                for (int i = 0; h != null && i < h.length(); i++) origens.add(h.optString(i));
                GeckoWebExecutor.alPrincipal(() -> pregunta(ext, perms.toArray(new String[0]),
                        origens.toArray(new String[0]), r));
            } catch (Exception e) {
                r.completeExceptionally(e);
            }
        });
        return r;
    }

    private void pregunta(WebExtension ext, String[] perms, String[] origens, GeckoResult<WebExtension> r) {
        PromptDelegate d = delegat;
        GeckoResult<WebExtension.PermissionPromptResponse> resp =
                d == null ? null : d.onInstallPromptRequest(ext, perms, origens, new String[0]);
        if (resp == null) {
            r.completeExceptionally(new IllegalStateException("instal·lació denegada"));
            return;
        }
        resp.accept(v -> {
            if (v == null || !v.concedit) {
                r.completeExceptionally(new IllegalStateException("instal·lació denegada"));
                return;
            }
            ext.privada = v.privada;
            synchronized (this) { installades.put(ext.id, ext); }
            r.complete(ext);
        }, r::completeExceptionally);
    }

    private static JSONObject manifest(String uri) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(GeckoWebExecutor.obre(uri, null).body)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("manifest.json")) {
                    return new JSONObject(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        throw new IOException("sense manifest.json: " + uri);
    }

    public synchronized GeckoResult<Void> uninstall(WebExtension ext) {
        installades.remove(ext.id);
        return GeckoResult.fromValue(null);
    }

    public synchronized GeckoResult<WebExtension> setAllowedInPrivateBrowsing(WebExtension ext, boolean si) {
        WebExtension e = installades.getOrDefault(ext.id, ext);
        e.privada = si;
        return GeckoResult.fromValue(e);
    }

    /**
     * Empty body: GeckoView uses this to tell extensions which tab became active, here nothing
     * happens.
     */
    public void setTabActive(GeckoSession session, boolean activa) {}
}
