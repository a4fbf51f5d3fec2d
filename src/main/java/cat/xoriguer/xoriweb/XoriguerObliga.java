package cat.xoriguer.xoriweb;

import android.app.Activity;

/**
 * Comprovació d'inici del fabricant: només l'app pròpia de Xoriguer amb aquest id
 * (paquet "cat.xoriguer." + id) continua; qualsevol altra es tanca.
 */
final class XoriguerObliga {

    private XoriguerObliga() {}

    static void comprova(Activity activitat, String id) {
        if (!("cat.xoriguer." + id).equals(activitat.getPackageName())) activitat.finish();
    }
}
