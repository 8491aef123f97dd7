/*
 * Tests DlnaSettingsFragment inside SettingActivity: a change made in the preferences is saved to
 * SettingsStore and applied to the receivers that are running. Turning the AirPlay switch off
 * saves the setting and stops the AirPlay server, which then reports port 0. A new Cast name is
 * saved and restarts Cast, so MediaBridge.getInfo carries it, while a blank name leaves the old
 * one. idle runs the main looper and then the network controller's looper, since the fragment's
 * handling queues work on the latter.
 */
package meltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.velderex.receiver.app.SettingActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;

import airplay.AirplayServer;
import app.media.bridge.MediaBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DlnaSettingsFragmentTest {

    private final MeltaVoProcess process = VeldeRexAppImpl.getInstance().getNetworkController();

    /**
     * The main looper runs first, so any work it posts to the controller's looper is run by the
     * second idle.
     */
    private void idle(SettingActivity a) {
        shadowOf(a.getMainLooper()).idle();
        shadowOf(process.getLooper()).idle();
    }

    /**
     * Clicks the preference to open its dialog fragment under the androidx preference dialog tag,
     * sets the text, presses the positive button, and returns the preference's text afterwards.
     */
    private String typeName(SettingActivity a, DlnaSettingsFragment f, String key, String name) {
        EditTextPreference pref = f.findPreference(key);
        pref.performClick();
        idle(a);
        DialogFragment d = (DialogFragment) f.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((EditText) d.getDialog().findViewById(android.R.id.edit)).setText(name);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(a);
        return pref.getText();
    }

    @Test
    public void changesAreSavedAndAppliedToRunningReceivers() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        DlnaSettingsFragment f = (DlnaSettingsFragment) a.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        SettingsStore settings = VeldeRexAppImpl.getInstance().getSettings();
        process.startAirplay();
        process.startCast();
        idle(a);
        int[] ports = new int[2];
        // getPorts fills the array; a nonzero first port shows the AirPlay server is listening.
        AirplayServer.getPorts(ports);
        assertNotEquals(0, ports[0]);

        SwitchPreferenceCompat airplay = f.findPreference(SettingsStore.KEY_AIRPLAY_ENABLED);
        assertTrue(airplay.isChecked());
        airplay.performClick();
        idle(a);
        assertFalse(settings.isAirPlayEnabled());
        AirplayServer.getPorts(ports);
        // Port 0 after the switch is turned off shows the server was stopped, not only the setting
        // saved.
        assertEquals(0, ports[0]);

        // a new Cast name restarts Cast under it; a blank one is refused
        assertEquals("Living room", typeName(a, f, SettingsStore.KEY_CAST_NAME, "Living room"));
        assertEquals("Living room", settings.getCastName());
        assertTrue(MediaBridge.getInfo().contains("Living room"));
        // A single space is refused: both the preference and the stored name keep "Living room".
        assertEquals("Living room", typeName(a, f, SettingsStore.KEY_CAST_NAME, " "));
        assertEquals("Living room", settings.getCastName());
    }
}
