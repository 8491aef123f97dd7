/*
 * Checks that a DMR video session plays through VideoViewEx's software player when player type 2
 * is selected. The session is loaded with id 9 as "video/mp4", and the states reported to the
 * engine are drained before and after playback starts. The test feeds the surface callbacks by
 * hand, idles the main looper, and then sends the stop request, which must finish the activity.
 */
package com.velderex.receiver.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import app.media.bridge.MediaBridge;
import com.velderex.receiver.castapp.R;
import com.velderex.vplayer.widget.VideoViewEx;
import java.time.Duration;
import meltavo.CastReceiverInvokeHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

// Player type 2: the video plays through VideoViewEx on the software player (its native stand-in).
@RunWith(RobolectricTestRunner.class)
public class CastDMRSoftwarePlayerTest {
    @Test
    public void videoReachesPreparedThenPlaying() throws Exception {
        VeldeRexAppImpl app = VeldeRexAppImpl.getInstance();
        // The player setting has to be in place before the session loads, because the load decides
        // which player VideoViewEx creates.
        app.getSettings().setPlaybackPlayer(2);
        // This class does not extend CastScreenTest, so it sets the engine listener itself;
        // without it the engine's calls would not reach the app.
        MediaBridge.listener = new CastReceiverInvokeHandler(app);
        CastDMRActivity a = CastDMRActivityTest.load(9, "video/mp4");
        // reported() copies and then clears the session's options, so "{2=}" is state 2 with an
        // empty reason, reported before any surface exists.
        assertEquals("{2=}", CastDMRActivityTest.reported(9).toString());
        VideoViewEx video = a.findViewById(R.id.surface_view);
        SurfaceView view = (SurfaceView) video.getChildAt(0);
        // Robolectric's SurfaceView creates no surface of its own, so every registered callback is
        // given a holder whose getSurface returns a real Surface.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(CastDMRActivityTest.holder());
        }
        assertTrue(ReflectionHelpers.getField(video, "softwarePlayer") instanceof com.velderex.vplayer.MediaPlayer);
        assertFalse(video.isPlaying());
        // Playback starts from work posted to the main thread, which is why the video is still not
        // playing on the line before.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.progress_indicator).getVisibility());
        assertTrue(video.isPlaying());
        // The previous call cleared the map, so only the new state 1 shows up here.
        assertEquals("{1=}", CastDMRActivityTest.reported(9).toString());

        CastDMRActivityTest.drive(CastDMRActivityTest.engine(() -> MediaBridge.prepare(9))); // the stop request
        assertFalse(video.isPlaying());
        // The finish happens after a delay, so the clock is moved 7 seconds forward before the
        // check.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(a.isFinishing());
    }
}
