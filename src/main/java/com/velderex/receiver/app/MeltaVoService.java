/*
 * Runs the media receivers in a service, in the foreground where possible, and exposes their
 * settings to bound clients. onCreate posts the notification, takes Wi-Fi and multicast locks and
 * registers a connectivity receiver. It then starts each protocol that the SettingsStore enables
 * on the controller taken from the application. onDestroy stops the protocols and undoes that
 * setup. Binder setters write the SettingsStore and then, where needed, restart or reconfigure the
 * matching protocol on the controller so that the change takes effect at once.
 */
package com.velderex.receiver.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.view.Surface;

import com.velderex.receiver.castapp.R;

import compat.NotificationChannelFactory;

import java.util.logging.Logger;

import meltavo.AirPlayReceiverInvokeHandler;
import meltavo.MeltaVoProcess;
import meltavo.NoopHelper;
import meltavo.OemDeviceDetector;
import meltavo.SettingsStore;

public class MeltaVoService extends Service {

    private static final Logger logger = Logger.getLogger(MeltaVoService.class.getName());
    private SettingsStore settings;
    private MeltaVoProcess receiver;
    /**
     * The multicast lock lets the Wi-Fi stack pass multicast packets to the app, and the
     * high-performance Wi-Fi lock keeps the radio at full power. Both are held from onCreate to
     * onDestroy.
     */
    private WifiManager.MulticastLock multicastLock;
    private WifiManager.WifiLock wifiLock;
    private NetworkStateReceiver networkReceiver;

    private VeldeRexAppImpl app;

    /**
     * Each lock object is created only while still null and is reused after that. Any Throwable is
     * swallowed, so the service keeps running even when the locks could not be taken.
     */
    private void acquireLocks() {
        try {
            WifiManager wifiMgr = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (multicastLock == null) {
                multicastLock = wifiMgr.createMulticastLock("MeltaVo");
            }
            if (wifiLock == null) {
                wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MeltaVo");
            }
            multicastLock.acquire();
            wifiLock.acquire();
        } catch (Throwable e) {
            // do nothing
        }
    }


    /**
     * Each method acts on the setting it names, and getters return what the paired setter stored.
     */
    private final MeltaVoApi.Stub binder = new MeltaVoApi.Stub() {
        @Override
        public void setOrientation(int value) {
            settings.setOrientation(value);
        }

        @Override
        public void registerCallback(MeltaVoApiCallback callback) {
            receiver.setPlaybackListener(callback);
        }

        // The record path, record flag and record-audio setters all call applyRecordSettings, so
        // the controller rereads the recording settings after each change.
        @Override
        public void setRecordPath(String value) {
            settings.setRecordPath(value);
            receiver.applyRecordSettings();
        }

        @Override
        public boolean isChromecastEnabled() {
            return settings.isChromecastEnabled();
        }

        @Override
        public String getAirPlayPassword() {
            return settings.getAirPlayPassword();
        }

        @Override
        public boolean isDlnaRendererEnabled() {
            return settings.isDlnaRendererEnabled();
        }

        @Override
        public boolean isDialEnabled() {
            return settings.isDialEnabled();
        }

        @Override
        public boolean isAirPlayBusy() {
            // Reads the static AirplayServer.callback and reports false while it is null.
            AirPlayReceiverInvokeHandler handler = (AirPlayReceiverInvokeHandler) airplay.AirplayServer.callback;
            if (handler != null) {
                return handler.isBusy();
            }
            return false;
        }

        @Override
        public String getRecordPath() {
            return settings.getRecordPath();
        }

        // The branch reads the stored value back instead of the argument, so the controller
        // follows whatever SettingsStore kept; the DIAL, AirPlay and DLNA toggles below work the
        // same way.
        @Override
        public void setChromecastEnabled(boolean value) {
            settings.setChromecastEnabled(value);
            if (settings.isChromecastEnabled()) {
                receiver.startCast();
            } else {
                receiver.stopCast();
            }
        }

        @Override
        public int getResolution() {
            return settings.getResolution();
        }

        @Override
        public void setResolution(int value) {
            settings.setResolution(value);
            receiver.applyResolutionSettings();
        }

        @Override
        public void releaseSession(long sessionId) {
            receiver.releaseSession(sessionId);
        }

        // A new name is applied by stopping and restarting that protocol, and only while it is
        // enabled. The DIAL, Chromecast and AirPlay name setters follow the same pattern.
        @Override
        public void setRendererFriendlyName(String value) {
            settings.setRendererFriendlyName(value);
            if (settings.isDlnaRendererEnabled()) {
                receiver.stopMediaRenderer();
                receiver.startMediaRenderer();
            }
        }

        @Override
        public String getOpenDialFriendlyName() {
            return settings.getOpenDialFriendlyName();
        }

        @Override
        public String getAirPlayDeviceName() {
            return settings.getAirPlayDeviceName();
        }

        @Override
        public void setOpenDialFriendlyName(String value) {
            settings.setOpenDialFriendlyName(value);
            if (settings.isDialEnabled()) {
                receiver.stopOpenDial();
                receiver.startOpenDial();
            }
        }

        @Override
        public boolean isBlockNewConnection() {
            return settings.isBlockNewConnection();
        }

        @Override
        public String getRendererFriendlyName() {
            return settings.getRendererFriendlyName();
        }

        @Override
        public String getChromecastFriendlyName() {
            return settings.getChromecastFriendlyName();
        }

        @Override
        public void setChromecastFriendlyName(String value) {
            settings.setChromecastFriendlyName(value);
            if (settings.isChromecastEnabled()) {
                receiver.stopCast();
                receiver.startCast();
            }
        }

        @Override
        public boolean isAirPlayEnabled() {
            return settings.isAirPlayEnabled();
        }

        @Override
        public boolean isMediaCodecEnabled() {
            return settings.isMediaCodecEnabled();
        }


        @Override
        public void setDialEnabled(boolean value) {
            settings.setDialEnabled(value);
            if (settings.isDialEnabled()) {
                receiver.startOpenDial();
            } else {
                receiver.stopOpenDial();
            }
        }

        @Override
        public boolean isAirTunesUiHidden() {
            return settings.isAirTunesUiHidden();
        }

        @Override
        public void setRecordAudio(boolean value) {
            settings.setRecordAudio(value);
            receiver.applyRecordSettings();
        }

        @Override
        public void setAirPlayDeviceName(String value) {
            settings.setAirPlayDeviceName(value);
            if (settings.isAirPlayEnabled()) {
                receiver.stopAirplay();
                receiver.startAirplay();
            }
        }

        // Only stored. Unlike the setters that call an apply or restart method, nothing on the
        // controller is told; the same holds for the media codec, notification, AirTunes UI and
        // orientation setters.
        @Override
        public void setPlaybackPlayer(int mode) {
            settings.setPlaybackPlayer(mode);
        }

        @Override
        public void setAirPlayEnabled(boolean value) {
            settings.setAirPlayEnabled(value);
            if (settings.isAirPlayEnabled()) {
                receiver.startAirplay();
            } else {
                receiver.stopAirplay();
            }
        }

        @Override
        public void setMediaCodecEnabled(boolean value) {
            settings.setMediaCodecEnabled(value);
        }

        @Override
        public void setAirPlayPassword(String value) {
            // A changed password is pushed to the running receiver through applyPinCode, without a
            // restart.
            settings.setAirPlayPassword(value);
            receiver.applyPinCode();
        }

        @Override
        public int getPlaybackPlayer() {
            return settings.getPlaybackPlayer();
        }

        @Override
        public void setDlnaRendererEnabled(boolean value) {
            settings.setDlnaRendererEnabled(value);
            if (settings.isDlnaRendererEnabled()) {
                receiver.startMediaRenderer();
            } else {
                receiver.stopMediaRenderer();
            }
        }

        @Override
        public void setRecord(boolean value) {
            settings.setRecord(value);
            receiver.applyRecordSettings();
        }

        @Override
        public boolean isRecordAudio() {
            return settings.isRecordAudio();
        }

        @Override
        public void setAudioLatency(int value) {
            settings.setAudioLatency(value);
            receiver.applySyncDelay();
        }

        @Override
        public int getAudioLatency() {
            return settings.getAudioLatency();
        }

        @Override
        public void setVideoSurface(long sessionId, Surface surface) {
            receiver.setVideoSurface(sessionId, surface);
        }

        @Override
        public boolean hasActiveAirPlaySession() {
            AirPlayReceiverInvokeHandler handler = (AirPlayReceiverInvokeHandler) airplay.AirplayServer.callback;
            if (handler != null) {
                return handler.hasActiveSession();
            }
            return false;
        }

        @Override
        public boolean isRecordEnabled() {
            return settings.isRecordEnabled();
        }

        @Override
        public boolean isNotificationHidden() {
            return settings.isNotificationHidden();
        }


        @Override
        public void setNotificationHidden(boolean value) {
            settings.setNotificationHidden(value);
        }

        @Override
        public void setAirTunesUiHidden(boolean value) {
            settings.setAirTunesUiHidden(value);
        }

        @Override
        public int getOrientation() {
            return settings.getOrientation();
        }


        @Override
        public void setBlockNewConnection(boolean value) {
            // Blocking new connections takes effect through applyHostName on the controller rather
            // than through a restart.
            settings.setBlockNewConnection(value);
            receiver.applyHostName();
        }

    };

    @Override
    public IBinder onBind(Intent intent) {

        // Every client gets the same binder, whatever the intent.
        return binder;
    }

    private void stopForegroundService() {
        stopForeground(true);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        logger.info("onCreate");
        // The application object must be a VeldeRexAppImpl, or this cast throws and the service
        // fails to start.
        app = (VeldeRexAppImpl) getApplicationContext();
        settings = app.getSettings();

        startForegroundNotification();
        acquireLocks();
        registerNetworkReceiver();

        // Each protocol starts only if its setting is on. The DMP and SMB client depend on
        // OemDeviceDetector.allowsAutoUpdate and allowsNightMode rather than on settings.
        receiver = app.getNetworkController();
        if (settings.isAirPlayEnabled()) {
            receiver.startAirplay();
        }
        if (settings.isDlnaRendererEnabled()) {
            receiver.startMediaRenderer();
        }
        if (settings.isChromecastEnabled()) {
            receiver.startCast();
        }
        if (settings.isDialEnabled()) {
            receiver.startOpenDial();
        }
        if (OemDeviceDetector.allowsAutoUpdate()) {
            receiver.startDmp();
        }
        if (OemDeviceDetector.allowsNightMode()) {
            receiver.startSmbClient();
        }
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy");
        // Each protocol, including AirTunes, is stopped without checking settings, so one switched
        // on later through the binder is stopped too.
        receiver.stopAirplay();
        receiver.stopAirtunes();
        receiver.stopMediaRenderer();
        receiver.stopCast();
        receiver.stopOpenDial();
        releaseLocks();
        stopForegroundService();
        unregisterNetworkReceiver();
        super.onDestroy();
    }

    /**
     * Each lock is released only if it was created. Any Throwable from release is swallowed, for
     * example when acquireLocks never managed to take the lock.
     */
    private void releaseLocks() {
        try {
            if (multicastLock != null) {
                multicastLock.release();
            }
            if (wifiLock != null) {
                wifiLock.release();
            }
        } catch (Throwable e) {
            // do nothing
        }
    }

    /**
     * The field is nulled so a second call does nothing. Below Android N it was never set, so
     * nothing is unregistered.
     */
    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    @Override
    public void onStart(Intent intent, int startid) {
        logger.finest("onStart");
    }

    /**
     * Returns START_NOT_STICKY when AirPlay, DLNA and Chromecast are all off, so the system does
     * not recreate the service after killing it; DIAL being on does not change this.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        if (!settings.isAirPlayEnabled() && !settings.isDlnaRendererEnabled() && !settings.isChromecastEnabled()) {
            return Service.START_NOT_STICKY;
        }
        return START_STICKY;
    }

    private void startForegroundNotification() {
        try {
            // The hidden-notification setting takes effect only below Android O; from O on, the
            // foreground notification is always attempted.
            if (!settings.isNotificationHidden() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent notificationIntent = new Intent("com.velderex.receiver.castapp.SETTING");
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE is passed only from Android M, the first level that has it.
                // Android S and later require a mutability flag on a PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)?0:PendingIntent.FLAG_IMMUTABLE);

                Notification.Builder builder;
                builder = new Notification.Builder(this);
                builder.setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle(getResources().getString(R.string.notificationbar_description))
                        .setContentIntent(pendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //channel for notification
                    setupNotificationChannel(builder);
                } else {
                    builder.setPriority(Notification.PRIORITY_LOW);
                }
                // startForeground needs a non-zero notification id, and id 1 is used for this one
                // notification.
                startForeground(1, builder.build());

            }

        } catch (Throwable e) {
            //do nothing
        }
    }

    /**
     * The channel uses IMPORTANCE_LOW, matching the PRIORITY_LOW used below O. Creating a channel
     * whose id already exists leaves it in place, so running this on each onCreate is fine.
     */
    private void setupNotificationChannel(Notification.Builder builder) {
        try {
            NoopHelper.doNothing();
            String channelId = "MeltaVo";
            String channelName = "MeltaVo";
            NotificationChannel notificationChannel = NotificationChannelFactory.create(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            NotificationManager service = getSystemService(NotificationManager.class);
            service.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelId);
        } catch (Throwable e) {
            //do nothing;
        }
    }

    private void registerNetworkReceiver() {
        // Registered only on Android N and later, where connectivity broadcasts reach an app only
        // through a receiver registered at runtime. Below N, networkReceiver stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkReceiver = new NetworkStateReceiver();
            registerReceiver(networkReceiver, filter);
        }
    }

}
