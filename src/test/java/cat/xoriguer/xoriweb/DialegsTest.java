/*
 * Calls each method of the session's PromptDelegate directly. Each returns a GeckoResult that
 * stays pending while its dialog is open and completes once a button, list item or activity result
 * answers it. respon fills the open dialog's text fields in order, presses a button, idles the
 * main looper and unwraps the PromptResponse: it returns valor when confirmat is set and null
 * otherwise. The share and file prompts are checked through the intents the activity starts rather
 * than through dialogs.
 */
package cat.xoriguer.xoriweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.mozilla.geckoview.GeckoSession.PromptDelegate.DateTimePrompt.Type.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.*;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt.Choice;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialegsTest {

    private static final int SI = AlertDialog.BUTTON_POSITIVE, NO = AlertDialog.BUTTON_NEGATIVE;
    private MainActivity a;
    private GeckoSession s;
    private GeckoSession.PromptDelegate d;

    @Before
    public void prepara() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        s = ((GeckoView) a.findViewById(R.id.gecko)).getSession();
        // The delegate is read once after setup, and every test then passes the same session s to
        // it.
        d = s.getPromptDelegate();
    }

    private static AlertDialog dialeg() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Omple els camps del diàleg obert, en ordre, i en prem el botó. */
    private static Object respon(GeckoResult<PromptResponse> r, int boto, String... textos) {
        // The dialog's custom view is null for plain message dialogs, and the loop then fills
        // nothing.
        ViewGroup camps = (ViewGroup) shadowOf(dialeg()).getView();
        for (int i = 0, j = 0; camps != null && i < camps.getChildCount(); i++) {
            // Only direct EditText children are filled, taking textos in order. Extra strings are
            // ignored, and too few throws ArrayIndexOutOfBoundsException.
            if (camps.getChildAt(i) instanceof EditText e) e.setText(textos[j++]);
        }
        dialeg().getButton(boto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // poll gives the result only if it has already completed, which the idle above allows. A
        // still-pending prompt makes p null, and the next line throws.
        PromptResponse p = r.poll();
        // A refused prompt and a confirmed prompt without a value both come back as null, as the
        // alert case shows.
        return p.confirmat ? p.valor : null;
    }

    @Test
    public void cadaDialegDeLaPaginaRespon() {
        assertNull(respon(d.onAlertPrompt(s, new AlertPrompt("hola")), SI));
        assertEquals(ButtonPrompt.Type.NEGATIVE, respon(d.onButtonPrompt(s, new ButtonPrompt("?")), NO));
        assertEquals("b", respon(d.onTextPrompt(s, new TextPrompt("?", "a")), SI, "b"));
        // With options 0 the dialog has two fields, user and password. With 8 it has one, so only
        // p is supplied and the answer keeps null in the user slot.
        assertArrayEquals(new String[] { "u", "p" }, (String[]) respon(d.onAuthPrompt(s,
                new AuthPrompt("?", new AuthPrompt.AuthOptions(0, "x"))), SI, "u", "p"));
        assertArrayEquals(new String[] { null, "p" }, (String[]) respon(d.onAuthPrompt(s,
                new AuthPrompt("?", new AuthPrompt.AuthOptions(8, "x"))), SI, "p"));

        // In the single-choice list, the separator is dropped and the group's own label is not
        // listed. Its children appear indented by three spaces.
        Choice x = new Choice("x", false, true, false, null),
                y = new Choice("y", true, false, false, null),
                sep = new Choice("", false, false, true, null),
                grup = new Choice("g", false, false, false, new Choice[] { x, y });
        var r = d.onChoicePrompt(s, new ChoicePrompt("", ChoicePrompt.Type.SINGLE,
                new Choice[] { sep, grup }));
        assertArrayEquals(new String[] { "   x", "   y" }, shadowOf(dialeg()).getItems());
        shadowOf(dialeg()).clickOnItem(0);
        // Clicking x does not answer the prompt, while clicking y completes it with y alone.
        assertNull(r.poll());
        shadowOf(dialeg()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] { y }, (Object[]) r.poll().valor);
        r = d.onChoicePrompt(s, new ChoicePrompt("", ChoicePrompt.Type.MULTIPLE, new Choice[] { x, y }));
        shadowOf(dialeg()).clickOnItem(0);
        // Only x was clicked, yet the confirmed answer holds x and y, so y starts checked.
        assertArrayEquals(new Object[] { x, y }, (Object[]) respon(r, SI));

        // Positive buttons map to ALLOW and negative to DENY for the popup, before-unload and
        // repost prompts.
        assertEquals(AllowOrDeny.ALLOW, respon(d.onPopupPrompt(s, new PopupPrompt("https://ex.cat/")), SI));
        assertEquals(AllowOrDeny.DENY, respon(d.onBeforeUnloadPrompt(s, new BeforeUnloadPrompt()), NO));
        assertEquals(AllowOrDeny.ALLOW, respon(d.onRepostConfirmPrompt(s, new RepostConfirmPrompt()), SI));

        // The share prompt completes with SUCCESS as soon as the chooser is started. The shared
        // text is the second and third arguments joined by a newline.
        assertEquals(SharePrompt.Result.SUCCESS, d.onSharePrompt(s, new SharePrompt("t", "a", "b")).poll().valor);
        assertEquals("a\nb", shadowOf(a).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));

        // The file prompt is started for a result. The chooser wraps GET_CONTENT with the accepted
        // MIME type, and a single returned data URI becomes a one-element array.
        r = d.onFilePrompt(s, new FilePrompt(FilePrompt.Type.SINGLE, new String[] { "image/png" }));
        Intent tria = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent obte = tria.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, obte.getAction());
        assertEquals("image/png", obte.getType());
        Uri f = Uri.parse("content://fitxers/1");
        shadowOf(a).receiveResult(tria, Activity.RESULT_OK, new Intent().setData(f));
        assertArrayEquals(new Uri[] { f }, (Uri[]) r.poll().valor);
    }

    @Test
    public void colorNomesRRGGBBEnMinuscules() {
        // The input is trimmed and lowercased before the check. Only a six-digit #rrggbb is
        // accepted, so #fff and red leave the prompt unconfirmed even when OK is pressed. A null
        // starting colour still opens the dialog.
        assertEquals("#ff8800", respon(d.onColorPrompt(s, new ColorPrompt("#000000")), SI, " #FF8800 "));
        assertNull(respon(d.onColorPrompt(s, new ColorPrompt(null)), SI, "#fff"));
        assertNull(respon(d.onColorPrompt(s, new ColorPrompt("#000000")), SI, "red"));
    }

    /** Obre el selector i en comprova la data inicial. */
    private GeckoResult<PromptResponse> data(DateTimePrompt.Type t, String defecte, int... ymd) {
        var r = d.onDateTimePrompt(s, new DateTimePrompt(t, defecte));
        DatePicker dp = ((DatePickerDialog) dialeg()).getDatePicker();
        // DatePicker months are zero-based, so the ymd arguments give July as 6 and January as 0.
        assertArrayEquals(ymd, new int[] { dp.getYear(), dp.getMonth(), dp.getDayOfMonth() });
        return r;
    }

    @Test
    public void dataIHoraParteixenDelValorIResponenEnElSeuFormat() {
        assertEquals("2024-02-29", respon(data(DATE, "2024-02-29", 2024, 1, 29), SI));
        // A month value has no day, so the picker starts on day 1 and the answer drops the day
        // again.
        assertEquals("2023-07", respon(data(MONTH, "2023-07", 2023, 6, 1), SI));
        // The picker is moved to 3 January 2021, a Sunday that belongs to ISO week 53 of 2020. The
        // answer therefore uses the week-based year, giving 2020-W53.
        var r = d.onDateTimePrompt(s, new DateTimePrompt(WEEK, "2021-W01"));
        ((DatePickerDialog) dialeg()).getDatePicker().updateDate(2021, 0, 3);
        assertEquals("2020-W53", respon(r, SI));
        // The neutral button confirms with an empty string, clearing the field's value.
        assertEquals("", respon(d.onDateTimePrompt(s, new DateTimePrompt(DATE, null)),
                AlertDialog.BUTTON_NEUTRAL));
        r = d.onDateTimePrompt(s, new DateTimePrompt(DATE, null));
        // Cancelling the dialog without a button completes the prompt unconfirmed instead of
        // leaving it pending.
        dialeg().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(r.poll().confirmat);

        r = d.onDateTimePrompt(s, new DateTimePrompt(TIME, "09:05:30"));
        assertEquals(9, shadowOf((TimePickerDialog) dialeg()).getHourOfDay());
        assertEquals(5, shadowOf((TimePickerDialog) dialeg()).getMinute());
        // The time picker starts at 9:05, and the answer drops the seconds of the starting value.
        assertEquals("09:05", respon(r, SI));
        r = data(DATETIME_LOCAL, "2024-01-02T03:04", 2024, 0, 2);
        // For date-and-time, the date picker's positive button opens a time picker seeded from the
        // same value. Confirming that picker rebuilds the local datetime string.
        dialeg().getButton(SI).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shadowOf((TimePickerDialog) dialeg()).getHourOfDay());
        assertEquals("2024-01-02T03:04", respon(r, SI));
    }
}
