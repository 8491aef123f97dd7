package meltavo;

import android.content.Context;
import android.text.TextUtils;

import com.velderex.receiver.app.CastMediaShellActivity;

import dial.DialServer;
import util.Logger2;

/**
 * DIAL requests from the DIAL server: a YouTube launch opens the YouTube TV page in the Cast web
 * app shell, with the launch payload as its query; a stop closes it. Other apps are refused.
 */
public class OpenDialHandler implements DialServer.DialListener {
    private static final String YOUTUBE = "YouTube";

    private static final String YOUTUBE_URL = "https://www.youtube.com/tv?";

    // DIAL sessions have no Cast session id; 0 also lets a stop close the shell whatever it shows
    private static final long DIAL_SESSION = 0;

    public OpenDialHandler(Context context) {
    }

    @Override
    public void onLaunch(String appName, String payload) {
        if (!YOUTUBE.equalsIgnoreCase(appName) || !OemDeviceDetector.isYouTubeSupported()) {
            Logger2.warn("OpenDialHandler", "DIAL app not supported: " + appName);
            return;
        }
        CastMediaShellActivity.startSession(DIAL_SESSION, appName,
                YOUTUBE_URL + (TextUtils.isEmpty(payload) ? "" : payload));
    }

    @Override
    public void onStop(String appName) {
        if (YOUTUBE.equalsIgnoreCase(appName)) {
            CastMediaShellActivity.stopSession(DIAL_SESSION, appName);
        }
    }
}
