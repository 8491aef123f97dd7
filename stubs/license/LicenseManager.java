// Stand-in for the licence server client (the server cannot be reached here): verify always
// refuses, so the app is never licensed by it.
package license;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class LicenseManager {

    private static volatile boolean licensed;

    public static boolean isLicensed() {
        return licensed;
    }

    public static void setLicensed(boolean value) {
        licensed = value;
    }

    /** Asks the server; it refuses, and the callback then runs on the main thread. */
    public static void verify(Activity activity, Runnable callback) {
        licensed = false;
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
