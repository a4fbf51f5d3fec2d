package cat.xoriguer.xoriweb;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.mozilla.geckoview.ContentBlocking;
import org.mozilla.geckoview.GeckoPreferenceController;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;

/**
 * Runtime de GeckoView (Firefox) compartit per totes les finestres: Gecko només admet una
 * instància per procés. S'hi apliquen les preferències de privadesa de {@link Ajustos}.
 */
public final class Motor {

    /**
     * One runtime per process, created lazily. It is read and written only inside the synchronized
     * runtime().
     */
    private static GeckoRuntime runtime;

    private Motor() {}

    /**
     * The first call creates the runtime; later calls return it whatever ctx is passed. The config
     * file must be written before create, because it is passed in the settings. aplica runs after
     * create, because it does nothing while runtime is null.
     */
    public static synchronized GeckoRuntime runtime(Context ctx) {
        if (runtime != null) return runtime;
        // The application context keeps the process-wide runtime from holding an activity.
        Context app = ctx.getApplicationContext();
        Ajustos aj = new Ajustos(app);
        File cfg = escriuConfig(app, aj);
        GeckoRuntimeSettings.Builder b = new GeckoRuntimeSettings.Builder()
                .configFilePath(cfg.getAbsolutePath())
                .consoleOutput(false)
                .remoteDebuggingEnabled(false)
                .aboutConfigEnabled(false)
                .loginAutofillEnabled(false)
                .extensionsWebAPIEnabled(false)
                .contentBlocking(new ContentBlocking.Settings.Builder()
                        // el mateix valor que el mode estricte d'aplica()
                        .antiTracking(766)
                        .enhancedTrackingProtectionLevel(
                                ContentBlocking.EtpLevel.STRICT)
                        // contingut perillós
                        .safeBrowsing(31744)
                        .cookieBehavior(
                                ContentBlocking.CookieBehavior
                                        .ACCEPT_FIRST_PARTY_AND_ISOLATE_OTHERS)
                        .cookieBehaviorPrivateMode(
                                ContentBlocking.CookieBehavior
                                        .ACCEPT_FIRST_PARTY_AND_ISOLATE_OTHERS)
                        .build());
        runtime = GeckoRuntime.create(app, b.build());
        // Replaces the startup content-blocking values with the user's current settings.
        aplica(app);
        return runtime;
    }

    /** Reflecteix a Gecko els canvis d'ajustos. */
    public static void aplica(Context ctx) {
        // Before the runtime exists, this does nothing. The settings are applied when runtime()
        // creates it.
        if (runtime == null) return;
        Ajustos aj = new Ajustos(ctx);
        GeckoRuntimeSettings s = runtime.getSettings();
        ContentBlocking.Settings cb = s.getContentBlocking();
        boolean estricte = aj.b("estricte");
        // The 0x2C8 bits are set in both modes. The value 2 is there only while "anuncis" is on.
        int antiTracking = ((estricte ? 766 : 46) & ~2) | 0x2C8;
        if (aj.b("anuncis")) antiTracking |= 2;
        cb.setAntiTracking(antiTracking);
        cb.setEnhancedTrackingProtectionLevel(estricte
                ? ContentBlocking.EtpLevel.STRICT : ContentBlocking.EtpLevel.DEFAULT);
        cb.setStrictSocialTrackingProtection(estricte);
        // galetes de tercers bloquejades del tot o aïllades per lloc
        int galetes = aj.b("galetes3")
                ? ContentBlocking.CookieBehavior.ACCEPT_FIRST_PARTY
                : ContentBlocking.CookieBehavior.ACCEPT_FIRST_PARTY_AND_ISOLATE_OTHERS;
        cb.setCookieBehavior(galetes);
        cb.setCookieBehaviorPrivateMode(galetes);
        cb.setCookiePurging(true);
        cb.setEmailTrackerBlockingPrivateBrowsing(true);
        cb.setQueryParameterStrippingEnabled(aj.b("params"));
        cb.setQueryParameterStrippingPrivateBrowsingEnabled(aj.b("params"));
        cb.setBounceTrackingProtectionMode(1);
        cb.setSafeBrowsing(aj.b("perilloses")
                ? 31744 : 0);

        s.setJavaScriptEnabled(aj.b("js"));
        s.setGlobalPrivacyControl(aj.b("gpc"));
        s.setFingerprintingProtection(aj.b("empremta"));
        s.setFingerprintingProtectionPrivateBrowsing(aj.b("empremta"));
        // 2: només HTTPS, 0: qualsevol connexió
        s.setAllowInsecureConnections(aj.b("https")
                ? 2 : 0);
        // Kept off. The resolver mode below is always set explicitly.
        s.setDohAutoselectEnabled(false);

        String doh = aj.dnsUri();
        if (doh.isEmpty()) {
            // An empty URI only sets mode 0; any URI set earlier is left in the settings.
            s.setTrustedRecursiveResolverMode(0);
        } else {
            s.setTrustedRecursiveResolverUri(doh);
            // 3: només DoH, 2: DoH primer
            s.setTrustedRecursiveResolverMode(aj.b("dnsMax")
                    ? 3
                    : 2);
        }

        int tema = aj.i("tema");
        // tema 1 maps to 1, tema 2 to 0, and any other value to -1.
        s.setPreferredColorScheme(tema == 1
                ? 1
                : tema == 2 ? 0
                : -1);
        // "text" is a percentage: 100 gives 1.0 and 150 gives 1.5.
        s.setFontSizeFactor(aj.i("text") / 100f);
        s.setLocales(new String[] { idioma(ctx) });
        s.setLoginAutofillEnabled(false);
        s.setRemoteDebuggingEnabled(false);
        s.setTranslationsOfferPopup(false);
        boolean webrtc = aj.b("webrtc");
        // The same prefs are written to the startup YAML. Setting them here makes a change apply
        // without restarting, since the YAML is only written when the runtime is created.
        pref("media.peerconnection.ice.default_address_only", webrtc);
        pref("media.peerconnection.ice.no_host", webrtc);
        pref("network.IDN_show_punycode", true);            // truc antiphishing
        pref("beacon.enabled", false);
        pref("browser.send_pings", false);
        pref("network.prefetch-next", false);
        pref("network.dns.disablePrefetch", true);
        pref("network.predictor.enabled", false);
    }

    /** Canvia una preferència de Gecko en calent; els errors s'ignoren. */
    private static void pref(String clau, boolean valor) {
        try {
            GeckoPreferenceController.setGeckoPref(clau, valor, 0);
        } catch (Throwable ignora) {
        }
    }

    /**
     * YAML bàsic d'enduriment aplicat en arrencar. Només conté prefs de Gecko.
     */
    private static File escriuConfig(Context ctx, Ajustos aj) {
        // Booleans concatenate as "true" or "false", which is valid YAML. The file is rewritten
        // only when the runtime is first created, so setting changes reach it on the next start.
        boolean webrtc = aj.b("webrtc");
        String yaml =
                "prefs:\n"
                + "  media.peerconnection.ice.default_address_only: " + webrtc + "\n"
                + "  media.peerconnection.ice.no_host: " + webrtc + "\n"
                + "  media.peerconnection.ice.proxy_only_if_behind_proxy: true\n"
                // mostra els dominis internacionals amb punycode (tàctica antiphishing)
                + "  network.IDN_show_punycode: true\n"
                // sense senyals cap al servidor ni connexions anticipades
                + "  beacon.enabled: false\n"
                + "  browser.send_pings: false\n"
                + "  network.prefetch-next: false\n"
                + "  network.dns.disablePrefetch: true\n"
                + "  network.dns.disablePrefetchFromHTTPS: true\n"
                + "  network.predictor.enabled: false\n"
                + "  network.http.speculative-parallel-limit: 0\n"
                // cap a altres dominis el referrer es retalla a l'origen
                + "  network.http.referer.XOriginTrimmingPolicy: 2\n"
                // protocol segur
                + "  security.ssl.require_safe_negotiation: true\n"
                + "  security.tls.version.min: 3\n"
                + "  security.mixed_content.block_display_content: true\n"
                + "  dom.security.https_only_mode_send_http_background_request: false\n"
                + "  datareporting.healthreport.uploadEnabled: false\n"
                + "  toolkit.telemetry.enabled: false\n"
                + "  toolkit.telemetry.unified: false\n"
                + "  app.normandy.enabled: false\n"
                + "  app.shield.optoutstudies.enabled: false\n"
                + "  browser.ping-centre.telemetry: false\n"
                + "  geo.provider.network.logging.enabled: false\n";
        File f = new File(ctx.getFilesDir(), "gecko-config.yaml");
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(yaml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignora) {
            // sense el fitxer, Gecko arrenca amb els valors per defecte
        }
        // The path is returned even if the write failed.
        return f;
    }

    /** Esborra totes les dades de Gecko i després crida {@code acabat}. */
    public static void esborraDades(Context ctx, Runnable acabat) {
        // Creates the runtime if needed. acabat runs whether clearing succeeds or fails, and may
        // be null.
        runtime(ctx).getStorageController().clearData(512L)
                .accept(v -> {
                    if (acabat != null) acabat.run();
                }, e -> {
                    if (acabat != null) acabat.run();
                });
    }

    /**
     * System languages are matched against this list; any other falls back to "en".
     */
    static final String[] IDIOMES = { "ca", "es", "fr", "en" };

    /** Codi d'idioma de l'app: el manual, el de sistema si és suportat, o l'anglès. */
    public static String idioma(Context ctx) {
        // A non-empty manual choice is returned as is, without checking it against IDIOMES.
        String manual = new Ajustos(ctx).s("idioma");
        if (!manual.isEmpty()) return manual;
        // Resources.getSystem reads the device locale, unaffected by the locale forced in
        // ambIdioma.
        String sistema = Resources.getSystem().getConfiguration()
                .getLocales().get(0).getLanguage();
        for (String s : IDIOMES) if (s.equals(sistema)) return s;
        return "en";
    }

    /** Context amb la configuració regional forçada a l'idioma de l'app. */
    public static Context ambIdioma(Context ctx) {
        Locale loc = new Locale(idioma(ctx));
        // Changes the default locale for the whole process, not just the returned context.
        Locale.setDefault(loc);
        Configuration c = new Configuration(ctx.getResources().getConfiguration());
        c.setLocale(loc);
        return ctx.createConfigurationContext(c);
    }
}
