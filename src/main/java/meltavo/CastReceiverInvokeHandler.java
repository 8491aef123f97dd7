/*
 * Receives MediaBridge callbacks for screen cast, cast app and default media receiver sessions.
 * Screen cast sessions are counted in activeCastCount, which drives audio focus and, on some
 * devices, the casting flag. Each session goes to the MeltaVoApiCallback listener when one is set,
 * to the local CastMirrorActivity when isLocalMirror holds, or to both. Playback commands for the
 * default media receiver go to CastDMRActivity's static methods, and analytics events mark starts
 * and stops. Exceptions from the listener are logged, so a failing listener does not keep the
 * local side from running.
 */
package meltavo;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.view.Surface;

import app.media.bridge.MediaBridge;

import com.microsoft.appcenter.analytics.Analytics;
import com.velderex.receiver.app.MeltaVoApiCallback;
import com.velderex.receiver.app.CastDMRActivity;
import com.velderex.receiver.app.CastMediaShellActivity;
import com.velderex.receiver.app.CastMirrorActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;

import util.FileUtils;

import util.Logger2;

public class CastReceiverInvokeHandler implements MediaBridge.MediaListener, AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;

    /**
     * Counts screen cast sessions between onMeta and onClose. The steps from 0 to 1 and from 1 to
     * 0 are where focus is taken and given back.
     */
    private int activeCastCount;
    /**
     * Set by onLog and cleared by onStop. Together with activeCastCount it makes up isActive.
     */
    private boolean defaultReceiverActive;
    /**
     * Null until setListener is called; while it is null, every session is shown locally.
     */
    private MeltaVoApiCallback listener;

    public CastReceiverInvokeHandler(Context hostContext) {
        audioManager = (AudioManager) hostContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /* True when CastMirrorActivity shows the sessions itself instead of the listener */
    private boolean isLocalMirror() {
        return listener == null || OemDeviceDetector.forcesLocalMirror();
    }

    @Override
    public void onStart(long sessionId) {
        CastDMRActivity.requestPause();
    }

    @Override
    public void onMeta(long sessionId, String metaTag, String recordingTag) {
        Analytics.trackEvent("Screen Cast Start");
        activeCastCount++;
        try {
            // Example: a second session while one runs makes the count 2 and skips the focus
            // request.
            if (activeCastCount == 1) {
                // first screen cast session takes the audio focus
                int res = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // The focus result picks the level passed to setRate: 1.0 if focus was granted, 0
                // otherwise.
                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    MediaBridge.setRate(0L, 1.0f);
                } else {
                    Logger2.warn("CastReceiverInvokeHandler", "failed to request audio focus");
                    MediaBridge.setRate(0L, 0f); // did not get audio focus, silent playback
                }
            }
        } catch (Throwable th) {
            Logger2.error("CastReceiverInvokeHandler", "", th);
        }

        // Checked after the focus step, so the casting flag is set even when focus was refused.
        if (OemDeviceDetector.notifiesSessionState() && activeCastCount == 1) {
            FileUtils.setCasting(true);
        }

        try {
            // Listener and local mirror are not exclusive: when OemDeviceDetector.forcesLocalMirror is set, both
            // receive the session.
            if (listener != null) {
                listener.onSessionStart(sessionId, metaTag);
            }
            if (isLocalMirror()) {
                CastMirrorActivity.addSession(sessionId, metaTag);
            }
        } catch (Throwable th) {
            Logger2.error("CastReceiverInvokeHandler", "", th);
        }
    }

    @Override
    public void onLog(long sessionId, String metaTag, String recordingTag) {
        Analytics.trackEvent("DefaultMediaReceiver Start");
        defaultReceiverActive = true;
    }

    @Override
    public void onFlush(long sessionId) {
        CastDMRActivity.requestPlay();
    }

    @Override
    public void onVolume(long sessionId, float level) {
        try {
            // level is a fraction of the maximum. Example: with a maximum of 15 and a level of
            // 0.5, the stream is set to 7, because the int cast rounds down.
            int volume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * level);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onClose(long sessionId) {
        Analytics.trackEvent("Screen Cast Stop");
        activeCastCount--;

        try {
            if (activeCastCount == 0) {
                // last screen cast session gives the audio focus back
                audioManager.abandonAudioFocus(this);
            }
        } catch (Throwable th) {
            Logger2.error("CastReceiverInvokeHandler", "", th);
        }

        // Cleared only at exactly zero, so the flag stays set while another screen cast is still
        // running.
        if (OemDeviceDetector.notifiesSessionState() && activeCastCount == 0) {
            FileUtils.setCasting(false);
        }

        try {
            if (listener != null) {
                listener.onSessionStop(sessionId);
            }
            if (isLocalMirror()) {
                CastMirrorActivity.removeSession(sessionId);
            }
        } catch (Throwable th) {
            Logger2.error("CastReceiverInvokeHandler", "", th);
        }
    }

    @Override
    public void onMute(long sessionId, boolean isMuted) {
        try {

            // ADJUST_MUTE and ADJUST_UNMUTE exist only from API 23 (M). On earlier releases, mute
            // requests change nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        (isMuted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE), AudioManager.FLAG_SHOW_UI);

            }

        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean canPlay(long sessionId, String mediaUrl, String correlationId) {
        // Without a listener, or when canPlay throws, playback is allowed.
        if (listener != null) {
            try {
                return listener.canPlay(mediaUrl);
            } catch (Throwable th) {
                Logger2.error("CastReceiverInvokeHandler", "", th);
            }
        }
        return true;
    }

    @Override
    public void onLooping(long sessionId, boolean muted) {
        CastDMRActivity.setMuted(muted);
    }

    @Override
    public void onProperty(long sessionId, String mediaInfoJson, boolean autoPlay, double startSeconds) {
        CastDMRActivity.enqueueMedia(sessionId, mediaInfoJson, autoPlay, startSeconds);
    }

    @Override
    public void onRelease() {
        try {
            if (listener != null) {
                listener.onRelease();
            }
        } catch (Throwable th) {
            Logger2.error("CastReceiverInvokeHandler", "", th);
        }
    }

    @Override
    public String getLastError() {
        return VeldeRexAppImpl.getInstance().getNetworkController().getCastAppsJson();
    }

    @Override
    public void onPrepare(long sessionId) {
        CastDMRActivity.requestStop();
    }

    @Override
    public void onResize(long sessionId, int width, int height, int rotate) {
        try {
            // Both consumers get the new size, but only the local mirror also gets the rotation.
            if (listener != null) {
                listener.onSessionResize(sessionId, width, height);
            }
            if (isLocalMirror()) {
                CastMirrorActivity.updateSessionSize(sessionId, width, height, rotate);
            }
        } catch (Throwable th) {
            Logger2.error("CastReceiverInvokeHandler", "", th);
        }
    }

    @Override
    public double getDuration(long sessionId) {
        return CastDMRActivity.getDurationSeconds();
    }

    @Override
    public void onSpeed(long sessionId, float value) {
        CastDMRActivity.setVolume(value);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger2.debug("CastReceiverInvokeHandler", "onAudioFocusChange: " + focusChange);

        float level;

        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            level = 1.0f;
        } else {
            // Losses are ignored when no screen cast is running, while a gain always restores 1.0.
            // Example: a transient loss that allows ducking sets 0.3; other losses set 0.
            if (activeCastCount <= 0)
                return;
            level = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? 0.3f : 0f;
        }
        MediaBridge.setRate(0L, level);
    }

    @Override
    public void onEvent(long sessionId, String appName, String url, String recordingName, String recordingSize) {
        Analytics.trackEvent("CastApp(" + appName + ") Start");

        if (listener != null) {
            try {
                listener.onAppStart(recordingName, url);
            } catch (Throwable th) {
                Logger2.error("CastReceiverInvokeHandler", "", th);
            }
        }

        // Cast apps follow the same split. The listener receives the recording name and URL, and
        // the local shell activity opens the app when isLocalMirror holds.
        if (isLocalMirror()) {
            CastMediaShellActivity.startSession(sessionId, appName, url);
        }
    }

    @Override
    public void onHeader(long sessionId, String appName) {
        Analytics.trackEvent("CastApp(" + appName + ") Stop");
        if (listener != null) {
            try {
                listener.onAppStop();
            } catch (Throwable th) {
                Logger2.error("CastReceiverInvokeHandler", "", th);
            }
        }

        if (isLocalMirror()) {
            CastMediaShellActivity.stopSession(sessionId, appName);
        }
    }

    @Override
    public void onStop(long sessionId) {
        Analytics.trackEvent("DefaultMediaReceiver Stop");
        defaultReceiverActive = false;
    }

    @Override
    public void onSeek(long sessionId, double value) {
        // The value is in seconds and the fraction is dropped: 42.9 becomes 42.
        CastDMRActivity.requestSeek((int) value);
    }

    @Override
    public double getBufferedTime(long sessionId) {
        return CastDMRActivity.getCurrentSeconds();
    }

    public void releaseSession(long sessionId) {
        MediaBridge.close(sessionId);
    }

    public boolean isActive() {
        // True while the default receiver runs or any screen cast session is open. The AirPlay
        // handler checks it before mirroring starts.
        return this.defaultReceiverActive || this.activeCastCount > 0;
    }

    public void setListener(MeltaVoApiCallback listener) {
        // Callbacks read this field each time they run, so setting it changes where later session
        // events go. Setting it to null sends them back to the local mirror.
        this.listener = listener;
    }

    public void forwardSurface(long sessionId, Surface surface) {
        /* forward surface only when the listener shows the session */
        if (!isLocalMirror()) {
            MediaBridge.setSurface(sessionId, surface);
        }
    }

}
