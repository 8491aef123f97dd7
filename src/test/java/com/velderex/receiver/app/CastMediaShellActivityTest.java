/*
 * Covers Cast web apps, which open in CastMediaShellActivity when the engine reports an "APP"
 * event. The first test starts the bridge from a temporary config directory and checks that the
 * page loads with the configured headers. It then checks that the bridge info script is injected
 * once per page load, and that a setHeader call for the same id closes the screen. The second test
 * checks the five-minute trial cut-off for unpaid apps, and that app id "233637DE" is exempt from
 * it.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.media.bridge.MediaBridge;
import com.velderex.receiver.castapp.R;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import meltavo.SettingsStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CastMediaShellActivityTest extends CastScreenTest {

    @Test
    public void webAppOpensWithHeadersGetsTheScriptOncePerPageAndCloses() throws Exception {
        VeldeRexAppImpl app = VeldeRexAppImpl.getInstance();
        // The preference is written straight to the default shared preferences before the activity
        // starts, so the activity sees it when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsStore.KEY_JS_ENABLED, true).commit();
        File dir = Files.createTempDirectory("cast").toFile();
        // The headers object in config.json is what the WebView is expected to send as additional
        // HTTP headers with the first load.
        Files.write(new File(dir, "config.json").toPath(), "{\"headers\":{\"X-Cast\":\"1\"}}".getBytes());
        // Later in this test, the info string that getInfo returns must contain the "udn-1" passed
        // here.
        MediaBridge.init(app, dir.getPath(), "TV", "udn-1", 0, 0);
        String url = "http://127.0.0.1:9/receiver.html";
        CastMediaShellActivity a = launched(CastMediaShellActivity.class,
                engine(() -> MediaBridge.reportEvent(12, "APP", url, "rec", "1")));
        WebView web = a.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("X-Cast", "1"), shadowOf(web).getLastAdditionalHttpHeaders());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Requesting the receiver framework script is what triggers injection; the evaluation is
        // posted to the main thread, hence the idle that follows.
        client.shouldInterceptRequest(web, "http://127.0.0.1:9/cast_receiver_framework.js");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaBridge.getInfo(), shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(MediaBridge.getInfo().contains("udn-1"));
        // Evaluating a marker lets the next check tell whether the bridge info was injected a
        // second time.
        web.evaluateJavascript("page", null);
        client.shouldInterceptRequest(web, "http://127.0.0.1:9/cast_receiver.js");
        shadowOf(Looper.getMainLooper()).idle();
        // A second script request on the same page injects nothing, so the marker is still the
        // last evaluated script.
        assertEquals("page", shadowOf(web).getLastEvaluatedJavascript());
        // A new page start resets the once-per-page rule, so the next script request injects the
        // info again.
        client.onPageStarted(web, url, null);
        client.shouldInterceptRequest(web, "http://127.0.0.1:9/cast_receiver.js");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaBridge.getInfo(), shadowOf(web).getLastEvaluatedJavascript());

        drive(engine(() -> MediaBridge.setHeader(12, "APP")));
        assertTrue(a.isFinishing());
        // Releasing the bridge keeps this test's init state from leaking into later tests.
        MediaBridge.release();
    }

    @Test
    public void unpaidWebAppEndsAfterFiveMinutesExceptTheFreeApp() throws Exception {
        CastMediaShellActivity paidApp = launched(CastMediaShellActivity.class,
                engine(() -> MediaBridge.reportEvent(13, "APP", "http://127.0.0.1:9/a.html", "rec", "1")));
        // At 299 seconds the app must still be open; one more second brings the total to 300
        // seconds, the five-minute limit.
        ShadowLooper.idleMainLooper(299, TimeUnit.SECONDS);
        assertFalse(paidApp.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(paidApp.isFinishing());
        // On the cut-off the user sees a toast carrying the trial title.
        assertEquals(paidApp.getString(R.string.license_trial_title), ShadowToast.getTextOfLatestToast());

        CastMediaShellActivity freeApp = launched(CastMediaShellActivity.class,
                engine(() -> MediaBridge.reportEvent(14, "233637DE", "http://127.0.0.1:9/b.html", "rec", "1")));
        // Ten minutes is twice the trial limit, so any cut-off would have happened by now.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertFalse(freeApp.isFinishing());
    }
}
