/*
 * Tests the screens that the AirPlay and DLNA engine callbacks bring up, then follows each session
 * through later callbacks. Each test installs a callback handler, and bringUp runs the opening
 * call on its own thread, since that call waits in a launch loop until the screen exists. The test
 * takes the started intent, builds the activity from it, and checks that the engine thread ends
 * with no second start. Players are Robolectric shadows with registered durations, and surfaceFor
 * hands the video view a holder backed by a real Surface so playback can begin. Later callbacks
 * with the same id drive play state, position, volume and closing.
 */
package meltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import airplay.AirplayServer;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.velderex.receiver.castapp.R;
import com.velderex.vplayer.widget.VideoViewEx;
import dlna.DmrStateEvents;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import mirror.MirrorSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class AirScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity brought up is kept here so tearDown destroys it before the shared surface is
     * released.
     */
    private final List<ActivityController<?>> shown = new ArrayList<>();
    /**
     * Shadows of every player created, in order; the last one belongs to the most recent media.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final Surface surface = new Surface(new SurfaceTexture(0));
    /**
     * A fake holder that returns the real surface, so a player given it has something to draw on.
     */
    private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @After
    public void tearDown() {
        for (ActivityController<?> c : shown) {
            c.destroy();
        }
        surface.release();
    }

    /** Runs an engine callback on its own thread and brings up the screen it starts. */
    private <T extends Activity> T bringUp(Class<T> cls, Runnable engineCall) throws Exception {
        // A cold first creation here can outlast the launch loop's 7 s wait.
        Robolectric.buildActivity(cls).setup().destroy();
        // The engine call blocks in its launch loop, so it cannot run on the test thread that has
        // to build the activity.
        Thread engine = new Thread(engineCall);
        engine.start();
        Intent intent = null;
        // Polls for up to 500 × 10 ms, that is 5 s, for the launch intent.
        for (int i = 0; intent == null && i < 500; i++) {
            Thread.sleep(10);
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so the session data the engine put in it reaches the
        // activity.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        shown.add(c);
        // The launch loop ends once the screen is up: no second start, no failure.
        engine.join(5000);
        assertFalse(engine.isAlive());
        // After the screen is up, no further start may follow.
        assertNull(shadowOf(app).getNextStartedActivity());
        idle();
        return c.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void media(String url, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
        // Every player created from now on has its shadow appended to players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The system hands the video view its surface; the player opens and prepares. */
    private void surfaceFor(Activity a) {
        VideoViewEx video = a.findViewById(R.id.surface_view);
        SurfaceView sv = (SurfaceView) video.getChildAt(0);
        // Calling surfaceCreated on every callback stands for the system creating the surface,
        // which is when the video view opens its player.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        idle();
    }

    @Test
    public void airPlayVideoPlaysAndFollowsTheSender() throws Exception {
        String url = "http://127.0.0.1:7000/movie.mp4";
        media(url, 120000);
        AirplayServer.callback = new AirPlayReceiverInvokeHandler(app);
        // Volume is sent before any screen exists and must still reach the player as 0.5, so the
        // handler keeps it for the screen.
        AirplayServer.callback.onVolume(1, 0.5f);
        AirPlayVideoActivity a = bringUp(AirPlayVideoActivity.class,
                () -> AirplayServer.callback.onVideoPlay(1, url, 30f, "1", "c"));
        surfaceFor(a);
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertTrue(a.isPlaying());
        assertEquals(30000, a.getCurrentPosition(), 100);
        assertEquals(0.5f, player.getLeftVolume(), 0f);

        // State 0 pauses and state 1 resumes, as the asserts on isPlaying show.
        AirplayServer.callback.onVideoState(1, 0);
        assertFalse(a.isPlaying());
        AirplayServer.callback.onVideoState(1, 1);
        assertTrue(a.isPlaying());
        // Progress 60 becomes a seek to 60000 ms, applied once the main looper runs.
        AirplayServer.callback.onVideoProgress(1, 60f);
        idle();
        assertEquals(60000, a.getCurrentPosition(), 100);
        AirplayServer.callback.onVolume(1, 0.25f);
        assertEquals(0.25f, player.getLeftVolume(), 0f);
        // The media controller drives the same video.
        a.pause();
        assertFalse(player.isReallyPlaying());
        a.start();
        // The sender stops, then the session ends: the screen closes and nothing plays again.
        AirplayServer.callback.onPlaybackStop(1);
        assertFalse(a.isPlaying());
        AirplayServer.callback.onVideoSessionEnded(1);
        assertTrue(a.isFinishing());
        // A play state that arrives after the session ended must not restart the player.
        AirplayServer.callback.onVideoState(1, 1);
        assertFalse(player.isReallyPlaying());
    }

    @Test
    public void airPlayPhotoShowsAndReplacesAndEnds() throws Exception {
        File dir = StoragePaths.getMediaDir(app);
        // Two images of different widths, 8 and 6, so the width shown tells which file is on
        // screen.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "a.png"));
        File b = new File(dir, "b.png");
        ImageIO.write(new BufferedImage(6, 12, BufferedImage.TYPE_INT_RGB), "png", b);
        AirplayServer.callback = new AirPlayReceiverInvokeHandler(app);
        AirPlayImageActivity a = bringUp(AirPlayImageActivity.class,
                () -> AirplayServer.callback.onImage(3, "a.png", null));
        ImageView image = a.findViewById(R.id.image);
        assertEquals(8, shownWidth(image));

        AirplayServer.callback.onImage(3, "file://" + b.getAbsolutePath(), null);
        assertEquals(6, shownWidth(image));
        // A replacement reuses the open screen instead of starting another.
        assertNull(shadowOf(app).getNextStartedActivity());

        AirplayServer.callback.onPlaybackStop(3);
        assertTrue(a.isFinishing());
    }

    /** Waits (bounded) for a newly loaded photo and gives its width. */
    private static int shownWidth(ImageView image) throws InterruptedException {
        // Clearing the drawable first makes the loop wait for the new load rather than read the
        // previous image.
        image.setImageDrawable(null);
        // Waits up to 5 s, idling the main looper so a load posted there can set the drawable.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void airPlayMirrorHandsTheSurfaceToTheEngine() throws Exception {
        AirplayServer.callback = new AirPlayReceiverInvokeHandler(app);
        AirMirrorActivity a = bringUp(AirMirrorActivity.class,
                () -> AirplayServer.callback.onMirrorStart(5, "dev", "model"));
        // The root's first child is the mirror session view, and its first child is the
        // MirrorSurfaceView.
        ViewGroup session = (ViewGroup) ((ViewGroup) a.findViewById(R.id.root)).getChildAt(0);
        MirrorSurfaceView view = (MirrorSurfaceView) session.getChildAt(0);

        // Once a resolution arrives, the mask over the session is hidden.
        AirplayServer.callback.onMirrorResolution(5, 1920, 1080, 1, 0);
        assertEquals(View.GONE, session.findViewById(R.id.mask).getVisibility());
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // A 1920x1080 stream in a 1000x1000 box keeps the width: 1000 × 1080 / 1920 = 562.5,
        // measured as 562.
        assertEquals(562, view.getMeasuredHeight());

        // A surface taken away is no longer the engine's: stopping its sessions ends nothing.
        view.surfaceCreated(holder);
        view.surfaceDestroyed(holder);
        AirplayServer.stopSessions(false, false, true);
        assertFalse(a.isFinishing());
        // With the surface held, the engine's stop reaches onMirrorStop and closes the screen.
        view.surfaceCreated(holder);
        AirplayServer.stopSessions(false, false, true);
        assertTrue(a.isFinishing());
    }

    @Test
    public void dlnaRendererPlaysAudioThenVideo() throws Exception {
        String song = "http://127.0.0.1:8200/song.mp3";
        String clip = "http://127.0.0.1:8200/clip.mp4";
        media(song, 200000);
        media(clip, 90000);
        DmrStateEvents.callback = new DmrActivityCallbacks();
        // Volume is on a 0 to 100 scale: 50 becomes 0.5 on the player, and 20 later becomes 0.2.
        DmrStateEvents.callback.onVolume(50);
        // The playing state is set before the state change, so the audio starts once it is loaded.
        DmrStateEvents.callback.onPlayingChanged(1);
        DmrStateEvents.DmrState state = new DmrStateEvents.DmrState();
        state.playState = 3;
        state.uri = song;
        state.mimeType = "audio/mpeg";
        DmrActivity a = bringUp(DmrActivity.class, () -> DmrStateEvents.callback.onStateChanged(state));
        idle();
        // The audio screen is shown and its player is the last one created.
        ShadowMediaPlayer audio = players.get(players.size() - 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.audio_root).getVisibility());
        assertTrue(audio.isReallyPlaying());
        assertEquals(0.5f, audio.getLeftVolume(), 0f);

        DmrStateEvents.callback.onPause();
        assertFalse(a.isPlaying());
        DmrStateEvents.callback.onStart();
        assertTrue(a.isPlaying());
        // A seek to 12 becomes 12000 ms once the main looper runs.
        DmrStateEvents.callback.onSeek(12);
        idle();
        assertEquals(12000, a.getCurrentPosition(), 100);
        DmrStateEvents.callback.onVolume(20);
        assertEquals(0.2f, audio.getLeftVolume(), 1e-6f);
        // Playing state 0 pauses the current media.
        DmrStateEvents.callback.onPlayingChanged(0);
        assertFalse(a.isPlaying());

        // New media goes to the screen shown; the renderer's playing state starts it.
        DmrStateEvents.callback.onPlayingChanged(1);
        state.uri = clip;
        state.mimeType = "video/mp4";
        DmrStateEvents.callback.onStateChanged(state);
        // The video goes to the DmrActivity already open: no new start, the video area is shown
        // and the audio area is hidden.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_root).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.audio_root).getVisibility());
        surfaceFor(a);
        assertTrue(a.isPlaying());
        // The new player picks up the volume last set, 0.2.
        assertEquals(0.2f, players.get(players.size() - 1).getLeftVolume(), 1e-6f);

        DmrStateEvents.callback.onStop();
        assertTrue(a.isFinishing());
    }

    @Test
    public void launchLoopStopsOnceAnInstanceExists() throws Exception {
        AirplayServer.callback = new AirPlayReceiverInvokeHandler(app);
        AirMirrorActivity a = bringUp(AirMirrorActivity.class,
                () -> AirplayServer.callback.onMirrorStart(7, "dev", "model"));
        // With the screen shown, a launch starts nothing and returns at once.
        AirplayServer.callback.onMirrorStart(8, "dev", "model");
        assertNull(shadowOf(app).getNextStartedActivity());
        // The second start must not log an initialization failure either.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.startsWith("Failed to initialize"));
        }
        // A closed screen is not reused: the next session starts a new one.
        AirplayServer.callback.onMirrorStop(7);
        assertTrue(a.isFinishing());
        // bringUp must see a fresh launch and a new activity for session 9.
        assertNotNull(bringUp(AirMirrorActivity.class,
                () -> AirplayServer.callback.onMirrorStart(9, "dev", "model")));
    }
}
