package meltavo;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velderex.receiver.app.BaseActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.vplayer.widget.OverlayMediaController;
import com.velderex.vplayer.widget.VideoViewEx;

import android.media.AudioManager;

public abstract class AirPlayVideoActivity extends BaseActivity implements
        VideoViewEx.PreparedListener, VideoViewEx.BufferingListener, VideoViewEx.ErrorListener,
        VideoViewEx.CompletionListener, OverlayMediaController.MediaPlayerControl,
        AudioManager.OnAudioFocusChangeListener {

    private static Object lock = new Object();

    private static float volumeLevel = 1.0f;

    /**
     * The calling thread first waits for lock to be free, then can block for about 21 s (three
     * waits of 7 s).
     */
    public static void startVideoSession(long sessionId, String url, float startTime, String userAgent, String networkId) {

        try {
            awaitMonitor();
            launchVideoActivity(sessionId);
        } catch (Throwable th) {

            Log.e("AirPlayVideoActivity", "", th);
        }
    }

    /**
     * Blocks while another thread holds lock outside of wait().
     */
    public static boolean isSessionLocked() {

        synchronized (lock) {
            return false;
        }
    }

    public static void onVideoPause(long sessionId) {
    }

    public static void onVideoStop(long sessionId) {
    }

    public static void onVideoState(long sessionId, int state) {
    }

    public static void onVideoProgress(long sessionId, float value) {
    }

    /**
     * Stored as given, with no range check.
     */
    public static void setVolumeLevel(long sessionId, float level) {

        try {

            volumeLevel = level;

        } catch (Throwable th) {
            Log.e("AirPlayVideoActivity", "", th);
        }
    }

    public static void onVideoResume(long sessionId) {
    }

    private static void launchVideoActivity(long sessionId) {

        // Three start attempts, each with a timed wait of 7000 ms on lock.
        int count = 3;

        try {

            synchronized (lock) {

                while (count-- > 0) {
                    Context context = VeldeRexAppImpl.getInstance();
                    Intent intent = new Intent(context, AirPlayVideoActivity.class);
                    intent.putExtra("session_id", sessionId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    try {
                        // wait() releases lock, letting isSessionLocked and awaitMonitor callers
                        // through; an interrupt is logged and the next attempt follows.
                        lock.wait(7*1000);
                    } catch (InterruptedException e) {
                        Log.d("AirPlayVideoActivity", "", e);
                    }
                }

                Log.e("AirPlayVideoActivity", "Failed to initialize AirPlayVideoActivity");
            }

        } catch (Throwable th) {
            Log.e("AirPlayVideoActivity", "", th);
        }
    }

    /**
     * Returns at once unless another thread is inside lock outside of wait().
     */
    private static void awaitMonitor() {
        try {
            synchronized (lock) {
            }
        } catch (Throwable th) {
            Log.e("AirPlayVideoActivity", "", th);
        }
    }
}
