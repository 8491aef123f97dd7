/*
 * Sends boot, package-replaced and command broadcasts to the application, then checks the stored
 * switches, the network controller's running flags and which service was started or stopped. Each
 * command carries a cmd extra and at most one string argument.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import androidx.preference.PreferenceManager;
import discovery.ServiceAdvertiser;
import java.util.Collections;
import java.util.List;
import meltavo.SettingsStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {
    private final VeldeRexAppImpl app = (VeldeRexAppImpl) RuntimeEnvironment.getApplication();
    private final SettingsStore settings = app.getSettings();

    @After
    public void tearDown() {
        ServiceAdvertiser.release();
    }

    /**
     * The broadcast is delivered on the main looper, and work handed to the network controller
     * runs on the controller's own looper, so both are idled before the asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app.getNetworkController().getLooper()).idle();
    }

    private void command(String cmd, String key, String value) {
        send(new Intent("com.velderex.receiver.action.COMMAND").putExtra("cmd", cmd).putExtra(key, value));
    }

    /**
     * Reads a private boolean of the controller by its name, so renaming that field makes this
     * test fail at run time.
     */
    private boolean running(String flag) {
        return ReflectionHelpers.getField(app.getNetworkController(), flag);
    }

    // the five switches and their receivers
    private List<Boolean> all() {
        // Five setting switches followed by the five matching running flags: ten values that start
        // and stop together.
        return List.of(settings.isAirPlayEnabled(), settings.isAirTunesEnabled(), settings.isChromecastEnabled(),
                settings.isDialEnabled(), settings.isDlnaRendererEnabled(), running("airplayRunning"),
                running("airtunesRunning"), running("castRunning"), running("openDialStarted"), running("rendererStarted"));
    }

    private String startedService() {
        // Each read consumes the next started-service intent; null means no service was started.
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void bootAndUpdateStartTheServiceOnlyWithAutoStart() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(startedService());
        // commit writes synchronously, so the flag is in place before the next broadcast arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsStore.KEY_AUTO_START, true).commit();
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(MeltaVoService.class.getName(), startedService());
    }

    @Test
    public void commandsChangeSettingsAndReceiversThenTheService() {
        command("start_all", null, null);
        assertEquals(Collections.nCopies(10, true), all());
        assertEquals(MeltaVoService.class.getName(), startedService());

        // Each command suffix is paired with the running flag it toggles; dial is covered only by
        // start_all and stop_all.
        String[][] each = {{"airplay", "airplayRunning"}, {"airtunes", "airtunesRunning"}, {"cast", "castRunning"},
                {"dmr", "rendererStarted"}};
        for (String[] e : each) {
            command("stop_" + e[0], null, null);
            assertFalse(running(e[1]));
            command("start_" + e[0], null, null);
            assertTrue(running(e[1]));
        }
        settings.setAirPlayDeviceName("Old");
        // An empty name is ignored, while a real one is returned by getAirplayName, getCastName
        // and getRendererName alike.
        command("set_device_name", "name", "");
        assertEquals("Old", settings.getAirplayName());
        command("set_device_name", "name", "Den");
        assertEquals("Den Den Den", settings.getAirplayName() + " " + settings.getCastName() + " " + settings.getRendererName());
        command("set_airplay_password", "password", "pw");
        assertEquals("pw", settings.getPinCode());

        // Cleared so that the assert after stop_all sees only services started by that command.
        shadowOf(app).clearStartedServices();
        command("stop_all", null, null);
        assertEquals(Collections.nCopies(10, false), all());
        assertNull(startedService());
        assertEquals(MeltaVoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // AirTunes alone keeps the service
        command("start_airtunes", null, null);
        assertEquals(MeltaVoService.class.getName(), startedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
