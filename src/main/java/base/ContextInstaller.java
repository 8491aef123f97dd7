package base;

import android.content.Context;

import androidx.multidex.MultiDex;

/**
 * Installs the secondary dex files (multidex) into the application's class loader.
 */
public final class ContextInstaller {

    private ContextInstaller() {
    }

    public static void install(Context context) {
        MultiDex.install(context);
    }
}
