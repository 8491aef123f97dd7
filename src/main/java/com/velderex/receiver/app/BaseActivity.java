/*
 * Shared base for the app's activities: it turns back navigation into a two-press exit, offers
 * static helpers that pad a window's decor view by the overscan values in the app settings, and
 * pulses a wake lock on creation. Subclasses tune the exit flow through three hooks: one decides
 * whether confirmation applies, one runs just before the activity is allowed to close, and one
 * shows the prompt after the first press.
 */
package com.velderex.receiver.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velderex.receiver.castapp.R;

import meltavo.DeviceUtilities;
import meltavo.SettingsStore;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Wall-clock time of the last back press in milliseconds; it starts at 0, so the first press
     * is always far more than 4000 ms later and only shows the prompt.
     */
    private long lastBackPressTime;

    protected boolean shouldConfirmExit() {
        return true;
    }

    protected void onExitConfirmed() {
    }

    protected void showDoubleBackExitToast() {
        Toast.makeText(this, R.string.dlna_setting_double_click_exit_play_toast, Toast.LENGTH_LONG).show();
    }

    // When exit confirmation is enabled, a second back press within 4 seconds is needed to leave.
    @Override
    public void onBackPressed() {
        if (shouldConfirmExit()) {
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime > 4000) {
                showDoubleBackExitToast();
            } else {
                onExitConfirmed();
                super.onBackPressed();
            }
            // Stored on both branches, so each press restarts the window: a press at 0 ms prompts,
            // one at 5000 ms prompts again rather than exiting, and one at 8000 ms exits.
            lastBackPressTime = now;
        } else {
            super.onBackPressed();
        }
    }

    static void applyDecorPadding(Activity activity) {
        // Any failure reading the settings or the window is swallowed, leaving the decor view
        // unpadded.
        try {
            SettingsStore settings = VeldeRexAppImpl.getInstance().getSettings();
            int horizontalOverscan = settings.getHorizontalOverscan();
            int verticalOverscan = settings.getVerticalOverscan();
            View decorView = activity.getWindow().getDecorView();
            // Zero on both axes leaves the existing padding in place; otherwise the same value
            // goes on left and right and on top and bottom, so 20 and 10 give (20, 10, 20, 10).
            if (horizontalOverscan != 0 || verticalOverscan != 0) {
                decorView.setPadding(horizontalOverscan, verticalOverscan, horizontalOverscan, verticalOverscan);
            }
        } catch (Throwable e) {
        }
    }

    static void applyDecorPaddingOnResume(Activity activity) {
        try {
            SettingsStore settings = VeldeRexAppImpl.getInstance().getSettings();
            int horizontalOverscan = settings.getHorizontalOverscan();
            int verticalOverscan = settings.getVerticalOverscan();
            View decorView = activity.getWindow().getDecorView();
            if (horizontalOverscan != 0 || verticalOverscan != 0) {
                decorView.setPadding(horizontalOverscan, verticalOverscan, horizontalOverscan, verticalOverscan);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtilities.pulseWakeLock(this);
    }
}
