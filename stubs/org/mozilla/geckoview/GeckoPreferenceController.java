// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GeckoPreferenceController {
    private static final Map<String, Boolean> PREFS = new ConcurrentHashMap<>();

    private GeckoPreferenceController() {}

    public static void setGeckoPref(String pref, boolean valor, int branca) { PREFS.put(pref, valor); }

    /** Per a les proves: el darrer valor donat, o null. */
    public static Boolean getGeckoPref(String pref) { return PREFS.get(pref); }
}
