// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

public final class TranslationsController {
    private TranslationsController() {}

    public static final class DetectedLanguages {
        public final String docLangTag;

        public DetectedLanguages(String docLangTag) { this.docLangTag = docLangTag; }
    }

    /** La traducció d'una sessió: no canvia res de la pàgina, només en recorda l'idioma. */
    public static final class SessionTranslation {
        private String desti;

        SessionTranslation() {}

        public GeckoResult<Void> translate(String from, String to, TranslationOptions options) {
            desti = to;
            return GeckoResult.fromValue(null);
        }

        public GeckoResult<Void> restoreOriginalPage() {
            desti = null;
            return GeckoResult.fromValue(null);
        }

        /** Per a les proves: l'idioma de la darrera traducció, o null si s'ha restaurat. */
        public String traduidaA() { return desti; }

        public interface Delegate {
            default void onTranslationStateChange(GeckoSession session, TranslationState state) {}
            default void onOfferTranslate(GeckoSession session) {}
        }

        public static final class TranslationState {
            public final DetectedLanguages detectedLanguages;

            public TranslationState(DetectedLanguages detectedLanguages) {
                this.detectedLanguages = detectedLanguages;
            }
        }

        public static final class TranslationOptions {
            final boolean downloadModel;

            private TranslationOptions(boolean downloadModel) { this.downloadModel = downloadModel; }

            public static final class Builder {
                private boolean downloadModel;

                public Builder downloadModel(boolean v) { downloadModel = v; return this; }

                public TranslationOptions build() { return new TranslationOptions(downloadModel); }
            }
        }
    }
}
