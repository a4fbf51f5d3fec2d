// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

/** Una extensió instal·lada: només en guarda les dades del manifest. */
public class WebExtension {
    public final String id;
    public final MetaData metaData;
    /** Si també funciona a les finestres privades. */
    public boolean privada;

    public WebExtension(String id, String name, String version) {
        this.id = id;
        this.metaData = new MetaData(name, version);
    }

    public static class MetaData {
        public final String name;
        public final String version;

        MetaData(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    public static class PermissionPromptResponse {
        /** Instal·lació permesa; permesa també en privat; recollida de dades permesa. */
        public final boolean concedit, privada, dades;

        public PermissionPromptResponse(boolean concedit, boolean privada, boolean dades) {
            this.concedit = concedit;
            this.privada = privada;
            this.dades = dades;
        }
    }
}
