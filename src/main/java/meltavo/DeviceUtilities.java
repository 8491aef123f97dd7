package meltavo;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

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

    // the immersive system UI flags (hide navigation and status bar until swiped) exist from KitKat
    public static final boolean supportsSystemUi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    private static final int LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    private static final int HIDE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static boolean isTvDevice(Context ctx) {
        UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    // fills {width, height} of the display in pixels, the longer side first
    public static void getScreenSize(int[] sz) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        sz[0] = Math.max(dm.widthPixels, dm.heightPixels);
        sz[1] = Math.min(dm.widthPixels, dm.heightPixels);
    }

    // true when an H.264 decoder of the device takes this frame size
    public static boolean isResolutionSupported(int width, int height) {
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo info : list.getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase("video/avc")
                            && info.getCapabilitiesForType(type).getVideoCapabilities().isSizeSupported(width, height)) {
                        return true;
                    }
                }
            }
        } catch (Throwable th) {
            Log.e("DeviceUtilities", "", th);
        }
        return false;
    }

    // visible false hides the status and navigation bars (they come back on a swipe)
    public static void setSystemUiVisible(View view, boolean visible) {
        if (!supportsSystemUi || view == null) {
            return;
        }
        view.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : LAYOUT_FLAGS | HIDE_FLAGS);
    }

    // like setSystemUiVisible, but the layout stays full screen so an overlay does not move the content
    public static void setOverlayVisible(View view, boolean visible) {
        if (!supportsSystemUi || view == null) {
            return;
        }
        view.setSystemUiVisibility(visible ? LAYOUT_FLAGS : LAYOUT_FLAGS | HIDE_FLAGS);
    }

    // calls the one-argument method of that name, if the object's class has it
    public static void invokeMethod(Object target, String name, Object arg) {
        try {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
                    m.invoke(target, arg);
                    return;
                }
            }
        } catch (Throwable th) {
            Log.e("DeviceUtilities", name, th);
        }
    }

}
