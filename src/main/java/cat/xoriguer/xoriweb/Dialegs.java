/*
 * Shows each web page prompt from GeckoView as a native Android dialog: alerts, confirmations,
 * text, login, select lists, colour, date and time, popups, leaving a page, resubmitting a form
 * and sharing. Each handler creates a pending GeckoResult, builds its dialog through builder() and
 * returns the result at once. Button callbacks later complete it through completa, and the dismiss
 * listener answers with prompt.dismiss() when the dialog closes with no answer. File choosing is
 * handed to the activity together with the result, and sharing is answered before the method
 * returns.
 */
package cat.xoriguer.xoriweb;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

/**
 * Prompts de Gecko renderitzats amb diàlegs nadius.
 */
class Dialegs implements GeckoSession.PromptDelegate {
    /**
     * The owning activity, used as the dialog context, for colours, strings and sizes, and for the
     * page host and file picking.
     */
    private final MainActivity act;

    Dialegs(MainActivity act) { this.act = act; }

    /**
     * Completes the pending result and swallows any exception from complete(), so a second attempt
     * from the dismiss listener or another button cannot throw inside a UI callback.
     */
    private static void completa(GeckoResult<PromptResponse> res, PromptResponse r) {
        try { res.complete(r); } catch (Exception ignora) {}
    }

    /**
     * Common base for every dialog handler below. The title is the page host from the activity, or
     * a generic string when the host is empty. Handlers add buttons and content to the returned
     * builder and call show() themselves.
     */
    private AlertDialog.Builder builder(GeckoSession session, BasePrompt prompt,
                                        GeckoResult<PromptResponse> res) {
        String host = act.hostDe(session);
        return new AlertDialog.Builder(act, R.style.Dialeg)
                .setTitle(host.isEmpty() ? act.getString(R.string.aquesta_web) : host)
                .setOnDismissListener(d -> {
                    // Covers the back button, a tap outside or a dismissal with no button press:
                    // the page gets the dismiss response unless a button already answered the
                    // prompt.
                    if (!prompt.isComplete()) completa(res, prompt.dismiss());
                });
    }

    /**
     * Builds an input field in the app palette with the given input type; a null text leaves it
     * empty, so only the hint shows.
     */
    private EditText edit(String text, int tipus) {
        EditText e = new EditText(act);
        e.setInputType(tipus);
        e.setTextColor(act.getColor(R.color.crema));
        e.setHintTextColor(act.getColor(R.color.text_suau));
        if (text != null) e.setText(text);
        return e;
    }

    /**
     * Stacks the views vertically with 20 dp side padding and half of that on top. At density 2.0
     * that is 40 px on the sides and 20 px on top, with no bottom padding.
     */
    private View layout(View... vistes) {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * act.getResources().getDisplayMetrics().density);
        l.setPadding(pad, pad / 2, pad, 0);
        for (View v : vistes) l.addView(v);
        return l;
    }

    @Override
    public GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session,
                                                     AlertPrompt prompt) {
        GeckoResult<PromptResponse> res = new GeckoResult<>();
        builder(session, prompt, res)
                .setMessage(prompt.message)
                .setPositiveButton(R.string.d_acord,
                        (d, w) -> completa(res, prompt.dismiss()))
                .show();
        // The result is still pending here and is completed later from a dialog callback.
        return res;
    }

    @Override
    public GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session,
                                                      ButtonPrompt prompt) {
        GeckoResult<PromptResponse> res = new GeckoResult<>();
        builder(session, prompt, res)
                .setMessage(prompt.message)
                .setPositiveButton(R.string.d_acord,
                        (d, w) -> completa(res, prompt.confirm(ButtonPrompt.Type.POSITIVE)))
                .setNegativeButton(R.string.cancel_la,
                        (d, w) -> completa(res, prompt.confirm(ButtonPrompt.Type.NEGATIVE)))
                .show();
        return res;
    }

    @Override
    public GeckoResult<PromptResponse> onTextPrompt(GeckoSession session,
                                                    TextPrompt prompt) {
        GeckoResult<PromptResponse> res = new GeckoResult<>();
        // The field starts with the page's default value, so pressing OK without typing sends that
        // value back.
        EditText camp = edit(prompt.defaultValue, InputType.TYPE_CLASS_TEXT);
        builder(session, prompt, res)
                .setMessage(prompt.message)
                .setView(layout(camp))
                .setPositiveButton(R.string.d_acord,
                        (d, w) -> completa(res, prompt.confirm(camp.getText().toString())))
                .setNegativeButton(R.string.cancel_la,
                        (d, w) -> completa(res, prompt.dismiss()))
                .show();
        return res;
    }

    @Override
    public GeckoResult<PromptResponse> onAuthPrompt(GeckoSession session,
                                                    AuthPrompt prompt) {
        GeckoResult<PromptResponse> res = new GeckoResult<>();
        // bit 8: només cal la contrasenya
        boolean nomesContrasenya = (prompt.authOptions.flags & 8) != 0;
        EditText usuari = edit(prompt.authOptions.username, InputType.TYPE_CLASS_TEXT);
        usuari.setHint(R.string.usuari);
        // The password field never takes an initial value, even when a username is prefilled.
        EditText pass = edit(null, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.setHint(R.string.contrasenya);
        // When only the password is needed, the username field is built but left out of the
        // layout.
        View contingut = nomesContrasenya ? layout(pass) : layout(usuari, pass);
        builder(session, prompt, res)
                .setMessage(prompt.message)
                .setView(contingut)
                .setPositiveButton(R.string.entra, (d, w) -> completa(res, nomesContrasenya
                        ? prompt.confirm(pass.getText().toString())
                        : prompt.confirm(usuari.getText().toString(),
                                         pass.getText().toString())))
                .setNegativeButton(R.string.cancel_la,
                        (d, w) -> completa(res, prompt.dismiss()))
                .show();
        return res;
    }

    /**
     * Flattens the nested choice tree into two parallel lists with matching indexes: the
     * selectable leaves and their labels. Separators are skipped. A group adds no entry of its
     * own; its children are added with three more spaces of indent, so an item one group deep is
     * labelled with three leading spaces.
     */
    private static void aplana(ChoicePrompt.Choice[] arbre, List<ChoicePrompt.Choice> planes,
                               List<String> noms, String sagnat) {
        if (arbre == null) return;
        for (ChoicePrompt.Choice c : arbre) {
            if (c.separator) continue;
            if (c.items != null) {
                aplana(c.items, planes, noms, sagnat + "   ");
            } else {
                planes.add(c);
                noms.add(sagnat + c.label);
            }
        }
    }

    @Override
    public GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session,
                                                      ChoicePrompt prompt) {
        GeckoResult<PromptResponse> res = new GeckoResult<>();
        List<ChoicePrompt.Choice> planes = new ArrayList<>();
        List<String> noms = new ArrayList<>();
        aplana(prompt.choices, planes, noms, "");
        String[] etiquetes = noms.toArray(new String[0]);
        AlertDialog.Builder b = builder(session, prompt, res);
        // A non-empty prompt message replaces the host title set by builder().
        if (prompt.message != null && !prompt.message.isEmpty()) b.setTitle(prompt.message);
        if (prompt.type == ChoicePrompt.Type.MULTIPLE) {
            // Holds the checked state for each flattened entry, at the same index as in planes and
            // etiquetes. It starts from each choice's selected flag and the list listener updates
            // it in place.
            boolean[] triats = new boolean[planes.size()];
            for (int i = 0; i < triats.length; i++) triats[i] = planes.get(i).selected;
            b.setMultiChoiceItems(etiquetes, triats, (d, i, val) -> triats[i] = val)
                    .setPositiveButton(R.string.d_acord, (d, w) -> {
                        List<ChoicePrompt.Choice> sel = new ArrayList<>();
                        // Only entries still checked when OK is pressed are sent back; an empty
                        // array is possible when none are checked.
                        for (int i = 0; i < triats.length; i++) if (triats[i]) sel.add(planes.get(i));
                        completa(res, prompt.confirm(sel.toArray(new ChoicePrompt.Choice[0])));
                    })
                    .setNegativeButton(R.string.cancel_la,
                            (d, w) -> completa(res, prompt.dismiss()));
        } else {
            // -1 shows the list with no item marked. If several choices are flagged as selected,
            // the last one wins.
            int seleccionat = -1;
            for (int i = 0; i < planes.size(); i++) if (planes.get(i).selected) seleccionat = i;
            b.setSingleChoiceItems(etiquetes, seleccionat, (d, i) -> {
                // Tapping a disabled entry does nothing and the dialog stays open.
                if (planes.get(i).disabled) return;
                completa(res, prompt.confirm(planes.get(i)));
                // The prompt is answered before the dialog is dismissed, so the dismiss listener
                // from builder() finds it complete and does not answer again.
                d.dismiss();
            });
        }
        b.show();
        return res;
    }

    @Override
    public GeckoResult<PromptResponse> onColorPrompt(GeckoSession session,
                                                     ColorPrompt prompt) {
        GeckoResult<PromptResponse> res = new GeckoResult<>();
        EditText camp = edit(prompt.defaultValue, InputType.TYPE_CLASS_TEXT);
        camp.setHint("#RRGGBB");
        View mostra = new View(act);
        mostra.setMinimumHeight((int) (36 * act.getResources().getDisplayMetrics().density));
        // parseColor throws for a null or unreadable default, and the swatch then stays without a
        // background.
        try { mostra.setBackgroundColor(Color.parseColor(prompt.defaultValue)); }
        catch (Exception ignora) {}
        camp.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Refreshes the swatch on each edit. Text that does not parse, such as a
                // half-typed value, leaves the last valid colour showing.
                try { mostra.setBackgroundColor(Color.parseColor(s.toString().trim())); }
                catch (Exception ignora) {}
            }
        });
        builder(session, prompt, res)
                .setView(layout(mostra, camp))
                .setPositiveButton(R.string.d_acord, (d, w) -> {
                    String valor = camp.getText().toString().trim().toLowerCase(Locale.ROOT);
                    // Only six-digit hex in lowercase is sent. Any other input, such as a
                    // three-digit value or a colour name that the preview accepted, dismisses the
                    // prompt instead.
                    completa(res, valor.matches("#[0-9a-f]{6}")
                                    ? prompt.confirm(valor) : prompt.dismiss());
                })
                .setNegativeButton(R.string.cancel_la,
                        (d, w) -> completa(res, prompt.dismiss()))
                .show();
        return res;
    }

    /** Parseja {@code yyyy-MM-dd}, {@code HH:mm} o tots dos separats per {@code T}. */
    private static int[] parse(String s) {
        // Returns year, month and day as written (1-based), then hour and minute. Fields that are
        // absent stay 0, and null means empty or unparseable input.
        if (s == null || s.isEmpty()) return null;
        int[] v = new int[5];
        try {
            String data = null, hora = null;
            // A value with T is split into a date part and a time part. A value without T is
            // treated as a time if it contains a colon, and as a date otherwise.
            if (s.contains("T")) {
                data = s.substring(0, s.indexOf('T'));
                hora = s.substring(s.indexOf('T') + 1);
            } else if (s.contains(":")) {
                hora = s;
            } else {
                data = s;
            }
            // A date part containing W is left unparsed, so the year stays 0. For a date with only
            // year and month, the day defaults to 1.
            if (data != null && !data.contains("W")) {
                String[] p = data.split("-");
                v[0] = Integer.parseInt(p[0]);
                v[1] = p.length > 1 ? Integer.parseInt(p[1]) : 1;
                v[2] = p.length > 2 ? Integer.parseInt(p[2]) : 1;
            }
            if (hora != null) {
                String[] h = hora.split(":");
                v[3] = Integer.parseInt(h[0]);
                // The minutes keep only their first two characters. With "07:45" the result is
                // {0,0,0,7,45}; a one-digit minutes part throws and the whole parse returns null.
                v[4] = Integer.parseInt(h[1].substring(0, 2));
            }
            return v;
        } catch (Exception ignora) { return null; }
    }

    @Override
    public GeckoResult<PromptResponse> onDateTimePrompt(GeckoSession session,
                                                        DateTimePrompt prompt) {
        GeckoResult<PromptResponse> res = new GeckoResult<>();
        Calendar cal = Calendar.getInstance();
        int[] ini = parse(prompt.defaultValue);
        if (ini != null) {
            // The date is applied only when a year was parsed. The 1-based month becomes
            // Calendar's 0-based index, and the day is at least 1. A time-only default keeps
            // today's date.
            if (ini[0] > 0) cal.set(ini[0], Math.max(0, ini[1] - 1), Math.max(1, ini[2]));
            // Hour and minute are always set from the parse, so a date-only default starts the
            // clock at 00:00.
            cal.set(Calendar.HOUR_OF_DAY, ini[3]);
            cal.set(Calendar.MINUTE, ini[4]);
        }
        if (prompt.type == DateTimePrompt.Type.TIME) {
            TimePickerDialog td = new TimePickerDialog(act, R.style.Dialeg,
                    (tp, h, m) -> completa(res, prompt.confirm(
                            String.format(Locale.ROOT, "%02d:%02d", h, m))),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), true);
            td.setOnDismissListener(d -> {
                if (!prompt.isComplete()) completa(res, prompt.dismiss());
            });
            td.show();
            return res;
        }
        DatePickerDialog dp = new DatePickerDialog(act, R.style.Dialeg,
                (dp2, any, mes, dia) -> {
            // The picked date goes into its own calendar, which only the week branch reads.
            Calendar c = Calendar.getInstance();
            c.set(any, mes, dia);
            if (prompt.type == DateTimePrompt.Type.MONTH) {
                completa(res, prompt.confirm(
                        String.format(Locale.ROOT, "%04d-%02d", any, mes + 1)));
            } else if (prompt.type == DateTimePrompt.Type.WEEK) {
                // ISO week rules: weeks start on Monday, and week 1 is the first week with at
                // least four days in the year. getWeekYear gives the week-based year, which can
                // differ from the calendar year near the turn of the year.
                c.setMinimalDaysInFirstWeek(4);
                c.setFirstDayOfWeek(Calendar.MONDAY);
                completa(res, prompt.confirm(String.format(Locale.ROOT, "%04d-W%02d",
                        c.getWeekYear(), c.get(Calendar.WEEK_OF_YEAR))));
            } else if (prompt.type == DateTimePrompt.Type.DATETIME_LOCAL) {
                // For date and time, the date picker only collects the date. The time picker then
                // builds the full string, starting from the time in the default value.
                TimePickerDialog td = new TimePickerDialog(act, R.style.Dialeg,
                        (tp, h, m) -> completa(res, prompt.confirm(String.format(Locale.ROOT,
                                "%04d-%02d-%02dT%02d:%02d", any, mes + 1, dia, h, m))),
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE), true);
                td.setOnDismissListener(d -> {
                    if (!prompt.isComplete()) completa(res, prompt.dismiss());
                });
                td.show();
            } else {
                completa(res, prompt.confirm(
                        String.format(Locale.ROOT, "%04d-%02d-%02d", any, mes + 1, dia)));
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        // The neutral button answers with an empty string, which clears the input on the page.
        dp.setButton(DialogInterface.BUTTON_NEUTRAL,
                act.getString(R.string.esborra),
                (d, w) -> completa(res, prompt.confirm("")));
        dp.setOnDismissListener(d -> {
            // Picking a date for a date-and-time input dismisses this picker while the time picker
            // is still open, so the prompt must not be answered here. The time picker's own
            // listener handles it.
            if (prompt.type == DateTimePrompt.Type.DATETIME_LOCAL) return;
            if (!prompt.isComplete()) completa(res, prompt.dismiss());
        });
        // Cancelling reaches this listener for every type, including date and time, where the
        // dismiss listener above returns early.
        dp.setOnCancelListener(d -> {
            if (!prompt.isComplete()) completa(res, prompt.dismiss());
        });
        dp.show();
        return res;
    }

    @Override
    public GeckoResult<PromptResponse> onFilePrompt(GeckoSession session,
                                                    FilePrompt prompt) {
        GeckoResult<PromptResponse> res = new GeckoResult<>();
        // The activity takes the pending result and must complete it once the file choice ends.
        act.triaFitxers(prompt, res);
        return res;
    }

    @Override
    public GeckoResult<PromptResponse> onPopupPrompt(GeckoSession session,
                                                     PopupPrompt prompt) {
        GeckoResult<PromptResponse> res = new GeckoResult<>();
        // When the popup has a target address, it is shown after a blank line under the message.
        String msg = act.getString(R.string.emergent)
                + (prompt.targetUri == null ? "" : "\n\n" + prompt.targetUri);
        builder(session, prompt, res)
                .setMessage(msg)
                .setPositiveButton(R.string.permet, (d, w) -> completa(res,
                        prompt.confirm(AllowOrDeny.ALLOW)))
                .setNegativeButton(R.string.bloqueja, (d, w) -> completa(res,
                        prompt.confirm(AllowOrDeny.DENY)))
                .show();
        return res;
    }

    @Override
    public GeckoResult<PromptResponse> onBeforeUnloadPrompt(GeckoSession session,
                                                            BeforeUnloadPrompt prompt) {
        GeckoResult<PromptResponse> res = new GeckoResult<>();
        builder(session, prompt, res)
                .setMessage(R.string.surt_pagina)
                .setPositiveButton(R.string.surt, (d, w) -> completa(res,
                        prompt.confirm(AllowOrDeny.ALLOW)))
                .setNegativeButton(R.string.queda_t_hi, (d, w) -> completa(res,
                        prompt.confirm(AllowOrDeny.DENY)))
                .show();
        return res;
    }

    @Override
    public GeckoResult<PromptResponse> onRepostConfirmPrompt(GeckoSession session,
                                                             RepostConfirmPrompt prompt) {
        GeckoResult<PromptResponse> res = new GeckoResult<>();
        builder(session, prompt, res)
                .setMessage(R.string.reenvia)
                .setPositiveButton(R.string.reenvia_si, (d, w) -> completa(res,
                        prompt.confirm(AllowOrDeny.ALLOW)))
                .setNegativeButton(R.string.cancel_la, (d, w) -> completa(res,
                        prompt.confirm(AllowOrDeny.DENY)))
                .show();
        return res;
    }

    @Override
    public GeckoResult<PromptResponse> onSharePrompt(GeckoSession session,
                                                     SharePrompt prompt) {
        StringBuilder sb = new StringBuilder();
        if (prompt.text != null) sb.append(prompt.text);
        // A newline separates the text from the address only when there is text before it.
        if (prompt.uri != null) sb.append(sb.length() > 0 ? "\n" : "").append(prompt.uri);
        try {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, sb.toString());
            if (prompt.title != null) intent.putExtra(Intent.EXTRA_SUBJECT, prompt.title);
            act.startActivity(Intent.createChooser(intent, null));
            // Success is reported as soon as the chooser is started. If starting it throws, the
            // page gets FAILURE instead.
            return GeckoResult.fromValue(prompt.confirm(SharePrompt.Result.SUCCESS));
        } catch (Exception e) {
            return GeckoResult.fromValue(prompt.confirm(
                    SharePrompt.Result.FAILURE));
        }
    }
}
