package meltavo;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public abstract class DeviceUtilities {

    // briefly acquires a screen wake lock to turn the screen on
    public static void pulseWakeLock(Context ctx) {

        try {
            PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; ON_AFTER_RELEASE keeps it on
            // for a while after release.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | 
            	PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, ":MeltaVo");

            Log.d("DeviceUtilities", wakeLock.toString());

            // Acquired and released at once: the wake-up and the post-release timeout do the work,
            // and nothing stays held.
            wakeLock.acquire();
            wakeLock.release();
        } catch (Throwable th) {
            Log.e("DeviceUtilities", "", th);
        }
    }

}
