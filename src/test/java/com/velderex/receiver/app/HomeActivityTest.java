/*
 * Exercises HomeActivity's start-up and navigation on phone and TV. On a phone it shows
 * HomeFragment, asks for the notification permission, then starts MeltaVoService and offers the
 * overlay permission prompt. With the leanback feature it shows GuideFragment, whose actions are
 * chosen by id. The helpers search the fragment's view tree for texts. Several tests grant
 * notifications and set ignoreAwp first, so no permission dialog or overlay prompt gets in the
 * way.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velderex.receiver.castapp.R;

import java.util.ArrayList;
import java.util.List;

import meltavo.AboutFragment;
import meltavo.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private HomeActivity start() {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Work that the activity posts during setup, such as dialogs, runs only when the main
        // looper is idled.
        shadowOf(a.getMainLooper()).idle();
        return a;
    }

    /**
     * Collects the text of every TextView in depth-first order, visible or not.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Depth-first search that returns the first TextView whose text matches exactly, or null when
     * none does.
     */
    private static View viewWithText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Fragment shown(HomeActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void assertExitDialogStopsService(HomeActivity a) {
        // Whatever dialog was shown last must be the exit dialog, whose positive button is
        // labelled with the exit string.
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.exit), exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        // Confirming stops MeltaVoService and finishes the activity.
        assertEquals(MeltaVoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void phoneHomeShowsNameAsksNotificationsThenPromptsOverlayAndStartsService() {
        HomeActivity a = start();
        Fragment f = shown(a);
        assertTrue(f instanceof HomeFragment);
        List<String> shownTexts = new ArrayList<>();
        texts(f.getView(), shownTexts);
        assertTrue(shownTexts.contains(VeldeRexAppImpl.getInstance().getSettings().getCastName()));
        assertTrue(shownTexts.contains(a.getString(R.string.ready_to_cast)));

        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, req.requestedPermissions[0]);
        // Until the permission request is answered, neither the service nor the overlay prompt
        // appears.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // denied or not, the answer goes on to the overlay prompt and the service
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(MeltaVoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dlna_setting_alert_window_tips), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        ShadowActivity.IntentForResult overlay = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // The overlay settings screen is opened for this package through a "package:" URI.
        assertEquals("package:" + a.getPackageName(), overlay.intent.getDataString());
    }

    @Test
    public void ignoringTheOverlayPromptIsKeptForLaterLaunches() {
        // Granting the permission up front skips the request, so the overlay prompt is the first
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        HomeActivity a = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(a.getMainLooper()).idle();
        // The neutral button stores ignoreAwp in the settings, where later launches read it.
        assertTrue(VeldeRexAppImpl.getInstance().getSettings().isIgnoreAwp());
        // The recorded dialog is reset so that null below means the second launch showed no
        // prompt.
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void homeButtonsMenuKeyAndBack() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With ignoreAwp already set, no overlay prompt is shown, so the buttons can be clicked
        // directly.
        VeldeRexAppImpl.getInstance().getSettings().setIgnoreAwp(true);
        HomeActivity a = start();
        View root = shown(a).getView();

        viewWithText(root, a.getString(R.string.dlna_guide_setting_action_title)).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // onKeyDown returns true because the menu key is consumed; it opens settings just as the
        // button does.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        viewWithText(root, a.getString(R.string.dlna_guide_help_action_title)).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.onBackPressed();
        assertExitDialogStopsService(a);
    }

    @Test
    public void tvHomeShowsGuideWithWorkingActions() {
        // The leanback feature makes home show the TV guide instead of HomeFragment.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        VeldeRexAppImpl.getInstance().getSettings().setIgnoreAwp(true);
        HomeActivity a = start();
        GuideFragment guide = (GuideFragment) shown(a);
        List<String> shownTexts = new ArrayList<>();
        texts(guide.getView(), shownTexts);
        assertTrue(shownTexts.contains(VeldeRexAppImpl.getInstance().getSettings().getCastName()));

        // Guided action ids: 1 opens settings, 2 shows the about page, and 3 asks to exit.
        guide.onGuidedActionClicked(guide.findActionById(1L));
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        guide.onGuidedActionClicked(guide.findActionById(2L));
        shadowOf(a.getMainLooper()).idle();
        Fragment about = shown(a);
        assertTrue(about instanceof AboutFragment);
        WebView web = about.getView().findViewById(R.id.about_content);
        assertEquals("file:///android_asset/docs/about.html", shadowOf(web).getLastLoadedUrl());
        // The about page is pushed onto the back stack, so back returns to the guide, whose
        // actions still work afterwards.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        a.onBackPressed();
        shadowOf(a.getMainLooper()).idle();
        guide.onGuidedActionClicked(guide.findActionById(3L));
        assertExitDialogStopsService(a);
    }
}
