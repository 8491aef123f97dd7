/*
 * Checks how the licence state shapes home start-up. An unpaid install within the trial sees a
 * trial dialog, and the activation screen closes at once. A purchase removes both, and the exit
 * dialog then offers to run in the background. An install whose first start lies eight days back
 * sees an expired dialog; cancelling it turns the receivers off and stops MeltaVoService. Every
 * test grants notifications and sets ignoreAwp, so only licence dialogs appear, and the static
 * purchase flag is reset after each one.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.velderex.receiver.castapp.R;

import java.util.concurrent.TimeUnit;

import meltavo.BillingLicenseThread;
import meltavo.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private VeldeRexAppImpl app;
    private SettingsStore settings;

    @Before
    public void setUp() {
        app = VeldeRexAppImpl.getInstance();
        settings = app.getSettings();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        settings.setIgnoreAwp(true);
    }

    @After
    public void tearDown() {
        // The purchase flag is static and would otherwise carry over into other test classes.
        BillingLicenseThread.setPurchasedForTest(false);
    }

    private HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The billing check runs on the DLNA service's looper; the one-second main idle then lets
        // home show any dialog that depends on it.
        shadowOf(app.getDlnaService().getLooper()).idle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return home;
    }

    /** The activation screen that home started, created as the system would. */
    private ActivationActivity activationStartedBy(HomeActivity home) {
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), started.getComponent().getClassName());
        // Only create() is run, which is enough to see whether activation finishes on its own.
        return Robolectric.buildActivity(ActivationActivity.class, started).create().get();
    }

    private static boolean runInBackgroundOffered(HomeActivity home) {
        home.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // A visible negative button on the exit dialog is taken as the run-in-background offer.
        return exit.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE;
    }

    @Test
    public void unpaidHomeShowsTrialDialogOnceBillingIsReady() {
        HomeActivity home = startHome();
        AlertDialog trial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.license_trial_title), shadowOf(trial).getTitle().toString());
        // Inside the trial the activation check finishes at once and the receivers stay on.
        assertTrue(activationStartedBy(home).isFinishing());
        assertTrue(settings.isAirPlayEnabled() && settings.isDlnaRendererEnabled() && settings.isChromecastEnabled());
        assertFalse(runInBackgroundOffered(home));
    }

    @Test
    public void boughtHomeShowsNoTrialDialog() {
        BillingLicenseThread.setPurchasedForTest(true);
        // The check has to run after the purchase flag is set and before home starts, so home sees
        // the bought state.
        app.getDlnaService().sendCheckMessage();
        HomeActivity home = startHome();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A bought home starts no activation screen at all.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(runInBackgroundOffered(home));
    }

    @Test
    public void unpaidHomePastTheTrialShowsExpiredDialogWhoseCancelTurnsReceiversOff() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(SettingsStore.KEY_FIRST_START,
                System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
        ActivationActivity activation = activationStartedBy(startHome());
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.license_expired_title), shadowOf(expired).getTitle().toString());
        // While the expired dialog is open, the activation screen stays up.
        assertFalse(activation.isFinishing());

        expired.cancel();
        // The cancel's effects are posted, so they are only visible after the main looper is
        // idled.
        ShadowLooper.idleMainLooper();
        assertTrue(activation.isFinishing());
        // All three receivers must be switched off in the settings, not just one of them.
        assertFalse(settings.isAirPlayEnabled() || settings.isDlnaRendererEnabled() || settings.isChromecastEnabled());
        assertEquals(MeltaVoService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
