package meltavo;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velderex.receiver.app.BaseActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;

public abstract class AirPlayImageActivity extends BaseActivity {
    private static Object lock = new Object();

    /**
     * Runs the whole launch loop on the calling thread; failures are logged, never thrown.
     */
    public static void startImageActivity(long sessionId, String source) {
        try {
            launchImageActivity(sessionId);
        } catch (Throwable th) {
            Log.e("AirPlayImageActivity", "", th);
        }
    }

    public static void onPhotoAlbumChange(long sessionId) {
    }

    public static void onPhotoShown(long sessionId) {
    }

    public static void onPhotoEnd(long sessionId) {
    }

    public static void onAirPlayStart(long sessionId) {
    }

    public static void onAirPlayStop(long sessionId) {
    }

    /**
     * Up to three start attempts, each with a wait of at most 7000 ms (21 s max); unlike the
     * mirror launch, running out of attempts stops no sessions.
     */
    private static void launchImageActivity(long sessionId) {
        int attempts = 3;
        try {
            synchronized (lock) {
                while (attempts-- > 0) {
                    Context context = VeldeRexAppImpl.getInstance();
                    Intent intent = new Intent(context, AirPlayImageActivity.class);
                    intent.putExtra("session_id", sessionId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    try {
                        // wait() gives up lock while waiting; an interrupt is logged and the next
                        // attempt follows.
                        lock.wait(7000);
                    } catch (InterruptedException e) {
                        Log.d("AirPlayImageActivity", "", e);
                    }
                }

                Log.e("AirPlayImageActivity", "Failed to initialize AirPlayImageActivity");
            }
        } catch (Throwable th) {
            Log.e("AirPlayImageActivity", "", th);
        }
    }
}
