/*
 * Tests VideoViewEx on top of Robolectric's ShadowMediaPlayer: which player a given player type
 * uses when the source fails, how the view fits the video into exact bounds, and how touches and
 * media keys toggle the controller. open builds a view, counts prepared and error callbacks, and
 * checks that neither fires before a surface exists. It then hands every callback of the inner
 * SurfaceView a holder from CastScreenTest and idles, so the platform player opens only at that
 * point.
 */
package com.velderex.vplayer.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.velderex.receiver.app.CastScreenTest;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoViewExTest {
    /**
     * Both URLs point to port 9 on loopback; the shadow player answers from the media info or
     * exception registered for each data source, so nothing is served there.
     */
    static final String BAD = "http://127.0.0.1:9/broken";
    static final String GOOD = "http://127.0.0.1:9/video";

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    int prepared;
    int errors;

    /** A VideoViewEx of that player type on url; the platform player starts once the surface exists. */
    VideoViewEx open(int playerType, String url) {
        // The count taken before the view is built lets the check below prove that no prepare or
        // error happened before the surface was handed over.
        int before = prepared + errors;
        VideoViewEx video = new VideoViewEx(activity, null);
        video.setPlayerType(playerType);
        video.setSurfaceView(false);
        video.setOnPreparedListener(v -> prepared++);
        // Counts the error and returns true, so the view treats it as handled.
        video.setOnErrorListener((v, what, extra) -> ++errors > 0);
        video.setVideoPath(url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, prepared + errors);
        // The view's first child is expected to be its SurfaceView; surfaceCreated on each
        // registered callback stands for the system creating the surface.
        for (SurfaceHolder.Callback c : shadowOf((SurfaceView) video.getChildAt(0)).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(CastScreenTest.holder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }

    @Test
    public void fallsBackToTheSoftwarePlayerOnlyWithAutomaticSelection() {
        // Opening BAD throws IOException in the shadow player. With type 0 the view still
        // prepares, so another player took over. With type 1 the same failure reaches the error
        // listener, and prepared stays at 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("broken"));
        VideoViewEx video = open(0, BAD);
        assertEquals(1, prepared);
        video.start();
        assertTrue(video.isPlaying());
        video.stopPlayback();

        open(1, BAD);
        assertEquals(1, prepared);
        assertEquals(1, errors);
    }

    @Test
    public void letterboxesAndTogglesItsControllerOnTouchAndKeys() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(GOOD), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every new player reports 640 by 480, which sets the aspect ratio used in the measure
        // below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 480);
        });
        VideoViewEx video = open(1, GOOD);
        // Fitting 640x480 into 1920x1080 keeps the full height: 1080 × 640 / 480 = 1440 wide, so
        // the view measures 1440 by 1080.
        video.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        assertEquals(1440, video.getMeasuredWidth());
        assertEquals(1080, video.getMeasuredHeight());

        MediaController controller = new MediaController(activity, null);
        video.setMediaController(controller);
        // The same ACTION_DOWN is sent twice: the first shows the controller, the second hides it.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        video.onTouchEvent(touch);
        assertTrue(controller.isShowing());
        video.onTouchEvent(touch);
        assertFalse(controller.isShowing());

        video.start();
        // Play/pause while playing pauses and shows the controller; then the play key resumes and
        // hides it.
        video.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(video.isPlaying());
        assertTrue(controller.isShowing());
        video.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(video.isPlaying());
        assertFalse(controller.isShowing());
    }
}
