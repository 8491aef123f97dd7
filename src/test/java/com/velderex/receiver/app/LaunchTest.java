/*
 * Walks the launcher start path and checks the running state by reflection and over mDNS. It
 * builds the service from the exact intent HomeActivity asked to start, then idles the network
 * controller's looper so the receivers come up. It reads the receivers' boolean flags, which are
 * set while they run. It then browses the loopback interface with JmDNS for the AirPlay, RAOP and
 * Google Cast service types that the app advertises.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import com.velderex.receiver.castapp.R;

import meltavo.MeltaVoProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start path, as the launcher takes it: the Application under the manifest, HomeActivity from the
 * launcher intent, the MeltaVoService it starts and the receivers that the default settings enable.
 * Run alone (README "Start") it prints what the home screen shows and what runs and is advertised.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Names of boolean fields on the network controller; removing "Running" or "Started" gives the
     * printed name, so "airplayRunning" prints as "airplay".
     */
    private static final String[] RECEIVERS = {"airplayRunning", "airtunesRunning", "castRunning",
            "rendererStarted", "openDialStarted", "allJoynStarted", "dmpStarted", "smbStarted"};
    /**
     * The mDNS service types that are searched for, in the order that TYPES indices 0, 1 and 2 are
     * checked below.
     */
    private static final String[] TYPES = {"_airplay._tcp.local.", "_raop._tcp.local.", "_googlecast._tcp.local."};

    @Test
    public void launcherStartsHomeServiceAndDefaultReceivers() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VeldeRexAppImpl);
        VeldeRexAppImpl app = VeldeRexAppImpl.getInstance();
        // the user allows notifications when asked
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The launcher intent comes from the manifest's launcher filter, which must point at
        // HomeActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MeltaVoService.class.getName(), started.getComponent().getClassName());
        ServiceController<MeltaVoService> service =
                Robolectric.buildService(MeltaVoService.class, started).create().startCommand(0, 1);
        MeltaVoProcess process = app.getNetworkController();
        // The receivers start from messages on the network controller's own looper, so their flags
        // are set only after this idle.
        shadowOf(process.getLooper()).idle();

        List<String> shown = new ArrayList<>();
        collectTexts(home.findViewById(R.id.fragmentContainer), shown);
        System.out.println("Home screen shows: " + shown);
        assertTrue(shown.contains(app.getSettings().getCastName()));
        assertTrue(shown.contains(app.getString(R.string.ready_to_cast)));

        List<String> running = new ArrayList<>();
        for (String flag : RECEIVERS) {
            // The flag is unboxed, so each listed field must exist and be a non-null Boolean.
            if (ReflectionHelpers.<Boolean>getField(process, flag)) {
                running.add(flag.replace("Running", "").replace("Started", ""));
            }
        }
        System.out.println("Receivers running: " + running);
        // Only AirPlay, Cast and the renderer are required; the other receivers may or may not be
        // running.
        assertTrue(running.containsAll(java.util.Arrays.asList("airplay", "cast", "renderer")));

        String name = app.getSettings().getAirplayName();
        List<String> advertised = new ArrayList<>();
        // The browser runs on the loopback interface, and list waits up to 8000 ms for each type.
        try (JmDNS browser = JmDNS.create(InetAddress.getLoopbackAddress(), "launch-test")) {
            for (String type : TYPES) {
                for (ServiceInfo info : browser.list(type, 8000)) {
                    advertised.add(type + " " + info.getName());
                }
            }
        }
        System.out.println("Advertised by mDNS: " + advertised);
        assertTrue(advertised.contains(TYPES[0] + " " + name));
        // The RAOP entry is matched by its suffix: its name ends with "@" followed by the AirPlay
        // name.
        assertTrue(advertised.stream().anyMatch(r -> r.startsWith(TYPES[1]) && r.endsWith("@" + name)));
        assertTrue(advertised.contains(TYPES[2] + " " + app.getSettings().getCastName()));
        // Destroying the service stops the receivers and their advertisements before the next
        // test.
        service.destroy();
    }

    private static void collectTexts(View view, List<String> out) {
        // Only visible TextViews count, so hidden texts do not appear in what the home screen is
        // said to show.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
