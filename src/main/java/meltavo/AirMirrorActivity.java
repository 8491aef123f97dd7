package meltavo;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velderex.receiver.app.BaseActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;

import mirror.ReceiverEvents;

import airplay.AirplayServer;

public abstract class AirMirrorActivity extends BaseActivity implements ReceiverEvents {
    private static Object lock = new Object();

    /**
     * awaitMonitor blocks only while another thread runs inside lock outside of wait(), then the
     * launch loop runs on this thread.
     */
    public static void startMirrorSession(long sessionId) {
        awaitMonitor();
        launchMirrorActivity(sessionId);
    }

    public static void onSessionEnded(long sessionId) {
    }

    public static void onMirrorResolution(long sessionId, int width, int height, int pixelRatio, int format) {
    }

    /**
     * Starts the activity up to three times, each followed by a wait of at most 7000 ms on lock
     * (about 21 s in all).
     */
    private static void launchMirrorActivity(long sessionId) {
        int attempts = 3;
        try {
            synchronized (lock) {
                while (attempts-- > 0) {
                    Context context = VeldeRexAppImpl.getInstance();
                    Intent intent = new Intent(context, AirMirrorActivity.class);
                    intent.putExtra("session_id", sessionId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    try {
                        // wait() releases lock while waiting, so other synchronized(lock) sections
                        // can run meanwhile; an interrupt is logged and the next attempt follows.
                        lock.wait(7000);
                    } catch (InterruptedException e) {
                        Log.d("AirMirrorActivity", "", e);
                    }
                }

                // Reached once the attempts run out.
                Log.e("AirMirrorActivity", "Failed to initialize AirMirrorActivity");
                AirplayServer.stopSessions(false, false, true);
            }
        } catch (Throwable th) {
            // Any throwable, including from startActivity, is logged and not rethrown.
            Log.e("AirMirrorActivity", "", th);
        }
    }

    private static void awaitMonitor() {
        try {
            synchronized (lock) {
            }
        } catch (Throwable th) {
            Log.e("AirMirrorActivity", "", th);
        }
    }
}
