// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private final GeckoRuntimeSettings settings;
    private final WebExtensionController extensions = new WebExtensionController();
    private final StorageController storage = new StorageController();

    private GeckoRuntime(GeckoRuntimeSettings settings) { this.settings = settings; }

    /**
     * Ignores ctx and starts no engine process, unlike GeckoView.
     */
    public static GeckoRuntime create(Context ctx, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(settings != null ? settings : new GeckoRuntimeSettings.Builder().build());
    }

    public GeckoRuntimeSettings getSettings() { return settings; }

    public WebExtensionController getWebExtensionController() { return extensions; }

    public StorageController getStorageController() { return storage; }
}
