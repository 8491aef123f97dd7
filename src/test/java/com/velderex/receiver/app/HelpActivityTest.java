/*
 * Checks two things. The help screen under a German locale falls back to the plain about.html
 * asset, because no localized page exists. The manifest's SETTING action resolves to
 * SettingActivity.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.velderex.receiver.castapp.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    @Config(qualifiers = "de-rDE")
    public void helpFallsBackFromLocalePagesToAboutHtml() throws Exception {
        List<String> docs = Arrays.asList(RuntimeEnvironment.getApplication().getAssets().list("docs"));
        // A precondition: if either localized page existed, the fallback would not be tested.
        assertFalse(docs.contains("about-de-rDE.html") || docs.contains("about-de.html"));
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = a.findViewById(R.id.about_content);
        // The page is loaded from the app's asset folder through the android_asset URL.
        assertEquals("file:///android_asset/docs/about.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void notificationSettingIntentOpensSettingActivity() {
        Intent intent = new Intent("com.velderex.receiver.castapp.SETTING");
        // resolveActivity goes through the manifest's intent filters, so this checks the declared
        // action rather than any code.
        assertEquals(SettingActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
    }
}
