/*
 * Checks that NetworkStateReceiver answers connectivity broadcasts by moving the network
 * controller to the new local address, and that a burst of changes leads to one restart.
 * ShadowNetUtils.current is the address the app sees. change sets it, broadcasts
 * CONNECTIVITY_ACTION with a connected NetworkInfo of the given type, and idles the main looper
 * where the receiver runs. The controller's own looper is paused, so the restart work it is given
 * can be counted before it runs. At the end, a jmDNS client on the new address must resolve the
 * AirPlay record there.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import discovery.ServiceAdvertiser;
import java.net.InetAddress;
import java.util.Map;
import javax.jmdns.ServiceInfo;
import meltavo.MeltaVoProcess;
import meltavo.MeltaVoProcessTest;
import meltavo.MeltaVoProcessTest.ShadowNetUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetUtils.class)
public class NetworkStateReceiverTest {
    private final VeldeRexAppImpl app = (VeldeRexAppImpl) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ServiceAdvertiser.release();
        // Closes the jmDNS clients that watch opened, so they do not keep answering into later
        // tests.
        MeltaVoProcessTest.closeClients();
    }

    private void change(String address, int type) throws Exception {
        // Set before the broadcast, because the receiver reads the address while handling it.
        ShadowNetUtils.current = InetAddress.getByName(address);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBurstOfAddressChangesRestartsOnceOnTheNewAddress() throws Exception {
        ShadowNetUtils.current = InetAddress.getLoopbackAddress();
        app.getSettings().setAirPlayDeviceName("Moved");
        app.getSettings().setChromecastEnabled(false);
        app.getSettings().setDlnaRendererEnabled(false);
        Robolectric.buildService(MeltaVoService.class).create();
        MeltaVoProcess process = app.getNetworkController();
        ShadowLooper looper = shadowOf(process.getLooper());
        looper.idle();
        // Paused, so work posted by the receiver queues up and isIdle shows whether any was
        // posted.
        looper.pause();

        // A mobile connection is ignored: nothing is queued and the controller keeps loopback,
        // even though the shadow now reports 127.0.0.2.
        change("127.0.0.2", ConnectivityManager.TYPE_MOBILE);
        assertTrue(looper.isIdle());
        assertEquals(InetAddress.getLoopbackAddress(), process.getLocalAddress());

        // Three broadcasts with two new addresses: the controller's address follows the last one
        // at once, but exactly one task is queued, since a single runOneTask leaves the looper
        // idle.
        change("127.0.0.2", ConnectivityManager.TYPE_WIFI);
        change("127.0.0.3", ConnectivityManager.TYPE_ETHERNET);
        change("127.0.0.3", ConnectivityManager.TYPE_WIFI);
        assertEquals(InetAddress.getByName("127.0.0.3"), process.getLocalAddress());
        assertFalse(looper.isIdle());
        looper.runOneTask();
        assertTrue(looper.isIdle());
        looper.unPause();

        Map<String, ServiceInfo> seen = MeltaVoProcessTest.watch(InetAddress.getByName("127.0.0.3"), "_airplay._tcp");
        MeltaVoProcessTest.await(() -> seen.containsKey("Moved._airplay._tcp.local.")
                && "127.0.0.3".equals(seen.get("Moved._airplay._tcp.local.").getHostAddresses()[0]));
    }
}
