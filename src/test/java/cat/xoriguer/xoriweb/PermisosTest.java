/*
 * Tests MainActivity's GeckoSession permission delegate: Android runtime permissions, per-code
 * content permissions, and camera and microphone requests. Each test builds a fresh activity in
 * prepara and takes the delegate p from its session. Some answers arrive at once through
 * GeckoResult.poll(). Others wait for a dialog, which respon checks against the host ex.cat and
 * then answers. Callback outcomes are collected in respostes in the order they happen.
 */
package cat.xoriguer.xoriweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermisosTest {

    /**
     * Boxed values, so assertEquals(Object, Object) compares them directly with poll() results,
     * and a pending null compares unequal.
     */
    private static final Integer SI = ContentPermission.VALUE_ALLOW, NO = ContentPermission.VALUE_DENY;
    private MainActivity a;
    private GeckoSession s;
    private GeckoSession.PermissionDelegate p;
    /**
     * Holds the outcome of each callback in call order: "sí" or "no", or the two sources passed to
     * grant.
     */
    private final List<Object> respostes = new ArrayList<>();

    @Before
    public void prepara() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        s = ((GeckoView) a.findViewById(R.id.gecko)).getSession();
        p = s.getPermissionDelegate();
    }

    private static AlertDialog dialeg() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Comprova el missatge del diàleg i en prem el botó (0: el tanca). */
    private void respon(int missatge, int boto) {
        assertEquals(a.getString(missatge, "ex.cat"), shadowOf(dialeg()).getMessage().toString());
        // 0 means dismissing the dialog without any button, and the tests expect that to count as
        // a refusal.
        if (boto == 0) dialeg().dismiss();
        else dialeg().getButton(boto).performClick();
        // Idling delivers the answer the click or dismiss posted, so r.poll() has a value
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GeckoResult<Integer> demana(int codi, boolean privat) {
        // The URI's host is ex.cat, which is the value the dialog message is formatted with in
        // respon.
        return p.onContentPermissionRequest(s, new ContentPermission("https://ex.cat/a", codi, 0, privat));
    }

    private void media(MediaSource[] video, MediaSource[] audio) {
        p.onMediaPermissionRequest(s, "https://ex.cat/", video, audio,
                new GeckoSession.PermissionDelegate.MediaCallback() {
            public void grant(MediaSource v, MediaSource so) { respostes.add(v); respostes.add(so); }
            public void reject() { respostes.add("no"); }
        });
    }

    @Test
    public void androidLlocICameraEsPregunten() {
        String[] cam = { Manifest.permission.CAMERA };
        GeckoSession.PermissionDelegate.Callback cb = new GeckoSession.PermissionDelegate.Callback() {
            public void grant() { respostes.add("sí"); }
            public void reject() { respostes.add("no"); }
        };
        p.onAndroidPermissionsRequest(s, cam, cb);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(cam, req.requestedPermissions);
        // A grant result of 0 is delivered through the activity, and the callback records "sí".
        a.onRequestPermissionsResult(req.requestCode, cam, new int[] { 0 });
        p.onAndroidPermissionsRequest(s, cam, cb);
        // The second request reuses the first request code, and a result of -1 makes the callback
        // record "no".
        a.onRequestPermissionsResult(req.requestCode, cam, new int[] { -1 });
        // An empty permission list is granted at once, with no system request.
        p.onAndroidPermissionsRequest(s, new String[0], cb);
        assertEquals(List.of("sí", "no", "sí"), respostes);

        // Code 0 asks with the location message, and the positive answer resolves to allow.
        GeckoResult<Integer> r = demana(0, false);
        respon(R.string.perm_ubicacio, AlertDialog.BUTTON_POSITIVE);
        assertEquals(SI, r.poll());

        respostes.clear();
        MediaSource pantalla = new MediaSource(1), camera = new MediaSource(0), micro = new MediaSource(2);
        // With a screen source and a camera offered for video, grant receives camera and micro,
        // and pantalla is skipped.
        media(new MediaSource[] { pantalla, camera }, new MediaSource[] { micro });
        respon(R.string.perm_camera_micro, AlertDialog.BUTTON_POSITIVE);
        media(null, new MediaSource[] { micro });
        // A microphone-only request uses its own message, and dismissing that dialog rejects it.
        respon(R.string.perm_micro, 0);
        AlertDialog abans = dialeg();
        media(new MediaSource[] { pantalla }, null);
        // A request offering only pantalla is rejected without opening a dialog, so the latest
        // dialog is unchanged.
        assertEquals(abans, dialeg());
        assertEquals(List.of(camera, micro, "no", "no"), respostes);
    }

    @Test
    public void cadaCodiTeLaSevaRegla() {
        // Codes 1, 7 and 9 are refused at once, without any dialog.
        for (int codi : new int[] { 1, 7, 9 }) assertEquals(NO, demana(codi, false).poll());
        assertEquals(SI, demana(2, false).poll());
        // Code 2 is allowed only outside private browsing, while code 4 is allowed even in private
        // browsing.
        assertEquals(NO, demana(2, true).poll());
        assertEquals(SI, demana(4, true).poll());
        assertEquals(NO, demana(5, false).poll());
        new Ajustos(a).put("autoplay", false);
        // Code 5 is refused until the autoplay setting is stored as false, and is allowed after
        // that.
        assertEquals(SI, demana(5, false).poll());
        // These codes open a dialog, and 42 stands for any code without a rule of its own, which
        // gets the generic message.
        int[][] pregunten = { { 3, R.string.perm_xr }, { 6, R.string.perm_drm }, { 8, R.string.perm_galetes },
                { 10, R.string.perm_xarxa_local }, { 42, R.string.perm_altre } };
        for (int[] c : pregunten) {
            GeckoResult<Integer> r = demana(c[0], false);
            // poll() is null while the dialog is still waiting for an answer.
            assertNull(r.poll());
            respon(c[1], c[0] == 42 ? 0 : AlertDialog.BUTTON_NEGATIVE);
            assertEquals(NO, r.poll());
        }
    }
}
