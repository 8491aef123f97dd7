package meltavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.UUID;

/**
 * All app settings, kept in the app's default SharedPreferences under the KEY_ names below (the
 * settings screen edits the same keys). Names that stand for one setting share one key.
 */
public class SettingsStore {

    public static final String KEY_AIRPLAY_ENABLED = "airplay_enabled";
    public static final String KEY_AIRTUNES_ENABLED = "airtunes_enabled";
    public static final String KEY_CHROMECAST_ENABLED = "chromecast_enabled";
    public static final String KEY_DLNA_RENDERER_ENABLED = "dlna_renderer_enabled";
    public static final String KEY_DIAL_ENABLED = "dial_enabled";
    public static final String KEY_AUTO_START = "auto_start";
    public static final String KEY_AIRPLAY_NAME = "airplay_name";
    public static final String KEY_CAST_NAME = "cast_name";
    public static final String KEY_RENDERER_NAME = "renderer_name";
    public static final String KEY_DIAL_NAME = "dial_name";
    public static final String KEY_AIRPLAY_PASSWORD = "airplay_password";
    public static final String KEY_AUDIO_LATENCY = "audio_latency";
    public static final String KEY_RECORD = "record";
    public static final String KEY_RECORD_AUDIO = "record_audio";
    public static final String KEY_RECORD_PATH = "record_path";
    public static final String KEY_RESOLUTION = "resolution";
    public static final String KEY_IGNORE_AWP = "ignore_awp";
    public static final String KEY_BLOCK_NEW_CONNECTION = "block_new_connection";
    public static final String KEY_MEDIA_CODEC_ENABLED = "media_codec_enabled";
    public static final String KEY_AIRTUNES_UI_HIDDEN = "airtunes_ui_hidden";
    public static final String KEY_NOTIFICATION_HIDDEN = "notification_hidden";
    public static final String KEY_MIRROR_ENABLED = "mirror_enabled";
    public static final String KEY_REALTIME = "realtime";
    public static final String KEY_SHOW_FPS = "show_fps";
    public static final String KEY_PIP_SUPPORTED = "pip_supported";
    public static final String KEY_JS_ENABLED = "js_enabled";
    public static final String KEY_TEXTURE_VIEW_PLAYBACK = "texture_view_playback";
    public static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_PLAYBACK_PLAYER = "playback_player";
    public static final String KEY_CONFIG_VERSION = "config_version";
    public static final String KEY_SAVED_MAC = "saved_mac";
    public static final String KEY_AIRPLAY_MODE = "airplay_mode";
    public static final String KEY_PASSWORD_SETTING = "password_setting";
    public static final String KEY_OPTION = "option";
    public static final String KEY_HOST_NAME = "host_name";
    public static final String KEY_HORIZONTAL_OVERSCAN = "horizontal_overscan";
    public static final String KEY_VERTICAL_OVERSCAN = "vertical_overscan";
    public static final String KEY_RENDERER_UDN = "renderer_udn";
    public static final String KEY_CAST_UDN = "cast_udn";
    public static final String KEY_DIAL_UDN = "dial_udn";
    public static final String KEY_FIRST_START = "first_start";
    public static final String KEY_IAB_LICENSE = "iab_license";

    /** The trial runs for 7 days from the first start. */
    public static final long TRIAL_LENGTH_MS = 7L * 24 * 60 * 60 * 1000;

    private final Context context;
    private final SharedPreferences prefs;

    public SettingsStore(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The first start is stored once; the trial is counted from it.
        if (!prefs.contains(KEY_FIRST_START)) {
            prefs.edit().putLong(KEY_FIRST_START, System.currentTimeMillis()).apply();
        }
    }

    private boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** A UUID made on first use and kept. */
    private synchronized String getUdn(String key) {
        String udn = prefs.getString(key, null);
        if (udn == null) {
            udn = UUID.randomUUID().toString();
            prefs.edit().putString(key, udn).apply();
        }
        return udn;
    }

    // Receivers

    public boolean isAirPlayEnabled() {
        return getBoolean(KEY_AIRPLAY_ENABLED, true);
    }

    public void setAirPlayEnabled(boolean value) {
        putBoolean(KEY_AIRPLAY_ENABLED, value);
    }

    public boolean isAirTunesEnabled() {
        return getBoolean(KEY_AIRTUNES_ENABLED, true);
    }

    public void setAirTunesEnabled(boolean value) {
        putBoolean(KEY_AIRTUNES_ENABLED, value);
    }

    public boolean isChromecastEnabled() {
        return getBoolean(KEY_CHROMECAST_ENABLED, true);
    }

    public void setChromecastEnabled(boolean value) {
        putBoolean(KEY_CHROMECAST_ENABLED, value);
    }

    public boolean isDlnaRendererEnabled() {
        return getBoolean(KEY_DLNA_RENDERER_ENABLED, true);
    }

    public void setDlnaRendererEnabled(boolean value) {
        putBoolean(KEY_DLNA_RENDERER_ENABLED, value);
    }

    public boolean isDialEnabled() {
        return getBoolean(KEY_DIAL_ENABLED, false);
    }

    public void setDialEnabled(boolean value) {
        putBoolean(KEY_DIAL_ENABLED, value);
    }

    public boolean isAutoStart() {
        return getBoolean(KEY_AUTO_START, false);
    }

    // Names: each group below is one setting

    private String defaultName() {
        return Build.MODEL;
    }

    public String getAirPlayDeviceName() {
        return getString(KEY_AIRPLAY_NAME, defaultName());
    }

    public String getAirplayName() {
        return getAirPlayDeviceName();
    }

    public void setAirPlayDeviceName(String value) {
        putString(KEY_AIRPLAY_NAME, value);
    }

    public String getChromecastFriendlyName() {
        return getString(KEY_CAST_NAME, defaultName());
    }

    public String getCastName() {
        return getChromecastFriendlyName();
    }

    public void setChromecastFriendlyName(String value) {
        putString(KEY_CAST_NAME, value);
    }

    public String getRendererFriendlyName() {
        return getString(KEY_RENDERER_NAME, defaultName());
    }

    public String getRendererName() {
        return getRendererFriendlyName();
    }

    public void setRendererFriendlyName(String value) {
        putString(KEY_RENDERER_NAME, value);
    }

    public String getOpenDialFriendlyName() {
        return getString(KEY_DIAL_NAME, defaultName());
    }

    public String getDialName() {
        return getOpenDialFriendlyName();
    }

    public void setOpenDialFriendlyName(String value) {
        putString(KEY_DIAL_NAME, value);
    }

    public String getAirPlayPassword() {
        return getString(KEY_AIRPLAY_PASSWORD, "");
    }

    public String getPinCode() {
        return getAirPlayPassword();
    }

    public void setAirPlayPassword(String value) {
        putString(KEY_AIRPLAY_PASSWORD, value);
    }

    public int getAudioLatency() {
        return getInt(KEY_AUDIO_LATENCY, 0);
    }

    public int getSyncDelay() {
        return getAudioLatency();
    }

    public void setAudioLatency(int value) {
        putInt(KEY_AUDIO_LATENCY, value);
    }

    public void setSyncDelay(int value) {
        setAudioLatency(value);
    }

    public boolean isRecordEnabled() {
        return getBoolean(KEY_RECORD, false);
    }

    public boolean isRecordVideo() {
        return isRecordEnabled();
    }

    public void setRecord(boolean value) {
        putBoolean(KEY_RECORD, value);
    }

    /** Vertical lines, e.g. 1080. */
    public int getResolution() {
        return getInt(KEY_RESOLUTION, 1080);
    }

    public void setResolution(int value) {
        putInt(KEY_RESOLUTION, value);
    }

    /** Fills sz with {width, height} of the resolution at 16:9. */
    public void getResolution(int[] sz) {
        int height = getResolution();
        sz[0] = height * 16 / 9;
        sz[1] = height;
    }

    // The rest, one name each

    public boolean isIgnoreAwp() {
        return getBoolean(KEY_IGNORE_AWP, false);
    }

    public void setIgnoreAwp(boolean value) {
        putBoolean(KEY_IGNORE_AWP, value);
    }

    public boolean isBlockNewConnection() {
        return getBoolean(KEY_BLOCK_NEW_CONNECTION, false);
    }

    public void setBlockNewConnection(boolean value) {
        putBoolean(KEY_BLOCK_NEW_CONNECTION, value);
    }

    public boolean isMediaCodecEnabled() {
        return getBoolean(KEY_MEDIA_CODEC_ENABLED, true);
    }

    public void setMediaCodecEnabled(boolean value) {
        putBoolean(KEY_MEDIA_CODEC_ENABLED, value);
    }

    public boolean isAirTunesUiHidden() {
        return getBoolean(KEY_AIRTUNES_UI_HIDDEN, false);
    }

    public void setAirTunesUiHidden(boolean value) {
        putBoolean(KEY_AIRTUNES_UI_HIDDEN, value);
    }

    public boolean isRecordAudio() {
        return getBoolean(KEY_RECORD_AUDIO, false);
    }

    public void setRecordAudio(boolean value) {
        putBoolean(KEY_RECORD_AUDIO, value);
    }

    public boolean isNotificationHidden() {
        return getBoolean(KEY_NOTIFICATION_HIDDEN, false);
    }

    public void setNotificationHidden(boolean value) {
        putBoolean(KEY_NOTIFICATION_HIDDEN, value);
    }

    public boolean isMirrorEnabled() {
        return getBoolean(KEY_MIRROR_ENABLED, true);
    }

    public boolean isRealtime() {
        return getBoolean(KEY_REALTIME, false);
    }

    public boolean isShowFps() {
        return getBoolean(KEY_SHOW_FPS, false);
    }

    public boolean isPipSupported() {
        return getBoolean(KEY_PIP_SUPPORTED, false);
    }

    public boolean isJsEnabled() {
        return getBoolean(KEY_JS_ENABLED, false);
    }

    public boolean isTextureViewPlayback() {
        return getBoolean(KEY_TEXTURE_VIEW_PLAYBACK, false);
    }

    public int getOrientation() {
        return getInt(KEY_ORIENTATION, 0);
    }

    public void setOrientation(int value) {
        putInt(KEY_ORIENTATION, value);
    }

    public int getPlaybackPlayer() {
        return getInt(KEY_PLAYBACK_PLAYER, 0);
    }

    public void setPlaybackPlayer(int value) {
        putInt(KEY_PLAYBACK_PLAYER, value);
    }

    public int getConfigVersion() {
        return getInt(KEY_CONFIG_VERSION, 0);
    }

    public void setConfigVersion(int value) {
        putInt(KEY_CONFIG_VERSION, value);
    }

    public String getSavedMac() {
        return getString(KEY_SAVED_MAC, null);
    }

    public void setSavedMac(String value) {
        putString(KEY_SAVED_MAC, value);
    }

    public String getRecordPath() {
        return getString(KEY_RECORD_PATH, new File(context.getFilesDir(), "record").getAbsolutePath());
    }
    public void setRecordPath(String value) {
        putString(KEY_RECORD_PATH, value);
    }

    public int getAirplayMode() {
        return getInt(KEY_AIRPLAY_MODE, 0);
    }

    public int getPasswordSetting() {
        return getInt(KEY_PASSWORD_SETTING, 0);
    }

    public int getOption() {
        return getInt(KEY_OPTION, 0);
    }

    public String getHostName() {
        return getString(KEY_HOST_NAME, Build.MODEL.replaceAll("[^A-Za-z0-9-]", "-"));
    }

    public int getHorizontalOverscan() {
        return getInt(KEY_HORIZONTAL_OVERSCAN, 0);
    }

    public int getVerticalOverscan() {
        return getInt(KEY_VERTICAL_OVERSCAN, 0);
    }

    public String getRendererUdn() {
        return getUdn(KEY_RENDERER_UDN);
    }

    public String getCastUdn() {
        return getUdn(KEY_CAST_UDN);
    }

    public String getDialUdn() {
        return getUdn(KEY_DIAL_UDN);
    }

    // Licence

    /** True while less than TRIAL_LENGTH_MS has passed since the first start. */
    public boolean isTrialValid() {
        long elapsed = System.currentTimeMillis() - prefs.getLong(KEY_FIRST_START, 0L);
        return elapsed < TRIAL_LENGTH_MS;
    }

    /** The purchase state the billing check stored: 1 = bought, else 0. */
    public int resetIabLicense() {
        return getInt(KEY_IAB_LICENSE, 0) == 1 ? 1 : 0;
    }

    /** Stores the purchase state found by the billing check (1 = bought, 0 = not). */
    public void setIabLicense(int state) {
        putInt(KEY_IAB_LICENSE, state);
    }
}
