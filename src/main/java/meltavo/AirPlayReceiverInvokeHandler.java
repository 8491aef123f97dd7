/*
 * Implements the AirplayServer receiver callbacks. Video, photo and mirror events are forwarded to
 * the static entry points of the matching activity, which post work to the screen shown or launch
 * it first. Track metadata goes to AirTunesSupport, and audio focus is held while any AirTunes
 * session runs. Each start callback adds one to its counter and each stop takes one away;
 * hasActiveSession reads all of them. When OemDeviceDetector.notifiesSessionState holds, the first
 * mirror session sets the casting flag and the last one clears it.
 */
package meltavo;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.media.bridge.MediaBridge;

import com.velderex.receiver.app.CastMirrorActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.castapp.R;

import util.FileUtils;

import java.io.File;

import airplay.AirplayServer;

import util.Logger2;

/**
 * Routes AirplayServer callbacks to the AirPlay activities and keeps per-kind session counters for
 * hasActiveSession. airTunesSessionCount counts AirTunes sessions between onAirTunesStart and
 * onAirTunesStop and drives audio focus; mirrorSessionCount counts mirror sessions between
 * onMirrorStart and onMirrorStop.
 */
public class AirPlayReceiverInvokeHandler implements AirplayServer.ReceiverCallbacks, AudioManager.OnAudioFocusChangeListener {

    /**
     * Runs the recording notice on the main thread, which a Toast needs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final AudioManager audioManager;

    /**
     * The video, image and audio counters only feed hasActiveSession.
     */
    private int videoSessionCount;
    private int imageSessionCount;
    private int audioSessionCount;
    private int airTunesSessionCount;

    private int mirrorSessionCount;

    public AirPlayReceiverInvokeHandler(Context hostContext) {
        audioManager = (AudioManager) hostContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onVideoSessionStarted(long sessionId, String mediaUrl, String correlationId) {
        videoSessionCount++;
        AirPlayVideoActivity.onVideoSessionStarted(sessionId);
    }

    @Override
    public boolean isAllowed(String mediaUrl, String correlationId) {
        return true;
    }

    @Override
    public void onVideoPlay(long sessionId, String mediaUrl, float startPosition, String rate, String correlationId) {
        AirPlayVideoActivity.startVideoSession(sessionId, mediaUrl, startPosition, rate, correlationId);
    }

    @Override
    public void onVideoState(long sessionId, int rate) {
        AirPlayVideoActivity.onVideoState(sessionId, rate);
    }

    @Override
    public void onVolume(long sessionId, float level) {
        AirPlayVideoActivity.setVolumeLevel(sessionId, level);
    }

    @Override
    public void onVideoProgress(long sessionId, float position) {
        AirPlayVideoActivity.onVideoProgress(sessionId, position);
    }

    @Override
    public void onPlaybackStop(long sessionId) {
        // A playback stop pauses a video and closes a photo on screen. Each call does nothing when
        // its activity is not shown.
        AirPlayVideoActivity.onVideoPause(sessionId);

        AirPlayImageActivity.onPhotoEnd(sessionId);
    }

    @Override
    public void onVideoSessionEnded(long sessionId) {
        videoSessionCount--;
        AirPlayVideoActivity.onVideoSessionEnded(sessionId);
    }

    @Override
    public void onImage(long sessionId, String correlationId, String parameters) {
        // The correlation id is passed on as the photo source: a URL, or a file name in the media
        // directory.
        AirPlayImageActivity.startImageActivity(sessionId, correlationId);
    }

    @Override
    public void onImageSessionEnded(long sessionId) {
        imageSessionCount--;
        AirPlayImageActivity.onImageSessionEnded(sessionId);
    }

    @Override
    public void onImageSessionStarted(long sessionId, String correlationId, String parameters) {
        imageSessionCount++;
        AirPlayImageActivity.onImageSessionStarted(sessionId);
    }

    @Override
    public void onAudioSessionStarted(long sessionId, String correlationId, String parameters) {
        audioSessionCount++;
        AirPlayImageActivity.onAudioSessionStarted(sessionId);
    }

    @Override
    public void onAudioSessionEnded(long sessionId) {
        audioSessionCount--;
        AirPlayImageActivity.onAudioSessionEnded(sessionId);
    }

    @Override
    public void onServerEvent() {
    }

    @Override
    public void onAlbum(String album) {
        AirTunesSupport.setAlbum(album);
    }

    @Override
    public void onExtraMetadata(String title) {
    }

    @Override
    public void onArtist(String artist) {
        AirTunesSupport.setArtist(artist);
    }

    @Override
    public void onTitle(String title) {
        AirTunesSupport.setTitle(title);
    }

    @Override
    public void onOtherMetadata(String title) {
    }

    @Override
    public void onArtwork(byte[] image) {
        AirTunesSupport.setArtwork(image);
    }

    @Override
    public void onMirrorStop(long sessionId) {
        mirrorSessionCount--;
        AirMirrorActivity.onSessionEnded(sessionId);

        // The flag is cleared only when the count reaches exactly zero. With two mirror sessions,
        // the first stop leaves it set.
        if (OemDeviceDetector.notifiesSessionState() && mirrorSessionCount == 0) {
            FileUtils.setCasting(false);
        }
    }

    @Override
    public void onAirTunesStart() {
        airTunesSessionCount++;
        AirTunesSupport.clearFields();
        try {
            // Only the step from 0 to 1 requests focus. A second AirTunes session arriving while
            // one runs finds focus already held.
            if (airTunesSessionCount == 1) {
                // first audio session takes the audio focus
                int res = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // The grant decides the level passed to setVolume: 1.0 when focus was granted, 0
                // otherwise.
                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    AirplayServer.setVolume(0L, 1.0f);
                } else {
                    Logger2.warn("AirPlayReceiverInvokeHandler", "failed to request audio focus");
                    AirplayServer.setVolume(0L, 0f); // did not get audio focus, silent playback
                }
            }
        } catch (Throwable th) {
            Logger2.error("AirPlayReceiverInvokeHandler", "", th);
        }
    }

    @Override
    public void onAirTunesStop() {
        airTunesSessionCount--;
        AirTunesSupport.resetMetadata();
        try {
            if (airTunesSessionCount == 0) {
                // last audio session gives the audio focus back
                audioManager.abandonAudioFocus(this);
            }
        } catch (Throwable th) {
            Logger2.error("AirPlayReceiverInvokeHandler", "", th);
        }
    }

    @Override
    public void onMirrorStart(long sessionId, String deviceId, String model) {
        if (OemDeviceDetector.stopsCastBeforeMirror()) {// stop an active cast receiver before mirroring starts
            // The bridge listener is cast to the cast handler. isActive covers both a running
            // default media receiver and open screen cast sessions.
            CastReceiverInvokeHandler receiverEvents = (CastReceiverInvokeHandler) MediaBridge.listener;
            if(receiverEvents != null && receiverEvents.isActive()) {
                MediaBridge.setSource(0, "");
                CastMirrorActivity.waitForShutdown();
            }
        }

        mirrorSessionCount++;
        // This can block for up to about 21 s while the mirror activity launches, and the casting
        // flag below is set only afterwards.
        AirMirrorActivity.startMirrorSession(sessionId);

        if (OemDeviceDetector.notifiesSessionState() && mirrorSessionCount == 1) {
            FileUtils.setCasting(true);
        }
    }

    @Override
    public void onMirrorResolution(long sessionId, int width, int height, int pixelRatio, int format) {
        AirMirrorActivity.onMirrorResolution(sessionId, width, height, pixelRatio, format);
    }

    @Override
    public void onRecordingSaved(boolean needsUpload, String filePath) {

        if (needsUpload) {
            // postAtFrontOfQueue puts the task ahead of messages already waiting on the main
            // thread. The task asks the media scanner to index the file and shows a long toast:
            // the record_file string followed by the path.
            mainHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    try {
                        Context globalContext = VeldeRexAppImpl.getInstance();

                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        // The scanner broadcast asks the media scanner to index the saved file.
                        intent.setData(Uri.fromFile(new File(filePath)));

                        globalContext.sendBroadcast(intent);

                        String msg = globalContext.getResources().getString(R.string.record_file) + filePath;

                        Toast.makeText(globalContext, msg, Toast.LENGTH_LONG).show();

                    } catch (Throwable th) {
                        
                        Logger2.error("AirPlayReceiverInvokeHandler", "", th);
                    }
                }
            });
        }
    }

    public boolean hasActiveSession() {
        // True while any counter is above zero. A counter at zero or below counts as idle.
        return videoSessionCount > 0 || imageSessionCount > 0 ||
                audioSessionCount > 0 || airTunesSessionCount > 0 ||
                mirrorSessionCount > 0;
    }

    public boolean isBusy() {
        // Forwards the video activity's check. That check waits while a launch loop holds its
        // lock, then answers false.
        return AirPlayVideoActivity.isSessionLocked();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger2.debug("AirPlayReceiverInvokeHandler", "onAudioFocusChange: " + focusChange);

        float level;

        // Regaining focus restores full volume even with no AirTunes session, while losses are
        // ignored once none runs. Example: a transient loss that allows ducking sets 0.3; any
        // other loss sets 0.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            level = 1.0f;
        } else {
            if (airTunesSessionCount <= 0)
                return;
            level = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? 0.3f : 0f;
        }

        AirplayServer.setVolume(0L, level);
    }

}
