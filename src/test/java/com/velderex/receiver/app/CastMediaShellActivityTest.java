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
import meltavo.SettingsStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastMediaShellActivityTest extends CastScreenTest {

    @Test
    public void webAppOpensWithHeadersGetsTheScriptOncePerPageAndCloses() throws Exception {
        VeldeRexAppImpl app = VeldeRexAppImpl.getInstance();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsStore.KEY_JS_ENABLED, true).commit();
        File dir = Files.createTempDirectory("cast").toFile();
        Files.write(new File(dir, "config.json").toPath(), "{\"headers\":{\"X-Cast\":\"1\"}}".getBytes());
        MediaBridge.init(app, dir.getPath(), "TV", "udn-1", 0, 0);
        String url = "http://127.0.0.1:9/receiver.html";
        CastMediaShellActivity a = launched(CastMediaShellActivity.class,
                engine(() -> MediaBridge.reportEvent(12, "APP", url, "rec", "1")));
        WebView web = a.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("X-Cast", "1"), shadowOf(web).getLastAdditionalHttpHeaders());

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldInterceptRequest(web, "http://127.0.0.1:9/cast_receiver_framework.js");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaBridge.getInfo(), shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(MediaBridge.getInfo().contains("udn-1"));
        web.evaluateJavascript("page", null);
        client.shouldInterceptRequest(web, "http://127.0.0.1:9/cast_receiver.js");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("page", shadowOf(web).getLastEvaluatedJavascript());
        client.onPageStarted(web, url, null);
        client.shouldInterceptRequest(web, "http://127.0.0.1:9/cast_receiver.js");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaBridge.getInfo(), shadowOf(web).getLastEvaluatedJavascript());

        drive(engine(() -> MediaBridge.setHeader(12, "APP")));
        assertTrue(a.isFinishing());
        MediaBridge.release();
    }
}
