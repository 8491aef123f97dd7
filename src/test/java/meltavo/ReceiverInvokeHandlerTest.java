/*
 * Plays the AirPlay and cast engines' side of the receiver: it calls the callbacks the app
 * registers, then checks audio focus, published metadata, toasts, broadcasts, volume and the
 * "casting" state file. Each test calls app.getNetworkController() before reading
 * AirplayServer.callback or MediaBridge.listener, because those static fields are set only as a
 * side effect of that call. Some steps switch to the OEM_SBERBANK channel, and tearDown puts the
 * static channel back afterwards.
 */
package meltavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import airplay.AirplayServer;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.net.Uri;
import android.os.Looper;
import app.media.bridge.MediaBridge;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.castapp.R;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReceiverInvokeHandlerTest {
    private final VeldeRexAppImpl app = (VeldeRexAppImpl) RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final ShadowAudioManager shadowAudio = shadowOf(audio);
    /**
     * The state file the handlers write; casting() reads it back as text.
     */
    private final File casting = new File(app.getFilesDir(), "casting");

    @After
    public void tearDown() {
        // currentChannel is static, so without this reset an OEM channel set by one test would
        // carry into later tests.
        ReflectionHelpers.setStaticField(OemDeviceDetector.class, "currentChannel",
                OemDeviceDetector.DistributionChannel.GooglePlayStore);
    }

    // runs a callback that waits for a screen to open; none opens here, so its waits are cut short
    private static void interrupting(Runnable callback) throws InterruptedException {
        // Up to 500 rounds of interrupting and then joining for 20 ms, about 10 seconds in all.
        // Interrupting again each round also cuts short a wait that began after an earlier
        // interrupt.
        Thread t = new Thread(callback);
        t.start();
        for (int i = 0; t.isAlive() && i < 500; i++) {
            t.interrupt();
            t.join(20);
        }
        assertFalse(t.isAlive());
    }

    private String casting() throws Exception {
        return new String(Files.readAllBytes(casting.toPath()));
    }

    @Test
    public void airPlayEventsReachTheirHandler() throws Exception {
        // Called for its side effect of registering the callbacks read on the next line.
        app.getNetworkController();
        AirplayServer.ReceiverCallbacks cb = AirplayServer.callback;

        cb.onAirTunesStart();
        // Audio focus is requested for a full gain, with the callbacks object itself as the focus
        // listener.
        assertSame(cb, shadowAudio.getLastAudioFocusRequest().listener);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowAudio.getLastAudioFocusRequest().durationHint);
        cb.onTitle("Song");
        cb.onArtist("Singer");
        cb.onAlbum("Record");
        // as published to the session (Robolectric's keeps nothing)
        MediaMetadata md = ReflectionHelpers.getStaticField(AirTunesSupport.class, "metadata");
        assertEquals("Song", md.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Singer", md.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Record", md.getString(MediaMetadata.METADATA_KEY_ALBUM));
        cb.onAirTunesStop();
        assertSame(cb, shadowAudio.getLastAbandonedAudioFocusListener());
        // Stopping AirTunes abandons focus through the same listener and clears the published
        // metadata.
        assertNull(ReflectionHelpers.getStaticField(AirTunesSupport.class, "metadata"));

        cb.onRecordingSaved(true, "/records/a.mp4");
        // The toast is posted to the main thread, so the looper must run before it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text is the record_file string followed by the saved path.
        assertEquals(app.getString(R.string.record_file) + "/records/a.mp4", ShadowToast.getTextOfLatestToast());
        // A media scanner broadcast for the saved file's URI is sent as well.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
                .equals(i.getAction()) && Uri.fromFile(new File("/records/a.mp4")).equals(i.getData())));

        // the casting state file is written on OEM channels only
        interrupting(() -> cb.onMirrorStart(9, "dev", "model"));
        cb.onMirrorStop(9);
        // On the store channel that tearDown restores, mirroring never creates the file.
        assertFalse(casting.exists());
        OemDeviceDetector.setChannelByName("OEM_SBERBANK");
        interrupting(() -> cb.onMirrorStart(9, "dev", "model"));
        // On an OEM channel, a mirror start writes "1" and a mirror stop overwrites it with "0";
        // the file is kept.
        assertEquals("1", casting());
        cb.onMirrorStop(9);
        assertEquals("0", casting());
    }

    @Test
    public void castEventsReachTheirHandler() throws Exception {
        app.getNetworkController();
        MediaBridge.MediaListener cb = MediaBridge.listener;
        OemDeviceDetector.setChannelByName("OEM_SBERBANK");

        // addMeta for session 5 starts a cast: it requests focus with the listener and marks the
        // file "1".
        interrupting(() -> MediaBridge.addMeta(5, "tag", "rec"));
        assertSame(cb, shadowAudio.getLastAudioFocusRequest().listener);
        assertEquals("1", casting());
        MediaBridge.setVolume(5, 0.5f);
        // A level of 0.5 expects half the maximum stream volume with the remainder dropped, so a
        // maximum of 15 expects 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        MediaBridge.setMuted(5, true);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        MediaBridge.flush(5);
        assertSame(cb, shadowAudio.getLastAbandonedAudioFocusListener());
        // flush ends the cast: it abandons focus and writes "0".
        assertEquals("0", casting());

        // The JSON text from getLastError2 carries this app_id field.
        assertTrue(MediaBridge.getLastError2().contains("\"app_id\":\"233637DE\""));
    }
}
