package meltavo;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.velderex.receiver.app.BaseActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.vplayer.widget.OverlayMediaController;
import com.velderex.vplayer.widget.VideoViewEx;

import player.PlaybackEvents;

import dlna.DmrStateEvents;

public abstract class DmrActivity extends BaseActivity implements VideoViewEx.PreparedListener,
        VideoViewEx.ErrorListener,
        VideoViewEx.CompletionListener,
        OverlayMediaController.MediaPlayerControl,
        PlaybackEvents.PlaybackPositionListener,
        PlaybackEvents.PlaybackStateListener,
        PlaybackEvents.PlaybackStatus,
        AudioManager.OnAudioFocusChangeListener {

    private static Object lock = new Object();

    private static float volumeScale = 1.0f;

    private static boolean playing;

    public static void onPlayerStateChanged(DmrStateEvents.DmrState state) {

        try {

            // Only playState 3 first waits for the monitor; every state change then runs the
            // launch loop.
            if (state.playState == 3) {
                awaitMonitor();
            }

            launchDmrActivity();

        } catch (Throwable th) {

            Log.e("DMRActivity", "", th);
        }
    }

    public static void setPlaying(int value) {

        try {

            // Any value other than 1 counts as not playing.
            playing = value == 1;

        } catch (Throwable th) {
            Log.e("DMRActivity", "", th);
        }
    }

    public static void onVideoStart() {
    }

    public static void onVideoPause() {
    }

    public static void setVolumeScale(float value) {

        try {

            // Divides by 100 in float: 50 gives a scale of 0.5, and 1 gives 0.01.
            volumeScale = value / 100;

        } catch (Throwable th) {
            Log.e("DMRActivity", "", th);
        }
    }

    public static void onVideoSeek(float value) {
    }

    public static void onVideoStop() {
    }

    private static void launchDmrActivity() {

        // Three attempts with a 7 s wait each; unlike the AirPlay launchers, the intent carries no
        // session id.
        int count = 3;

        try {

            synchronized (lock) {

                while (count-- > 0) {
                    Context context = VeldeRexAppImpl.getInstance();
                    Intent intent = new Intent(context, DmrActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    try {
                        // The wait gives up the monitor, so awaitMonitor callers can pass while
                        // this thread waits.
                        lock.wait(7*1000);
                    } catch (InterruptedException e) {
                        Log.d("DMRActivity", "", e);
                    }
                }

                Log.e("DMRActivity", "Failed to initialize DMRActivity");
            }

        } catch (Throwable th) {
            // Failures to start the activity are logged and not rethrown.
            Log.e("DMRActivity", "", th);
        }
    }

    /**
     * Blocks only while another thread holds lock outside of wait(); otherwise it returns at once.
     */
    private static void awaitMonitor() {
        try {
            synchronized (lock) {
            }
        } catch (Throwable th) {
            Log.e("DMRActivity", "", th);
        }
    }
}
