/*
 * Shows that SettingsStore keeps its values in the default shared preferences rather than in the
 * object, so a second store on the same Application reads what the first one wrote. Setters and
 * getters with different names map to one key. UDNs are generated once and then stored, the
 * resolution is derived from a height at 16:9, and the trial is measured from a first start that
 * is stored only once.
 */
package meltavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void namesOfOneSettingShareItAndItOutlivesTheStore() {
        SettingsStore s = new SettingsStore(app);
        s.setAirPlayDeviceName("Air");
        s.setChromecastFriendlyName("Cast");
        s.setRendererFriendlyName("Dmr");
        s.setOpenDialFriendlyName("Dial");
        s.setAirPlayPassword("pw");
        s.setSyncDelay(120);
        s.setRecord(true);
        s.setAirPlayEnabled(false);

        SettingsStore r = new SettingsStore(app);
        // The pairs differ in name but share a key: setAirPlayDeviceName with getAirplayName,
        // setAirPlayPassword with getPinCode, setSyncDelay with getAudioLatency, and setRecord
        // with isRecordVideo.
        assertEquals("Air", r.getAirplayName());
        assertEquals("Cast", r.getCastName());
        assertEquals("Dmr", r.getRendererName());
        assertEquals("Dial", r.getDialName());
        assertEquals("pw", r.getPinCode());
        assertEquals(120, r.getAudioLatency());
        assertTrue(r.isRecordVideo());
        assertFalse(r.isAirPlayEnabled());
        // The settings screen writes the same keys in the default preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SettingsStore.KEY_CAST_NAME, "Screen").commit();
        // commit() writes synchronously, and r, which already existed, sees the new value, so the
        // getter reads the preferences on each call.
        assertEquals("Screen", r.getChromecastFriendlyName());
    }

    @Test
    public void udnsAreMadeOnceAndKept() {
        SettingsStore s = new SettingsStore(app);
        String renderer = s.getRendererUdn();
        String cast = s.getCastUdn();
        assertNotEquals(renderer, cast);
        // The renderer, cast and DIAL UDNs all differ.
        assertNotEquals(cast, s.getDialUdn());
        SettingsStore r = new SettingsStore(app);
        // A second store returns the same UDNs, so they were stored on first use and not made
        // again.
        assertEquals(renderer, r.getRendererUdn());
        assertEquals(cast, r.getCastUdn());
    }

    @Test
    public void resolutionFillsWidthAndHeightAtSixteenByNine() {
        SettingsStore s = new SettingsStore(app);
        int[] sz = new int[2];
        s.getResolution(sz);
        // By default the height is 1080, and the width is 1080 × 16 / 9 = 1920.
        assertArrayEquals(new int[] {1920, 1080}, sz);
        s.setResolution(720);
        s.getResolution(sz);
        // A height of 720 gives a width of 720 × 16 / 9 = 1280.
        assertArrayEquals(new int[] {1280, 720}, sz);
    }

    @Test
    public void trialRunsFromTheFirstStartStoredOnce() {
        // The first store records the current time as the first start, so the trial is valid.
        assertTrue(new SettingsStore(app).isTrialValid());
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        // Overwriting the stored first start with a time eight days back ends the trial, which
        // shows the trial is shorter than eight days.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(SettingsStore.KEY_FIRST_START, eightDaysAgo).commit();
        // A later start keeps the stored first start.
        assertFalse(new SettingsStore(app).isTrialValid());
    }
}
