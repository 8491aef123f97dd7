/*
 * Tests screen-cast sessions in CastMirrorActivity, which the engine opens through
 * MediaBridge.addMeta. The shared open() helper finds the session view inside the MirrorLayer,
 * creates its surface, and confirms that the surface reached the session entry in i_2's static
 * sessions map. The tests then cover the mask and sizing after a resize, ending on flush, the
 * trial cut-off with and without a purchase, and the double back press that removes the bridge
 * session.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.util.Rational;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import app.media.bridge.MediaBridge;
import com.velderex.receiver.castapp.R;
import e.e.e.e.e.i_2;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import meltavo.BillingLicenseThread;
import mirror.MirrorLayer;
import mirror.MirrorSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CastMirrorActivityTest extends CastScreenTest {

    /** Opens a screen cast session the way the engine does; returns its session view. */
    static ViewGroup open(long id) throws InterruptedException {
        CastMirrorActivity a = launched(CastMirrorActivity.class, engine(() -> MediaBridge.addMeta(id, "app", "rec")));
        MirrorLayer layer = (MirrorLayer) ((ViewGroup) a.findViewById(R.id.root)).getChildAt(0);
        // Each session is added as the last child of the layer, so this picks the session that was
        // just opened.
        ViewGroup session = (ViewGroup) layer.getChildAt(layer.getChildCount() - 1);
        MirrorSurfaceView surface = (MirrorSurfaceView) session.getChildAt(0);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder());
        }
        Map<Object, Object> sessions = ReflectionHelpers.getStaticField(i_2.class, "sessions");
        // The map is keyed by the long session id, so the autoboxed id finds the entry; a null
        // surface would mean the surface callback did not reach the session.
        assertNotNull(ReflectionHelpers.getField(sessions.get(id), "surface"));
        return session;
    }

    @Test
    public void screenCastShowsResizesAndEndsWithItsSession() throws Exception {
        ViewGroup session = open(5);
        CastMirrorActivity a = (CastMirrorActivity) session.getContext();
        // The mask covers the session until the engine reports a size.
        assertEquals(View.VISIBLE, session.findViewById(R.id.mask).getVisibility());
        // what leaving for picture-in-picture hands on before the size is known: 16:9
        PictureInPictureParams pip = ReflectionHelpers.callInstanceMethod(a, "buildPipParams");
        assertEquals(new Rational(16, 9), pip.getAspectRatio());

        // Width 1920 and height 1080 with rotation 90 give a portrait aspect of 1080:1920.
        drive(engine(() -> MediaBridge.resize(5, 1920, 1080, 90)));
        assertEquals(View.GONE, session.findViewById(R.id.mask).getVisibility());
        View surface = session.getChildAt(0);
        int exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        surface.measure(exactly, exactly);
        // Fitted into an exact 1000x1000 spec, the height fills 1000 and the width is 1000 * 1080
        // / 1920 = 562.5, truncated to 562.
        assertEquals(562, surface.getMeasuredWidth());
        assertEquals(1000, surface.getMeasuredHeight());

        // Flushing the only session ends the screen.
        drive(engine(() -> MediaBridge.flush(5)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void unpaidScreenCastEndsAfterFiveMinutesBoughtGoesOn() throws Exception {
        CastMirrorActivity unpaid = (CastMirrorActivity) open(7).getContext();
        ShadowLooper.idleMainLooper(299, TimeUnit.SECONDS);
        assertFalse(unpaid.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(unpaid.isFinishing());
        assertEquals(unpaid.getString(R.string.license_trial_title), ShadowToast.getTextOfLatestToast());
        // Destroys the unpaid activity first, so the bought session opens in a fresh activity.
        closeAll();

        VeldeRexAppImpl app = VeldeRexAppImpl.getInstance();
        BillingLicenseThread.setPurchasedForTest(true);
        try {
            // The purchase flag only takes effect once the check message has run on the DLNA
            // service's looper, which is why that looper is idled before opening.
            app.getDlnaService().sendCheckMessage();
            shadowOf(app.getDlnaService().getLooper()).idle();
            CastMirrorActivity bought = (CastMirrorActivity) open(8).getContext();
            ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
            assertFalse(bought.isFinishing());
        } finally {
            // The purchase flag is static, so it is reset even on failure to keep later tests
            // unpaid.
            BillingLicenseThread.setPurchasedForTest(false);
        }
    }

    @Test
    public void backLeavesOnASecondPressAndClosesTheBridgeSessions() throws Exception {
        CastMirrorActivity a = (CastMirrorActivity) open(6).getContext();
        a.onBackPressed();
        // The first press only warns with a toast and leaves the bridge session in place.
        assertEquals(a.getString(R.string.dlna_setting_double_click_exit_play_toast), ShadowToast.getTextOfLatestToast());
        Map<Object, Object> sessions = ReflectionHelpers.getStaticField(i_2.class, "sessions");
        assertTrue(sessions.containsKey(6L));
        a.onBackPressed();
        // The second press closes the screen and removes session 6 from the bridge map.
        assertFalse(sessions.containsKey(6L));
    }
}
