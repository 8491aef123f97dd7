package meltavo;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.castapp.R;

/**
 * The settings screen: receiver switches, device names and the AirPlay password, kept under
 * SettingsStore's keys. A change is saved through SettingsStore and applied to the running
 * receivers as BootCompletedReceiver's commands apply it.
 */
public class DlnaSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    private SettingsStore settings;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        settings = VeldeRexAppImpl.getInstance().getSettings();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext());
        // Defaults are SettingsStore's, so an unset key shows the value the receivers use.
        addSwitch(screen, SettingsStore.KEY_AIRPLAY_ENABLED, R.string.setting_airplay, settings.isAirPlayEnabled());
        addSwitch(screen, SettingsStore.KEY_AIRTUNES_ENABLED, R.string.setting_airtunes, settings.isAirTunesEnabled());
        addSwitch(screen, SettingsStore.KEY_CHROMECAST_ENABLED, R.string.setting_chromecast, settings.isChromecastEnabled());
        addSwitch(screen, SettingsStore.KEY_DLNA_RENDERER_ENABLED, R.string.setting_dlna_renderer, settings.isDlnaRendererEnabled());
        addSwitch(screen, SettingsStore.KEY_DIAL_ENABLED, R.string.setting_dial, settings.isDialEnabled());
        addSwitch(screen, SettingsStore.KEY_AUTO_START, R.string.setting_auto_start, settings.isAutoStart());
        addText(screen, SettingsStore.KEY_AIRPLAY_NAME, R.string.setting_airplay_name, settings.getAirPlayDeviceName(), true);
        addText(screen, SettingsStore.KEY_CAST_NAME, R.string.setting_cast_name, settings.getChromecastFriendlyName(), true);
        addText(screen, SettingsStore.KEY_RENDERER_NAME, R.string.setting_renderer_name, settings.getRendererFriendlyName(), true);
        addText(screen, SettingsStore.KEY_DIAL_NAME, R.string.setting_dial_name, settings.getOpenDialFriendlyName(), true);
        addText(screen, SettingsStore.KEY_AIRPLAY_PASSWORD, R.string.setting_airplay_password, settings.getAirPlayPassword(), false);
        setPreferenceScreen(screen);
    }

    private void addSwitch(PreferenceScreen screen, String key, int titleRes, boolean value) {
        SwitchPreferenceCompat pref = new SwitchPreferenceCompat(screen.getContext());
        pref.setKey(key);
        pref.setTitle(titleRes);
        pref.setDefaultValue(value);
        pref.setOnPreferenceChangeListener(this);
        screen.addPreference(pref);
    }

    private void addText(PreferenceScreen screen, String key, int titleRes, String value, boolean showValue) {
        EditTextPreference pref = new EditTextPreference(screen.getContext());
        pref.setKey(key);
        pref.setTitle(titleRes);
        pref.setDialogTitle(titleRes);
        pref.setDefaultValue(value);
        if (showValue) {
            pref.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
        }
        pref.setOnPreferenceChangeListener(this);
        screen.addPreference(pref);
    }

    /**
     * Runs before the preference stores the value, so the value is set through SettingsStore
     * first and the receivers then read it.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        MeltaVoProcess process = VeldeRexAppImpl.getInstance().getNetworkController();
        String key = preference.getKey();
        boolean isName = SettingsStore.KEY_AIRPLAY_NAME.equals(key) || SettingsStore.KEY_CAST_NAME.equals(key)
                || SettingsStore.KEY_RENDERER_NAME.equals(key) || SettingsStore.KEY_DIAL_NAME.equals(key);
        // As the set_device_name command, an empty or blank name is refused.
        if (isName && (TextUtils.isEmpty((String) newValue) || !TextUtils.isGraphic((String) newValue))) {
            return false;
        }
        if (SettingsStore.KEY_AIRPLAY_ENABLED.equals(key)) {
            settings.setAirPlayEnabled((Boolean) newValue);
            if ((Boolean) newValue) process.startAirplay(); else process.stopAirplay();
        } else if (SettingsStore.KEY_AIRTUNES_ENABLED.equals(key)) {
            settings.setAirTunesEnabled((Boolean) newValue);
            if ((Boolean) newValue) process.startAirtunes(); else process.stopAirtunes();
        } else if (SettingsStore.KEY_CHROMECAST_ENABLED.equals(key)) {
            settings.setChromecastEnabled((Boolean) newValue);
            if ((Boolean) newValue) process.startCast(); else process.stopCast();
        } else if (SettingsStore.KEY_DLNA_RENDERER_ENABLED.equals(key)) {
            settings.setDlnaRendererEnabled((Boolean) newValue);
            if ((Boolean) newValue) process.startMediaRenderer(); else process.stopMediaRenderer();
        } else if (SettingsStore.KEY_DIAL_ENABLED.equals(key)) {
            settings.setDialEnabled((Boolean) newValue);
            if ((Boolean) newValue) process.startOpenDial(); else process.stopOpenDial();
        } else if (SettingsStore.KEY_AIRPLAY_NAME.equals(key)) {
            settings.setAirPlayDeviceName((String) newValue);
            restartAirplay(process);
        } else if (SettingsStore.KEY_CAST_NAME.equals(key)) {
            settings.setChromecastFriendlyName((String) newValue);
            if (settings.isChromecastEnabled()) {
                process.stopCast();
                process.startCast();
            }
        } else if (SettingsStore.KEY_RENDERER_NAME.equals(key)) {
            settings.setRendererFriendlyName((String) newValue);
            if (settings.isDlnaRendererEnabled()) {
                process.stopMediaRenderer();
                process.startMediaRenderer();
            }
        } else if (SettingsStore.KEY_DIAL_NAME.equals(key)) {
            settings.setOpenDialFriendlyName((String) newValue);
            if (settings.isDialEnabled()) {
                process.stopOpenDial();
                process.startOpenDial();
            }
        } else if (SettingsStore.KEY_AIRPLAY_PASSWORD.equals(key)) {
            settings.setAirPlayPassword((String) newValue);
            process.applyPinCode();
            restartAirplay(process);
        }
        return true;
    }

    // AirPlay and AirTunes both announce the AirPlay name and PIN, so both restart.
    private void restartAirplay(MeltaVoProcess process) {
        if (settings.isAirPlayEnabled()) {
            process.stopAirplay();
            process.startAirplay();
        }
        if (settings.isAirTunesEnabled()) {
            process.stopAirtunes();
            process.startAirtunes();
        }
    }
}
