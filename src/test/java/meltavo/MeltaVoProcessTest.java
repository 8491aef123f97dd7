/*
 * Tests MeltaVoProcess's mDNS advertising and its Cast setup against a real jmDNS client on
 * loopback. ShadowNetUtils makes the process see current, reset to loopback before each test, and
 * no MAC, so the saved MAC decides identities. watch opens a client, asks for each service found
 * to be resolved, and records those that come with TXT; await polls a condition. One test checks
 * the advertised records and that stopping AirPlay says goodbye only to its own two. The other
 * checks that Cast saves a random MAC and copies its config when the file is missing or its
 * version is old.
 */
package meltavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import airplay.AirplayServer;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.castapp.R;
import discovery.ServiceAdvertiser;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import javax.jmdns.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import util.NetUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeltaVoProcessTest.ShadowNetUtils.class)
public class MeltaVoProcessTest {

    @Implements(NetUtils.class)
    public static class ShadowNetUtils { // this machine through loopback, with no MAC of its own
        /**
         * Static, so NetworkStateReceiverTest can change the address the app sees through the same
         * shadow.
         */
        public static InetAddress current;
        @Implementation public static InetAddress getLocalAddress() { return current; }
        @Implementation public static InetAddress getCurrentAddress() { return current; }
        @Implementation public static String getMacAddress() { return null; }
    }

    private final VeldeRexAppImpl app = (VeldeRexAppImpl) RuntimeEnvironment.getApplication();
    private final SettingsStore settings = app.getSettings();
    private MeltaVoProcess process;
    /**
     * Static, so other test classes can call closeClients on the clients they opened through
     * watch.
     */
    private static final List<JmDNS> clients = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowNetUtils.current = InetAddress.getLoopbackAddress();
    }

    @After
    public void tearDown() {
        if (process != null) {
            process.stopAirplay();
            process.stopAirtunes();
            process.stopCast();
            shadowOf(process.getLooper()).idle();
        }
        ServiceAdvertiser.release();
        closeClients();
    }

    public static void closeClients() {
        // Each client closes on its own thread, so tearDown does not wait for every close in turn.
        clients.forEach(c -> new Thread(() -> { try { c.close(); } catch (Exception ignored) { } }).start());
        clients.clear();
    }

    /** Records resolved with their TXT by qualified name, as a client there sees them; a goodbye adds "gone:" + name. */
    public static Map<String, ServiceInfo> watch(InetAddress addr, String... types) throws Exception {
        // A name made unique with nanoTime keeps several clients from clashing.
        JmDNS client = JmDNS.create(addr, "client" + System.nanoTime());
        clients.add(client);
        Map<String, ServiceInfo> seen = new ConcurrentHashMap<>();
        ServiceListener l = new ServiceListener() {
            // Adding only announces the service; the resolve asked for here comes back through
            // serviceResolved.
            public void serviceAdded(ServiceEvent e) { client.requestServiceInfo(e.getType(), e.getName()); }
            public void serviceRemoved(ServiceEvent e) { seen.put("gone:" + e.getInfo().getQualifiedName(), e.getInfo()); }
            public void serviceResolved(ServiceEvent e) {
                // A resolve without TXT properties is skipped, so a record counts only once its
                // TXT has arrived.
                if (e.getInfo().getPropertyNames().hasMoreElements()) seen.put(e.getInfo().getQualifiedName(), e.getInfo());
            }
        };
        for (String t : types) {
            client.addServiceListener(t + ".local.", l);
        }
        return seen;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Bounded at 30 s; the final assert checks the condition once more, so a timeout fails the
        // test.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void advertisesRecordsWithTxtAndStoppingAirPlayLeavesTheOthers() throws Exception {
        // The shadow reports no MAC, so this saved MAC is the one the records must carry.
        settings.setSavedMac("A1B2C3D4E5FF");
        settings.setAirPlayDeviceName("Den");
        settings.setChromecastFriendlyName("Hall");
        InetAddress lo = InetAddress.getLoopbackAddress();
        Map<String, ServiceInfo> seen = watch(lo, "_airplay._tcp", "_raop._tcp", "_googlecast._tcp");
        process = app.getNetworkController();
        process.startAirplay();
        process.startAirtunes();
        process.startCast();
        shadowOf(process.getLooper()).idle();
        String air = "Den._airplay._tcp.local.", raop = "A1B2C3D4E5FF@Den._raop._tcp.local.";
        // AirTunes' identity is the MAC with its last byte plus one, without carry.
        String tunes = "A1B2C3D4E500@Den(Audio)._raop._tcp.local.", cast = "Hall._googlecast._tcp.local.";
        await(() -> seen.keySet().containsAll(Set.of(air, raop, tunes, cast)));

        int[] ports = new int[2];
        AirplayServer.getPorts(ports);
        ServiceInfo a = seen.get(air);
        // The AirPlay record uses ports[1] and the first RAOP record ports[0], both as reported by
        // the running server.
        assertEquals(ports[1], a.getPort());
        // deviceid is the saved MAC in colon form, pw "0" means no password, and pk is 64
        // uppercase hex digits.
        assertEquals("A1:B2:C3:D4:E5:FF", a.getPropertyString("deviceid"));
        assertEquals("0", a.getPropertyString("pw"));
        assertTrue(a.getPropertyString("pk").matches("[0-9A-F]{64}"));
        assertEquals(ports[0], seen.get(raop).getPort());
        ServiceInfo c = seen.get(cast);
        // The Cast id is the Cast UDN with its hyphens removed, and bs is the saved MAC as stored.
        assertEquals(settings.getCastUdn().replace("-", ""), c.getPropertyString("id"));
        assertEquals("A1B2C3D4E5FF", c.getPropertyString("bs"));
        assertEquals("A1B2C3D4E5FF", settings.getSavedMac());

        process.stopAirplay();
        shadowOf(process.getLooper()).idle();
        await(() -> seen.containsKey("gone:" + air) && seen.containsKey("gone:" + raop));
        // a new client finds the others still answered (other programs here may add records)
        Map<String, ServiceInfo> later = watch(lo, "_raop._tcp", "_googlecast._tcp");
        await(() -> later.keySet().containsAll(Set.of(tunes, cast)));
        // The new client must not see the stopped RAOP record, and the first client must have seen
        // no goodbye for AirTunes or Cast.
        assertFalse(later.containsKey(raop) || seen.containsKey("gone:" + tunes) || seen.containsKey("gone:" + cast));
    }

    @Test
    public void castSavesARandomMacAndCopiesConfigWhenMissingOrOutdated() throws Exception {
        process = app.getNetworkController();
        process.startCast();
        shadowOf(process.getLooper()).idle();
        // With no MAC from the shadow and none saved, startCast saves a random one of 12 uppercase
        // hex digits.
        assertTrue(settings.getSavedMac().matches("[0-9A-F]{12}"));

        byte[] raw = app.getResources().openRawResource(R.raw.config).readAllBytes();
        File cfg = new File(app.getDir("cast", 0), "config.json");
        // The config is copied from the raw resource into the app's "cast" dir, and the stored
        // config version becomes 1.
        assertArrayEquals(raw, Files.readAllBytes(cfg.toPath()));
        assertEquals(1, settings.getConfigVersion());

        // Changed content is kept while the version is current; setting the version to 0, or
        // deleting the file, makes the next start copy the resource again.
        Files.write(cfg.toPath(), "{}".getBytes());
        restartCast();
        assertEquals("{}", new String(Files.readAllBytes(cfg.toPath())));
        settings.setConfigVersion(0);
        restartCast();
        assertArrayEquals(raw, Files.readAllBytes(cfg.toPath()));
        cfg.delete();
        restartCast();
        assertArrayEquals(raw, Files.readAllBytes(cfg.toPath()));
    }

    private void restartCast() {
        // A stop followed by a start, with the looper idled afterwards, so the config check runs
        // again before the file is read.
        process.stopCast();
        process.startCast();
        shadowOf(process.getLooper()).idle();
    }
}
