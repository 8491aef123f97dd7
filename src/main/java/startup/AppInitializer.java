/*
 * Loads the native vplayer library during application start-up. Any failure, including an
 * UnsatisfiedLinkError, is caught as a Throwable and logged, so start-up carries on even when the
 * library is missing.
 */
package startup;

import android.app.Application;

import util.Logger2;

/**
 * App start-up work run from the application's onCreate.
 */
public final class AppInitializer {

    private static final String TAG = "AppInitializer";

    private AppInitializer() {
    }

    public static void init(Application app) {
        // The software player (com.velderex.vplayer.MediaPlayer) calls its native methods from a
        // static block, so its library is loaded here, before any player is made.
        try {
            System.loadLibrary("vplayer");
        } catch (Throwable e) {
            Logger2.error(TAG, "loading the vplayer library failed", e);
        }
    }
}
