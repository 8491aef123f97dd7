/*
 * Decides at launch whether the receiver may keep running, and then closes itself. In test mode it
 * clears the licensed flag and runs a license check. If the check grants no license, its callback
 * stops the receiver service and switches off AirPlay, DLNA and Chromecast before closing.
 * Otherwise the activity closes at once while the trial is valid, or shows an expiry dialog whose
 * cancel and buy actions do the same shutdown.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velderex.receiver.castapp.R;

import meltavo.BillingLicenseThread;
import meltavo.SettingsStore;

import license.LicenseManager;

public class ActivationActivity extends BaseActivity {

    private VeldeRexAppImpl app;
    private SettingsStore settings;
    private BillingLicenseThread license;


    /**
     * The service is stopped first and the three protocol settings cleared after it, so no
     * protocol is left enabled for a later start.
     */
    private void disableAndFinish() {
        app.stopReceiverService();
        settings.setAirPlayEnabled(false);
        settings.setDlnaRendererEnabled(false);
        settings.setChromecastEnabled(false);
        finish();
    }

    private void checkLicenseAndFinish() {
        if (!LicenseManager.isLicensed()) {
            disableAndFinish();
        } else {
            finish();
        }
    }

    @Override
    protected boolean shouldConfirmExit() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (VeldeRexAppImpl) getApplicationContext();
        license = app.getDlnaService();
        settings = app.getSettings();
        if (license.isTestMode()) {
            // Cleared before verify, so the callback and onPause see the app as unlicensed unless
            // the check grants a license.
            LicenseManager.setLicensed(false);
            LicenseManager.verify(this, () -> ActivationActivity.this.checkLicenseAndFinish());
        } else {
            if (!settings.isTrialValid()) {
                showExpiredDialog();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void onCancelDialog(DialogInterface dialog) {
        disableAndFinish();
    }

    private void openMarketPage(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the store page for this app's own package. If no activity can take the market
            // scheme, startActivity throws and the catch also skips disableAndFinish, so the
            // activity stays open.
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
            disableAndFinish();
        } catch (Throwable e) {
            //do nothing
        }
    }

    private void showExpiredDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.license_expired_title)
                .setMessage(R.string.license_expired)
                .setCancelable(true)
                .setOnCancelListener(dialog -> ActivationActivity.this.onCancelDialog(dialog))
                .setPositiveButton(getResources().getString(R.string.buy), (dialog, which) -> ActivationActivity.this.openMarketPage(dialog, which))
                .create()
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause while LicenseManager reports unlicensed turns the receivers off and closes the
        // activity, so moving away from the expiry dialog still shuts them down.
        if (!LicenseManager.isLicensed()) {
            disableAndFinish();
        }
    }
}
