/*
 * Builds the settings screen entirely in code: onCreate makes a root column with a back-button
 * header and a scrolling list, and pinta fills that list with section headings and rows. Rows come
 * from three builders (fila for plain rows, interruptor for boolean switches, tria for
 * single-choice dialogs), which read current values from the shared Ajustos instance and write
 * changes back to it. Each change is followed by Motor.aplica. Choice changes call pinta again,
 * which empties and rebuilds the whole list so subtitles show the new values. The FLAG_SECURE
 * window flag follows the captures option at creation and whenever its switch flips.
 */
package cat.xoriguer.xoriweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/** Pantalla d'ajustos: crea la interfície en codi a partir d'[Ajustos] i [Motor]. */
public class AjustosActivity extends Activity {

    /**
     * Created in onCreate before any row is built; every builder reads and writes options through
     * this single instance.
     */
    private Ajustos ajustos;
    /**
     * Column inside the scroll view that pinta empties and refills; the uBlock row is later found
     * by its child index here, so the order rows are added in matters.
     */
    private LinearLayout llista;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced by the one Motor.ambIdioma returns, so every later resource
        // lookup on this activity goes through it.
        super.attachBaseContext(Motor.ambIdioma(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ajustos = new Ajustos(this);
        // Set before the content is shown so the first frame is already covered; the captures
        // switch adds or clears the same flag later.
        if (ajustos.b("captures")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Content draws under the system bars, and the insets listener below pads it back; passing
        // false means the status bar does not use the dark-icons-on-light appearance.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);

        LinearLayout arrel = new LinearLayout(this);
        arrel.setOrientation(LinearLayout.VERTICAL);
        arrel.setBackgroundResource(R.drawable.fons_degradat);
        // Pads the root by the combined system-bar and display-cutout insets and returns CONSUMED
        // so children do not apply them a second time.
        ViewCompat.setOnApplyWindowInsetsListener(arrel, (v, windowInsets) -> {
            Insets barres = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(barres.left, barres.top, barres.right, barres.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout capsalera = new LinearLayout(this);
        capsalera.setGravity(Gravity.CENTER_VERTICAL);
        capsalera.setPadding(dpToPixels(4), dpToPixels(4), dpToPixels(16), dpToPixels(4));
        ImageButton torna = new ImageButton(this);
        torna.setImageResource(R.drawable.ic_enrere);
        torna.setBackgroundResource(R.drawable.toc_rodo);
        torna.setContentDescription(getString(R.string.enrere));
        torna.setPadding(dpToPixels(13), dpToPixels(13), dpToPixels(13), dpToPixels(13));
        torna.setOnClickListener(v -> finish());
        // The back button is a 50 dp square whose click simply finishes this activity.
        capsalera.addView(torna, new LinearLayout.LayoutParams(dpToPixels(50), dpToPixels(50)));
        TextView titol = new TextView(this);
        titol.setText(R.string.ajustos);
        titol.setTextColor(getColor(R.color.crema));
        titol.setTextSize(20);
        titol.setTypeface(Typeface.DEFAULT_BOLD);
        titol.setPadding(dpToPixels(8), 0, 0, 0);
        capsalera.addView(titol);
        arrel.addView(capsalera);

        ScrollView desplacament = new ScrollView(this);
        llista = new LinearLayout(this);
        llista.setOrientation(LinearLayout.VERTICAL);
        llista.setPadding(dpToPixels(12), 0, dpToPixels(12), dpToPixels(24));
        desplacament.addView(llista);
        // The height of 0 together with a weight of 1 gives the scroll view whatever the header
        // leaves.
        arrel.addView(desplacament, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)); // pesa: omple l'espai restant

        setContentView(arrel);
        // Must come after llista exists, because pinta writes straight into it.
        pinta();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ubo.preparaDialeg(this);
    }

    /**
     * Converts dp with the current display metrics and truncates toward zero; for example 16 dp at
     * density 2.75 gives 44 px.
     */
    private int dpToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    // --- construcció de la pantalla ---
    private void pinta() {
        // Clearing first is what lets every change call pinta again without duplicating rows.
        llista.removeAllViews();

        seccio(R.string.s_cerca);
        {
            // Only the first column of each CERCADORS entry is used as a label; the option stores
            // the chosen index.
            String [] noms = new String[Ajustos.CERCADORS.length];
            for (int i = 0; i < noms.length; i++) noms[i] = Ajustos.CERCADORS[i][0];
            tria(R.string.a_cercador, 0, "cercador", noms, null);
        }

        seccio(R.string.s_privacitat);
        interruptor(R.string.a_privat, R.string.a_privat_t, "privat");
        interruptor(R.string.a_estricte, R.string.a_estricte_t, "estricte");
        interruptor(R.string.a_anuncis, R.string.a_anuncis_t, "anuncis");
        // The uBlock row starts with a placeholder subtitle and its index is captured immediately,
        // as the last child, so the callback below can find that row again.
        fila(getString(R.string.a_ubo), getString(R.string.a_ubo_comprovant), null);
        int iuBlock = llista.getChildCount()  - 1;
        Ubo.comprova(this, ext -> {
            // If the child at the saved index is not a LinearLayout the callback does nothing;
            // child 1 of a row is the subtitle that fila adds after the title.
            if (!(llista.getChildAt(iuBlock) instanceof LinearLayout filaUbo)) return;
            TextView estat = (TextView) filaUbo.getChildAt(1);
            // A null result makes the row offer Ubo.instal_la. Otherwise the subtitle shows
            // metaData.version, or an empty string if metaData or version is null, and a tap asks
            // for confirmation before Ubo.desinstal_la. Both calls receive pinta to rebuild the
            // list afterwards.
            if (ext == null) {
                estat.setText(R.string.a_ubo_t);
                filaUbo.setOnClickListener(v -> Ubo.instal_la(this, this::pinta));
            } else {
                estat.setText(getString(R.string.a_ubo_actiu,
                        ext.metaData != null && ext.metaData.version != null ? ext.metaData.version : ""));
                filaUbo.setOnClickListener(v -> new AlertDialog.Builder(this, R.style.Dialeg)
                        .setTitle("uBlock Origin")
                        .setMessage(R.string.a_ubo_treu)
                        .setPositiveButton(R.string.desinstal_la, (d, w) ->
                                Ubo.desinstal_la(this, ext, this::pinta))
                        .setNegativeButton(R.string.cancel_la, null)
                        .show());
            }
        });
        interruptor(R.string.a_empremta, R.string.a_empremta_t, "empremta");
        interruptor(R.string.a_galetes3, R.string.a_galetes3_t, "galetes3");
        interruptor(R.string.a_params, R.string.a_params_t, "params");
        interruptor(R.string.a_gpc, R.string.a_gpc_t, "gpc");
        interruptor(R.string.a_webrtc, R.string.a_webrtc_t, "webrtc");
        interruptor(R.string.a_esborra_sortir, R.string.a_esborra_sortir_t, "esborraSortir");

        seccio(R.string.s_seguretat);
        interruptor(R.string.a_https, R.string.a_https_t, "https");
        {
            String [] noms = new String[Ajustos.DNS_LLISTA.length];
            for (int i = 0; i < noms.length; i++) {
                // A null first column in DNS_LLISTA is labelled with the R.string.desactivat text
                // instead.
                noms[i] = Ajustos.DNS_LLISTA[i][0] == null ? getString(R.string.desactivat) : Ajustos.DNS_LLISTA[i][0];
            }
            tria(R.string.a_dns, R.string.a_dns_t, "dns", noms, null);
        }
        interruptor(R.string.a_dns_max, R.string.a_dns_max_t, "dnsMax");
        interruptor(R.string.a_perilloses, R.string.a_perilloses_t, "perilloses");
        interruptor(R.string.a_bloqueig, R.string.a_bloqueig_t, "bloqueig");
        interruptor(R.string.a_captures, R.string.a_captures_t, "captures");
        interruptor(R.string.a_autoplay, R.string.a_autoplay_t, "autoplay");
        interruptor(R.string.a_js, R.string.a_js_t, "js");

        seccio(R.string.s_aparenca);
        {   // idioma (canviar-lo demana reiniciar)
            // Position 0 means the system setting and positions 1 onward map to Motor.IDIOMES
            // shifted by one, so these labels must stay in that array's order.
            String [] opcions = {getString(R.string.sistema), "Català", "Español", "Français",
                    "English"};
            String desat = ajustos.s("idioma");
            int actual = 0; // 0 = segueix el sistema
            // A saved value matching no entry leaves actual at 0; if desat equals IDIOMES[2],
            // actual becomes 3 and the row shows the fourth label.
            for (int k = 0; k < Motor.IDIOMES.length; k++) {
                if (Motor.IDIOMES[k].equals(desat)) actual = k + 1;
            }
            // Copied into an effectively final local so the click lambda can capture it.
            int triat = actual;
            fila(getString(R.string.a_idioma), opcions[actual], v -> new AlertDialog.Builder(this, R.style.Dialeg)
                    .setTitle(R.string.a_idioma)
                    .setSingleChoiceItems(opcions, triat, (d, i) -> {
                        d.dismiss();
                        // Index 0 stores an empty string; choosing the value already saved just
                        // closes the dialog.
                        String nou = i == 0 ? "" : Motor.IDIOMES[i - 1];
                        if (nou.equals(desat)) return;
                        ajustos.put("idioma", nou);
                        Motor.aplica(this);
                        // The list is rebuilt before the restart prompt, so the row already shows
                        // the new language if the user chooses to restart later.
                        pinta();
                        new AlertDialog.Builder(this, R.style.Dialeg)
                                .setMessage(R.string.reinicia_idioma)
                                .setPositiveButton(R.string.reinicia, (d2, j) -> reinicia())
                                .setNegativeButton(R.string.mes_tard, null)
                                .show();
                    })
                    .show());
        }
        interruptor(R.string.a_barra_baix, R.string.a_barra_baix_t, "barraBaix");
        tria(R.string.a_tema, R.string.a_tema_t, "tema", new String[]{
                getString(R.string.sistema), getString(R.string.fosc), getString(R.string.clar)}, null);
        {   // mida del text (percentatge; per defecte el 100 %)
            // noms and valors are parallel arrays; a stored percentage not in valors keeps index 2
            // (100 %), while a stored 125 gives index 4.
            String [] noms = {"80 %", "90 %", "100 %", "110 %", "125 %", "150 %"};
            int [] valors = {80, 90, 100, 110, 125, 150};
            int actual = 2;
            for (int k = 0; k < valors.length; k++) {
                if (valors[k] == ajustos.i("text")) actual = k;
            }
            int triat = actual;
            fila(getString(R.string.a_text), noms[actual], v -> new AlertDialog.Builder(this, R.style.Dialeg)
                    .setTitle(R.string.a_text)
                    .setSingleChoiceItems(noms, triat, (d, i) -> {
                        d.dismiss();
                        // Stores the percentage itself, unlike tria, which stores an index.
                        ajustos.put("text", valors[i]);
                        Motor.aplica(this);
                        pinta();
                    })
                    .show());
        }
        interruptor(R.string.a_escriptori, R.string.a_escriptori_t, "escriptori");

        seccio(R.string.s_dades);
        // The completion callback shows its toast through runOnUiThread, so it works whatever
        // thread esborraDades calls it on.
        fila(getString(R.string.a_esborra_ara), getString(R.string.a_esborra_ara_t),
                v -> new AlertDialog.Builder(this, R.style.Dialeg)
                        .setMessage(R.string.a_esborra_pregunta)
                        .setPositiveButton(R.string.esborra, (d, i) ->
                                Motor.esborraDades(this,
                                        () -> runOnUiThread(() -> Toast.makeText(this,
                                                R.string.tot_esborrat, Toast.LENGTH_SHORT).show())))
                        .setNegativeButton(R.string.cancel_la, null)
                        .show());
        fila(getString(R.string.a_navegador_defecte), getString(R.string.a_navegador_defecte_t),
                v -> {
                    // If no activity handles this settings action, starting it throws and a toast
                    // is shown instead.
                    try {
                        startActivity(new Intent(android.provider
                                .Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.no_disponible,
                                Toast.LENGTH_SHORT).show();
                    }
                });
        // Read once here and reused by both the update row and the about row.
        String versio = Actualitza.versioInstallada(this);
        fila(getString(R.string.a_actualitza), getString(R.string.a_actualitza_t,
                versio), v -> Actualitza.comprova(this, true));
        interruptor(R.string.a_actualitza_auto, R.string.a_actualitza_auto_t,
                "actualitza");
        fila(getString(R.string.a_quant), getString(R.string.a_quant_t, versio, "160.0"), null);
    }

    /**
     * Starts MainActivity as a fresh task and then ends the process, so nothing from the current
     * process carries over into the restarted app.
     */
    private void reinicia() {
        startActivity(Intent.makeRestartActivityTask(new ComponentName(this,
                MainActivity.class)));
        Runtime.getRuntime().exit(0);
    }

    /**
     * Adds an uppercase orange section heading with extra top padding to separate it from the
     * previous group.
     */
    private void seccio(int text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(getColor(R.color.taronja));
        t.setTextSize(13);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setAllCaps(true);
        t.setLetterSpacing(0.06f);
        t.setPadding(dpToPixels(8), dpToPixels(22), dpToPixels(8),
                dpToPixels(6));
        llista.addView(t);
    }

    /**
     * Returns a full-width card with a 6 dp top margin but does not attach it; callers fill it and
     * add it to llista.
     */
    private LinearLayout caixa() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.targeta);
        c.setPadding(dpToPixels(16), dpToPixels(12), dpToPixels(16), dpToPixels(12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dpToPixels(6);
        c.setLayoutParams(p);
        return c;
    }

    private TextView subtext(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(getColor(R.color.text_suau));
        t.setTextSize(13);
        t.setPadding(0, dpToPixels(3), 0, 0);
        return t;
    }

    /** Fila genèrica: títol + subtítol, amb acció opcional en clicar-la. */
    private void fila(String títol, String sub, View.OnClickListener acció) {
        LinearLayout c = caixa();
        TextView t = new TextView(this);
        t.setText(títol);
        t.setTextColor(getColor(R.color.crema));
        t.setTextSize(16);
        c.addView(t);
        // A null subtitle becomes empty text, so each row always has its subtitle at child index
        // 1, which the uBlock callback relies on.
        c.addView(subtext(sub == null ? "" : sub));
        // Rows without an action are left with no click listener.
        if (acció != null) c.setOnClickListener(acció);
        llista.addView(c);
    }

    /** Fila amb interruptor associada a una opció booleana (es desa sola en canviar). */
    private void interruptor(int títol, int detall, String clau) {
        LinearLayout caixa = caixa();
        Switch sw = new Switch(this);
        sw.setText(títol);
        sw.setTextColor(getColor(R.color.crema));
        sw.setTextSize(16);
        // The initial state is set before the listener is attached, so showing the row does not
        // save anything.
        sw.setChecked(ajustos.b(clau));
        sw.setOnCheckedChangeListener((b, marcat) -> {
            // Turning on bloqueig requires a secure device lock. Without one, or without a
            // KeyguardManager, the switch is set back and nothing is saved here; that
            // setChecked(false) fires this listener again with marcat false, which then stores
            // false.
            if (clau.equals("bloqueig") && marcat) {
                KeyguardManager gestor = getSystemService(KeyguardManager.class);
                if (gestor == null || !gestor.isDeviceSecure()) {
                    Toast.makeText(this, R.string.cal_bloqueig_mobil, Toast.LENGTH_LONG).show();
                    b.setChecked(false);
                    return;
                }
            }
            // Saved and applied before the key-specific extras below, so they see the new value.
            ajustos.put(clau, marcat);
            Motor.aplica(this);
            if (clau.equals("captures")) {
                if (marcat) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            if (clau.equals("privat") || clau.equals("js") || clau.equals("escriptori")) {
                Toast.makeText(this, R.string.pestanyes_noves, Toast.LENGTH_SHORT).show();
            }
            if (clau.equals("webrtc")) {
                Toast.makeText(this, R.string.en_reiniciar, Toast.LENGTH_SHORT).show();
            }
        });
        caixa.addView(sw);
        caixa.addView(subtext(getString(detall)));
        // A tap anywhere on the card toggles the switch and runs the same listener.
        caixa.setOnClickListener(v -> sw.toggle());
        llista.addView(caixa);
    }

    /** Fila d'elecció d'una de les opcions (diàleg en clicar-la). */
    private void tria(int títol, int detall, String clau, String[] opcions, Runnable despres) {
        // The stored index is clamped into range for display: with three options, a stored 7 shows
        // option 2 and a negative value shows option 0.
        int actual = ajustos.i(clau);
        int triat = Math.max(0, Math.min(opcions.length - 1, actual));
        // A detail of 0 means the subtitle is just the current option, with no explanation line.
        String sub = opcions[triat] + (detall != 0 ? "\n" + getString(detall) : "");
        fila(getString(títol), sub, v -> new AlertDialog.Builder(this, R.style.Dialeg)
                        .setTitle(títol)
                        .setSingleChoiceItems(opcions, triat, (d, i) -> {
                            d.dismiss();
                            // Stores the chosen index, runs despres if one was given, then
                            // rebuilds the list.
                            ajustos.put(clau, i);
                            Motor.aplica(this);
                            if (despres != null) despres.run();
                            pinta();
                        })
                        .show());
    }
}
