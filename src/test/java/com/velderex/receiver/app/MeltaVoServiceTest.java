/*
 * Robolectric tests of MeltaVoService. The first test creates the service and checks the things it
 * sets up: a foreground notification on the "MeltaVo" channel, its multicast and Wi-Fi locks, a
 * NetworkStateReceiver for connectivity changes, and the enabled receivers on the network
 * controller's looper. Destroying the service must undo all of these. The second test drives the
 * service's binder with raw parcel transactions: it writes each setting, reads it back from shared
 * preferences and through its getter code, toggles each enable switch, and registers a remote
 * callback. Receiver state is read by reflection from the controller's boolean fields, so that
 * looper must be idled before each read.
 */
package com.velderex.receiver.app;

import static meltavo.SettingsStore.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import airplay.AirplayServer;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.*;
import app.media.bridge.MediaBridge;
import discovery.ServiceAdvertiser;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import androidx.preference.PreferenceManager;
import meltavo.SettingsStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MeltaVoServiceTest {
    private final VeldeRexAppImpl app = (VeldeRexAppImpl) RuntimeEnvironment.getApplication();
    private final SettingsStore settings = app.getSettings();
    /**
     * Each test sets this; it is nulled once a test destroys the service itself, so tearDown only
     * destroys a service that is still created.
     */
    private ServiceController<MeltaVoService> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
            // Stop work queued on the controller's looper runs before the advertiser is released;
            // otherwise it would run in the next test.
            idle();
        }
        ServiceAdvertiser.release();
    }

    /**
     * The network controller starts and stops receivers on its own looper, so the flags show a
     * request only after its queued tasks have run.
     */
    private void idle() {
        shadowOf(app.getNetworkController().getLooper()).idle();
    }

    private boolean running(String flag) {
        // Reads a private boolean field by name, so a renamed field fails at run time rather than
        // at compile time.
        return ReflectionHelpers.getField(app.getNetworkController(), flag);
    }

    private static boolean held(MeltaVoService service, String lock) {
        // Takes the named lock field from the service and calls its isHeld by reflection.
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service, lock), "isHeld");
    }

    private boolean networkReceiverRegistered() {
        // True only when a registered receiver is a NetworkStateReceiver and its filter carries
        // CONNECTIVITY_ACTION; a receiver registered for other actions does not count.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof NetworkStateReceiver
                && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void startTakesLocksAndStartsEnabledReceiversDestroyStopsThem() {
        settings.setDlnaRendererEnabled(false);
        settings.setDialEnabled(true);
        controller = Robolectric.buildService(MeltaVoService.class).create();
        MeltaVoService service = controller.get();
        assertEquals("MeltaVo", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertTrue(held(service, "multicastLock") && held(service, "wifiLock") && networkReceiverRegistered());
        // The notification, locks and network receiver are in place straight after create, while
        // the receivers start only once the controller's looper runs.
        idle();
        assertTrue(running("airplayRunning") && running("castRunning") && running("openDialStarted"));
        assertFalse(running("rendererStarted") || running("airtunesRunning"));
        // sticky only while AirPlay, the renderer or Cast is on
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        settings.setAirPlayEnabled(false);
        settings.setChromecastEnabled(false);
        // With AirPlay and Cast now off and the renderer off since the start, none of the three is
        // on, so the service is not sticky; DIAL still being on does not count.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 2));

        controller.destroy();
        controller = null;
        idle();
        assertFalse(running("airplayRunning") || running("castRunning") || running("openDialStarted"));
        assertFalse(held(service, "multicastLock") || held(service, "wifiLock") || networkReceiverRegistered());
    }

    /**
     * Builds the transaction the way an AIDL proxy does: interface token first, then the
     * arguments. readException rethrows any exception the service wrote, and leaves the reply
     * positioned at the result.
     */
    private static Parcel call(IBinder b, int code, Consumer<Parcel> args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.velderex.receiver.app.MeltaVoAPI");
        args.accept(data);
        // transact returns false for a code the stub does not handle, which fails the test here.
        assertTrue(b.transact(code, data, reply, 0));
        reply.readException();
        return reply;
    }

    private static Parcel call(IBinder b, int code) throws Exception {
        return call(b, code, p -> {});
    }

    @Test
    public void binderAnswersEveryCodeOverParcels() throws Exception {
        controller = Robolectric.buildService(MeltaVoService.class).create();
        IBinder b = controller.get().onBind(new Intent());

        // {setter, getter, value, the setting the setter's body names}
        Object[][] table = {{1, 2, "a", KEY_DIAL_NAME}, {5, 6, "b", KEY_CAST_NAME}, {9, 10, "c", KEY_RENDERER_NAME},
                {13, 14, "d", KEY_AIRPLAY_NAME}, {17, 18, "e", KEY_AIRPLAY_PASSWORD}, {33, 34, app.getFilesDir() + "/rec", KEY_RECORD_PATH},
                {20, 19, true, KEY_BLOCK_NEW_CONNECTION}, {29, 30, true, KEY_RECORD}, {31, 32, true, KEY_RECORD_AUDIO},
                {37, 38, true, KEY_AIRTUNES_UI_HIDDEN}, {39, 40, false, KEY_MEDIA_CODEC_ENABLED},
                {41, 42, true, KEY_NOTIFICATION_HIDDEN}, {23, 24, 700, KEY_PLAYBACK_PLAYER}, {25, 26, 701, KEY_RESOLUTION},
                {27, 28, 702, KEY_ORIENTATION}, {35, 36, 703, KEY_AUDIO_LATENCY}};
        // Each row is written with its setter code: a string as writeString, a boolean as int 1 or
        // 0, an integer as int. For {20, 19, true, KEY_BLOCK_NEW_CONNECTION} code 20 gets 1,
        // preferences must then hold Boolean true, and code 19 must return 1.
        for (Object[] t : table) {
            Object v = t[2];
            call(b, (int) t[0], p -> {
                if (v instanceof String) p.writeString((String) v);
                else p.writeInt(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v);
            });
            assertEquals(v, PreferenceManager.getDefaultSharedPreferences(app).getAll().get((String) t[3]));
            Parcel r = call(b, (int) t[1]);
            // The reply is read back in the same type order the value was written in.
            assertEquals(v, v instanceof String ? r.readString() : v instanceof Boolean ? (Object) (r.readInt() != 0) : r.readInt());
        }
        // The last row wrote 703 under KEY_AUDIO_LATENCY, and the server's sync delay is expected
        // to follow it, so that setter also reaches AirplayServer.
        assertEquals(703, AirplayServer.getSyncDelay());

        // the enable switches start and stop their receivers
        String[] flags = {"airplayRunning", "castRunning", "rendererStarted", "openDialStarted"};
        // Pairs of {setter, getter} in the same order as flags; for example 15 switches
        // airplayRunning and 16 reads it back.
        int[][] switches = {{15, 16}, {7, 8}, {11, 12}, {3, 4}};
        for (int i = 0; i < 4; i++) {
            // Each switch goes off and then on, and the looper is idled between, because the start
            // or stop is queued rather than done inside the transaction.
            for (int v : new int[] {0, 1}) {
                int code = switches[i][0];
                call(b, code, p -> p.writeInt(v));
                idle();
                assertEquals(v == 1, running(flags[i]));
                assertEquals(v, call(b, switches[i][1]).readInt());
            }
        }

        // Codes 21 and 22 must both return 0 before any AirTunes start, and 21 must return 1 after
        // the server's onAirTunesStart callback.
        assertEquals(0, call(b, 21).readInt());
        assertEquals(0, call(b, 22).readInt());
        AirplayServer.callback.onAirTunesStart();
        assertEquals(1, call(b, 21).readInt());

        // 43: a callback living behind another binder gets the Cast engine's events
        List<String> got = new ArrayList<>();
        // Answers as a callback binder from another process would: it enforces the callback
        // interface token, logs the call and replies with no exception.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.velderex.receiver.app.MeltaVoAPICallback");
                // Logs the code as an offset from FIRST_CALL_TRANSACTION. Offset 1 carries one
                // string; the other offsets carry a long and then a string. For example,
                // addMeta(7, "tag", ...) arrives as "2:7:tag".
                got.add((code - FIRST_CALL_TRANSACTION) + ":" + (code == FIRST_CALL_TRANSACTION + 1
                        ? data.readString() : data.readLong() + ":" + data.readString()));
                reply.writeNoException();
                // The int 0 is the value the service reads back as the callback's result.
                reply.writeInt(0);
                return true;
            }
        };
        // Code 43 registers the remote binder, passed with writeStrongBinder, as the service's
        // callback.
        call(b, 43, p -> p.writeStrongBinder(remote));
        MediaBridge.addMeta(7, "tag", "rec");
        assertFalse(MediaBridge.canPlay2(7, "http://media", "c1"));
        // The order matters: the metadata event comes first, then the playback query with its URL.
        assertEquals(List.of("2:7:tag", "1:http://media"), got);

        // Codes 44 and 45 take the same id, 7, as a long, and 44 also takes an int; they are
        // checked only to complete without an exception.
        call(b, 44, p -> { p.writeLong(7); p.writeInt(0); });
        call(b, 45, p -> p.writeLong(7));
    }
}
