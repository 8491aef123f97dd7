/*
 * Drives the cast media screen through MediaBridge calls for audio, image and video sessions,
 * checking views, reported state numbers, playback times and player volume. Each session has a
 * numeric id, and each reported map shows the state numbers raised for that id since it was last
 * read.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.bridge.MediaBridge;
import com.velderex.receiver.castapp.R;
import com.velderex.vplayer.widget.VideoViewEx;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CastDMRActivityTest extends CastScreenTest {
    static CastDMRActivity load(long id, String type) throws InterruptedException {
        return load(id, URL, type, 0);
    }

    /**
     * The content id and MIME type travel as a small JSON object, and start is the offset in
     * seconds at which playback begins.
     */
    static CastDMRActivity load(long id, String uri, String type, double start) throws InterruptedException {
        String json = "{\"contentId\":\"" + uri + "\",\"contentType\":\"" + type + "\"}";
        return launched(CastDMRActivity.class, engine(() -> MediaBridge.setProperty(id, json, true, start)));
    }

    @Test
    public void audioPlaysAndFollowsRequestsThenClosesAfterStop() throws Exception {
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The player is made inside the activity, so the create listener is the only way to get
        // its shadow for the volume checks.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        CastDMRActivity a = load(7, URL, "audio/mpeg", 2.5);
        assertEquals(View.VISIBLE, a.findViewById(R.id.audio_root).getVisibility());
        assertEquals("{1=, 2=}", reported(7).toString());
        // The media is 90 seconds long, which shows as 01:30 on screen and as 90.0 from onPrepare.
        assertEquals("01:30", ((TextView) a.findViewById(R.id.totaltime)).getText().toString());
        assertEquals(90.0, MediaBridge.onPrepare(7), 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(5.0, MediaBridge.getBufferedTime2(7), 0);
        drive(engine(() -> MediaBridge.pause(7)));
        assertEquals("{3=}", reported(7).toString());
        // The 60.5 seek survives the stop, and the time read afterwards is 60.0.
        drive(engine(() -> MediaBridge.seekTo(7, 60.5)));
        drive(engine(() -> MediaBridge.stop(7)));
        assertEquals("{1=}", reported(7).toString());
        assertEquals(60.0, MediaBridge.getBufferedTime2(7), 0);
        // Speed is observed through the shadow player's left volume. It reads 0.5 after setSpeed,
        // 0 while looping even after a new speed is set, and the pending 0.8 once looping ends.
        drive(engine(() -> MediaBridge.setSpeed(7, 0.5f)));
        assertEquals(0.5f, player[0].getLeftVolume(), 0);
        drive(engine(() -> MediaBridge.setLooping(7, true)));
        drive(engine(() -> MediaBridge.setSpeed(7, 0.8f)));
        assertEquals(0f, player[0].getLeftVolume(), 0);
        drive(engine(() -> MediaBridge.setLooping(7, false)));
        assertEquals(0.8f, player[0].getLeftVolume(), 0);

        // A second session loaded onto the same screen reports its states under its own id.
        String json = "{\"contentId\":\"" + URL + "\",\"contentType\":\"audio/mpeg\"}";
        // Loading id 8 while the screen is open reuses that screen: no new activity starts, states
        // are reported under 8 only, and none under 7.
        drive(engine(() -> MediaBridge.setProperty(8, json, true, 0)));
        assertNull(shadowOf(VeldeRexAppImpl.getInstance()).getNextStartedActivity());
        assertEquals("{1=, 2=}", reported(8).toString());
        assertEquals("{}", reported(7).toString());
        drive(engine(() -> MediaBridge.prepare(8)));
        assertEquals("{0=}", reported(8).toString());
        assertFalse(a.isFinishing());
        // After state 0 the screen waits; once seven seconds of looper time have passed, it
        // finishes and reports FINISHED under state 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(a.isFinishing());
        assertEquals("{0=FINISHED}", reported(8).toString());
    }

    @Test
    public void imageShowsThroughTheImageLoader() throws Exception {
        CastDMRActivity a = load(9, "drawable://" + R.drawable.no_album_art, "image/png", 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_root).getVisibility());
        View progress = a.findViewById(R.id.image_root).findViewById(android.R.id.progress);
        // The image loader decodes off the main thread, so the test idles and sleeps in 5 ms
        // steps, for about 5 seconds at most, until the progress view is gone.
        for (int i = 0; i < 1000 && progress.getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull(((ImageView) a.findViewById(R.id.image)).getDrawable());
        assertNull(ShadowToast.getLatestToast());
        assertEquals("{2=}", reported(9).toString());
    }

    @Test
    public void videoPlaysInVideoViewExOnceTheSurfaceExists() throws Exception {
        // Loading a second session closes the first screen, as the isFinishing check below shows.
        CastDMRActivity first = load(10, "audio/mpeg");
        CastDMRActivity a = load(11, URL, "video/mp4", 30);
        assertTrue(first.isFinishing());
        VideoViewEx video = a.findViewById(R.id.surface_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals("{2=}", reported(11).toString());
        SurfaceView surface = (SurfaceView) video.getChildAt(0);
        // Robolectric makes no real surface, so each registered callback is told by hand that the
        // surface exists; playback starts only after that.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{1=}", reported(11).toString());
        assertTrue(video.isPlaying());
        assertEquals(90.0, MediaBridge.onPrepare(11), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Playback starts at 30 s, so one second of looper time brings the position to about 31,
        // within one second either way.
        assertEquals(31.0, MediaBridge.getBufferedTime2(11), 1);
        View root = a.findViewById(R.id.root);
        // The navigation bar is hidden during playback and shown again after a touch.
        assertNotEquals(0, root.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(0, root.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        drive(engine(() -> MediaBridge.pause(11)));
        assertFalse(video.isPlaying());
    }
}
