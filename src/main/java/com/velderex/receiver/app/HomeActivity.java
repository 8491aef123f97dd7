/*
 * Runs the launch screen: onCreate picks a start fragment, then asks for the notification
 * permission where the platform needs it. When that request ends, or when nothing is missing, it
 * may show the overlay dialog and it starts MeltaVoService. The overlay dialog's buttons, the
 * settings result and the no-dialog path all schedule pollTask on the shared handler. pollTask
 * waits for the license thread and, when isTrialExpired holds, shows the trial dialog and opens
 * ActivationActivity. The back key on an empty fragment back stack shows the exit dialog, whose
 * choice decides whether the service is stopped.
 */
package com.velderex.receiver.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.microsoft.appcenter.analytics.Analytics;
import com.velderex.receiver.castapp.R;

import java.util.ArrayList;

import meltavo.MeltaVoProcess;
import meltavo.BillingLicenseThread;
import meltavo.DeviceUtilities;
import meltavo.HomeFragment;
import meltavo.SettingsStore;
import util.Logger2;

/**
 * Start screen: shows the start fragment, asks for the notification permission
 * and starts the receiver service.
 */
public class HomeActivity extends AppCompatActivity {
    private static final String TAG = "HomeActivity";
    /**
     * Request codes tell the two kinds of result apart: 10000 comes back in
     * onRequestPermissionsResult and 10001 in onActivityResult after the overlay settings screen.
     */
    private static final int PERMISSION_REQUEST_CODE = 10000;
    private static final int REQUEST_DRAW_OVERLAY = 10001;
    /**
     * Fetched in onCreate; getNetworkController creates and starts the process on first use.
     */
    private MeltaVoProcess networkController;
    private SettingsStore settings;
    /**
     * The application already creates and starts this thread in its own onCreate, so the getter
     * returns that instance.
     */
    private BillingLicenseThread dlnaService;
    private VeldeRexAppImpl app;
    /**
     * Built during field setup on the main thread, so posted tasks run on the UI thread; onDestroy
     * clears every pending task.
     */
    private Handler handler = new Handler();
    /**
     * Polls once a second until the license thread reports ready. Unless the app is bought it then
     * shows the trial dialog and starts ActivationActivity, which checks the trial's end. It never
     * reschedules itself after that.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Retries every 1000 ms while not ready; e.g. a thread that becomes ready 2.5 s after
            // scheduling is seen on the third run, at 3 s.
            if (!dlnaService.isReady()) {
                handler.postDelayed(this, 1000);
            } else {
                if (isTrialExpired()) {
                    showTrialDialog();
                    startActivity(new Intent(HomeActivity.this, ActivationActivity.class));
                }
            }
        }
    };

    /**
     * Back and outside taps do not close it, so one of the two buttons must; the positive one only
     * dismisses, the negative one starts the purchase flow.
     */
    private void showTrialDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.license_trial_title)
                .setMessage(R.string.license_trial)
                .setCancelable(false)
                .setPositiveButton(R.string.try_it, HomeActivity::ignoreDialog)
                .setNegativeButton(getResources().getString(R.string.buy), this::onPurchaseClicked)
                .create().show();
    }

    private void scheduleCheck() {
        // Removing the pending run first keeps a single poll chain alive when several dialog paths
        // call this.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 1000);
    }

    private void startReceiverService() {
        try {
            // From API 26 a service started this way must call startForeground soon; any failure
            // here, such as the platform refusing the start, is logged and the activity carries
            // on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, MeltaVoService.class));
            } else {
                startService(new Intent(this, MeltaVoService.class));
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "", e);
        }
    }

    private void openSettings() {
        // A failure to open the settings screen is swallowed, so the menu key then does nothing.
        try {
            startActivity(new Intent(this, SettingActivity.class));
        } catch (Throwable e) {
            // ignore
        }
    }

    private void showOverlayPrompt() {
        // The prompt appears only on API 29 and up, only without the overlay permission and only
        // if the user has not chosen to ignore it; its buttons resume the flow, so the early
        // return keeps polling from being scheduled twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Settings.canDrawOverlays(this)) {
                if (!settings.isIgnoreAwp()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.dlna_setting_alert_window_tips)
                            .setCancelable(true)
                            .setPositiveButton(R.string.preferences, this::openOverlaySettings)
                            .setNeutralButton(R.string.dlna_setting_ignore, this::disableOverlayPrompt)
                            .setNegativeButton(getResources().getString(android.R.string.cancel), this::dismissOverlayPrompt)
                            .create().show();
                    return;
                }
            }
        }
        scheduleCheck();
    }

    private void requestPermissions() {
        ArrayList<String> permissions = new ArrayList<>();

        // request missing permissions in list
        ArrayList<String> toBeAsked = new ArrayList<>();
        // On API 33 and up posting notifications is a runtime permission; below that the list
        // stays empty and the else branch runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                toBeAsked.add(permission);
            }
        }
        // When the request is made, the flow continues in onRequestPermissionsResult instead of
        // here.
        if (toBeAsked.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this,
                    toBeAsked.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        } else {
            showOverlayPrompt();
            startReceiverService();
        }
    }

    private void setupFragment(Bundle savedInstanceState) {
        setContentView(R.layout.activity_home);

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // placed only on first creation.
        if (savedInstanceState == null) {
            Fragment startingFragment;
            if (DeviceUtilities.isTvDevice(this)) {
                startingFragment = new GuideFragment();
            } else {
                startingFragment = new HomeFragment();
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, startingFragment)
                    .commit();
        }
    }

    private boolean isTrialExpired() {
        // True for every return value other than 1; the store is queried again on each call.
        return settings.resetIabLicense() != 1;
    }

    private void openOverlaySettings(DialogInterface dialog, int ignore) {
        try {
            // Tries this app's page of the overlay permission screen, then the general app list;
            // if both fail no result will arrive, so polling is scheduled directly.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_DRAW_OVERLAY);
        } catch (Throwable t1) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                startActivityForResult(intent, REQUEST_DRAW_OVERLAY);
            } catch (Throwable e) {
                Logger2.warning(TAG, "", e);
                scheduleCheck();
            }
        }
    }

    private void disableOverlayPrompt(DialogInterface dialog, int ignore) {
        // Saved so later launches skip the prompt at the isIgnoreAwp check.
        settings.setIgnoreAwp(true);
        scheduleCheck();
    }

    private void dismissOverlayPrompt(DialogInterface dialog, int ignore) {
        scheduleCheck();
    }

    private void stopAndExit(DialogInterface dialog, int ignore) {
        try {
            // A failure to stop the service does not keep the activity open.
            stopService(new Intent(this, MeltaVoService.class));
        } catch (Throwable ignored) {}
        finish();
    }

    private void exitApp(DialogInterface dialog, int ignore) {
        // Finishes only this screen and leaves the service running.
        finish();
    }

    /**
     * Empty: the dialog closes on its own after the click.
     */
    private static void ignoreDialog(DialogInterface dialog, int ignore) {
    }

    private void onPurchaseClicked(DialogInterface d, int ignore) {
        Analytics.trackEvent("CastReceiver Purchase");
        startPurchaseFlow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so polling resumes whether or not the permission was
        // granted.
        if (requestCode == REQUEST_DRAW_OVERLAY) {
            scheduleCheck();
        }
    }

    @Override
    public void onBackPressed() {
        // Fragments on the back stack are popped first; only an empty stack asks to exit.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            showExitDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = VeldeRexAppImpl.getInstance();
        networkController = app.getNetworkController();
        settings = app.getSettings();
        dlnaService = app.getDlnaService();
        Analytics.trackEvent("CastReceiver Start");
        setupFragment(savedInstanceState);
        requestPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware menu key opens settings and consumes the event; other keys get the
            // default handling.
            case KeyEvent.KEYCODE_MENU: {
                openSettings();
                return true;
            }
            default: {
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are not read: the overlay step and the service start run even if
        // notifications were denied.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                showOverlayPrompt();
                startReceiverService();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setCancelable(true)
                .setPositiveButton(R.string.exit, this::stopAndExit);

        // The run-in-background choice appears only when isTrialExpired is false; otherwise exit,
        // which stops the service, is the only button.
        if (!isTrialExpired()) {
            builder.setNegativeButton(getResources().getString(R.string.run_in_background), this::exitApp);
        }
        builder.create().show();
    }

    public void startPurchaseFlow() {
        // Hands this activity to the license thread for the purchase query.
        dlnaService.queryInventory(this);
    }

}
