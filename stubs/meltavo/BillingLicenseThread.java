// Stand-in for the in-app billing service (the store's billing client, which cannot be had here).
// It always answers "not bought": each check stores purchase state 0 in the settings. Only a
// test's own call to setPurchasedForTest may make it answer bought.
package meltavo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import util.Logger2;

public class BillingLicenseThread extends HandlerThread {

    private static final String TAG = "BillingLicenseThread";

    private static volatile boolean purchasedForTest;

    private final SettingsStore settings;

    private volatile boolean ready;

    private Handler handler;

    public BillingLicenseThread(Context context) {
        super(TAG);
        settings = new SettingsStore(context);
    }

    /**
     * For tests only: makes the following checks answer bought (true) or not bought (false).
     * No main code calls this.
     */
    public static void setPurchasedForTest(boolean purchased) {
        purchasedForTest = purchased;
    }

    @Override
    protected void onLooperPrepared() {
        // The first check runs as soon as the thread is up.
        check();
    }

    private void check() {
        settings.setIabLicense(purchasedForTest ? 1 : 0);
        ready = true;
    }

    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(getLooper());
        }
        return handler;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isTestMode() {
        return false;
    }

    public void sendCheckMessage() {
        getHandler().post(this::check);
    }

    /** The purchase flow: the purchase does not happen, and the state is checked again. */
    public void queryInventory(Activity activity) {
        Logger2.info(TAG, "purchase not completed");
        sendCheckMessage();
    }
}
