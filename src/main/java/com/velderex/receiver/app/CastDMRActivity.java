/*
 * Plays media pushed by a remote sender. Other threads call the static methods, which start or
 * reuse a single activity and send it commands as Handler messages that run on the main thread.
 * enqueueMedia launches the activity, waits for onCreate to register it, then loads content whose
 * contentType picks an audio, image or video pane; play, pause, seek, stop and volume requests
 * take the same message path and wait a bounded time for it to run. Each state change is reported
 * to MediaBridge under the current session id. After stop, completion or error, the activity
 * finishes itself once an idle delay passes, unless new media reuses it first.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import meltavo.AppContext;
import meltavo.DeviceUtilities;
import meltavo.SettingsStore;

import app.media.bridge.MediaBridge;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import com.velderex.receiver.castapp.R;
import com.velderex.vplayer.widget.OverlayMediaController;
import com.velderex.vplayer.widget.VideoViewEx;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import player.AudioPlayer;
import player.PlaybackEvents;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class CastDMRActivity extends BaseActivity implements VideoViewEx.PreparedListener,
        VideoViewEx.ErrorListener, VideoViewEx.CompletionListener,
        OverlayMediaController.OverlayListener,
        PlaybackEvents.PlaybackPositionListener,
        PlaybackEvents.PlaybackStateListener,
        PlaybackEvents.PlaybackStatus,
        AudioManager.OnAudioFocusChangeListener{
    private static final String TAG = "CastDMRActivity";

    /**
     * Intent extra that carries the session id from launchActivity to onCreate.
     */
    private static final String KEY_SESSION_ID = "session_id";

    /**
     * Message codes for ActivityHandler. The static request methods put a lock object in obj so
     * the caller can wait until the message is handled; MSG_SEND_PROGRESS and MSG_RELEASE are
     * posted internally with no obj.
     */
    private static final int MSG_LOAD_URI = 1;
    private static final int MSG_START_PLAYBACK = 2;
    private static final int MSG_PAUSE_PLAYBACK = 3;
    private static final int MSG_STOP_PLAYBACK = 4;
    private static final int MSG_SEEK_PLAYBACK = 5;
    private static final int MSG_RESTORE_VOLUME = 6;
    private static final int MSG_MUTE_VOLUME = 7;
    private static final int MSG_SEND_PROGRESS = 8;
    private static final int MSG_RELEASE = 9;

    /**
     * Chosen from the contentType prefix in loadContent and UNKNOWN only before the first load.
     * The per-type switches skip UNKNOWN, and updateLayout hides all three panes for it.
     */
    private static final int MEDIA_TYPE_UNKNOWN = 0;
    private static final int MEDIA_TYPE_AUDIO = 1;
    private static final int MEDIA_TYPE_IMAGE = 2;
    private static final int MEDIA_TYPE_VIDEO = 3;

    /**
     * Passed unchanged to MediaBridge.setOption as the playback state, so these numbers are what
     * the bridge receives.
     */
    private static final int PLAY_STATE_IDLE = 0;
    private static final int PLAY_STATE_PLAYING = 1;
    private static final int PLAY_STATE_BUFFERING = 2;
    private static final int PLAY_STATE_PAUSED = 3;

    /**
     * Reasons sent with the idle state; stopPlayback and other idle reports send an empty reason
     * instead.
     */
    private static final String IDLE_REASON_FINISHED = "FINISHED";
    private static final String IDLE_REASON_ERROR = "ERROR";

    /**
     * Millisecond bounds: each wait for a handled message, each of the three waits for the
     * activity to start, the delay before an idle activity releases itself, and the progress tick
     * period.
     */
    private static final long WAIT_TIMEOUT = 7000;
    private static final long AUTO_SHUTDOWN_TIMEOUT = 7000;
    private static final long UPDATE_MSEC_PER_SEC = 1000;

    /**
     * Static so that values set while no activity exists are applied by initViews of the next
     * instance.
     */
    private static boolean muted;
    private static float volume = 1.0f;
    /**
     * The one live activity, volatile so the static getters and request methods can read it
     * without the lock. Every write to it happens while instanceLock is held.
     */
    private static volatile CastDMRActivity instance;
    /**
     * Guards changes to instance and is the monitor that launchActivity waits on and that onCreate
     * and release notify.
     */
    private static Object instanceLock = new Object();

    /**
     * Volatile because launchActivity rewrites it from the caller's thread when an existing
     * activity is reused for a new session.
     */
    private volatile long sessionId;
    private SettingsStore config;
    private boolean castMode;
    private AudioManager audioManager;
    private boolean hasAudioFocus;
    private String contentId;
    private String contentType;
    private JSONObject mediaInfo;
    private boolean autoPlay;
    /**
     * startPosition is in seconds and is applied when the player reports prepared; currentSeconds
     * and durationSeconds are whole seconds read by the static getters.
     */
    private int startPosition;
    private int currentSeconds;
    private int durationSeconds;

    private View rootView;
    private View audioRoot;
    private TextView trackName;
    private TextView albumName;
    private TextView artistName;
    private ImageView albumArt;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar audioProgress;
    private AudioPlayer audioPlayer;
    private View imageRoot;
    private ImageView imageView;
    private ProgressBar imageProgress;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private View videoRoot;
    private VideoViewEx videoView;
    private View videoProgress;
    private OverlayMediaController mediaController;

    /**
     * Created while the activity is constructed on the main thread, so its messages run on the
     * main looper; sendAndWait compares the calling thread against that looper.
     */
    private final Handler handler = new ActivityHandler(this);

    private int mediaType = MEDIA_TYPE_UNKNOWN;
    private int playbackState = PLAY_STATE_IDLE;
    /**
     * Last system UI visibility flags seen, used to find which flags changed.
     */
    private int systemUiVisibility;

    /**
     * Returns 0 when no activity is live. Otherwise it returns the whole-second position last
     * stored by updateProgress, not a fresh query of the player.
     */
    public static double getCurrentSeconds() {
        double seconds = 0;
        try {
            CastDMRActivity activity = CastDMRActivity.instance;
            if (activity != null) {
                seconds = activity.currentSeconds;
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
        return seconds;
    }

    /**
     * Returns 0 without an activity. The value is set only when a player reports prepared, in
     * whole seconds; for example, 95400 ms gives 95.
     */
    public static double getDurationSeconds() {
        double seconds = 0;
        try {
            CastDMRActivity activity = CastDMRActivity.instance;
            if (activity != null) {
                seconds = activity.durationSeconds;
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
        return seconds;
    }

    /**
     * Parses the JSON before touching the activity, so malformed input or a missing contentType is
     * only logged.
     */
    public static void enqueueMedia(long sessionId, String mediaInfoJson, boolean autoPlay,
                                    double startSeconds) {
        try {
            JSONObject mediaInfo = new JSONObject(mediaInfoJson);
            String contentType = mediaInfo.getString("contentType");
            // Video content first closes any live activity so that a new one is started for it;
            // other types reuse the live one.
            if (contentType.startsWith("video")) {
                closeCurrent();
            }

            launchActivity(sessionId);
            CastDMRActivity activity = CastDMRActivity.instance;
            if (activity != null) {
                Message msg = Message.obtain(activity.handler, MSG_LOAD_URI);
                msg.arg1 = (autoPlay ? 1 : 0);
                // Truncated to whole seconds, so 12.9 arrives as 12.
                msg.arg2 = (int) startSeconds;
                // The parsed JSONObject also serves as the lock that sendAndWait waits on and the
                // handler notifies.
                msg.obj = mediaInfo;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
    }

    /**
     * Like the other request methods, this does nothing without a live activity and otherwise
     * blocks the caller for up to WAIT_TIMEOUT while the main thread handles the message.
     */
    public static void requestPause() {
        try {
            CastDMRActivity activity = CastDMRActivity.instance;
            if (activity != null) {
                Object lock = new Object();
                Message msg = Message.obtain(activity.handler, MSG_PAUSE_PLAYBACK);
                msg.obj = lock;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
    }

    public static void requestPlay() {
        try {
            CastDMRActivity activity = CastDMRActivity.instance;
            if (activity != null) {
                Object lock = new Object();
                Message msg = Message.obtain(activity.handler, MSG_START_PLAYBACK);
                msg.obj = lock;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
    }

    /**
     * The seconds are truncated before sending, so 42.7 becomes a seek to 42000 ms in
     * seekPlayback.
     */
    public static void requestSeek(double seconds) {
        try {
            CastDMRActivity activity = CastDMRActivity.instance;
            if (activity != null) {
                Object lock = new Object();
                Message msg = Message.obtain(activity.handler, MSG_SEEK_PLAYBACK);
                msg.obj = lock;
                msg.arg1 = (int) seconds;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
    }

    /**
     * Starts the activity when none is live or the live one is finishing. It then waits on
     * instanceLock for up to three rounds of WAIT_TIMEOUT (21 s in total) until onCreate registers
     * the new instance. Each wait releases the lock, which lets onCreate take it; the loop stops
     * as soon as instance is set, and an interrupt only ends the current round.
     */
    private static void launchActivity(long sessionId) {
        try {
            synchronized (instanceLock) {
                if ((instance == null) || instance.isFinishing()) {
                    // Clearing a finishing instance first lets the wait loop tell it apart from
                    // the newly created one.
                    instance = null;
                    // The application context is not an activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    Context context = VeldeRexAppImpl.getInstance();
                    Intent intent = new Intent(context, CastDMRActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(KEY_SESSION_ID, sessionId);
                    context.startActivity(intent);
                    for (int i = 3; (instance == null) && (i > 0); i--) {
                        try {
                            instanceLock.wait(WAIT_TIMEOUT);
                        } catch (InterruptedException err) {
                            Log.d(TAG, "", err);
                        }
                    }
                    // If every round times out, the caller continues with instance still null, and
                    // enqueueMedia then skips sending the content.
                    if (instance == null) {
                        Log.e(TAG, "Failed to initialize DMRActivity");
                    }
                } else {
                    // The activity is reused: it reports under the new session's id from here on,
                    // and a pending idle shutdown is cancelled and no new one is posted.
                    instance.sessionId = sessionId;
                    instance.scheduleIdleFinish(true);
                }
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
    }

    public static void requestStop() {
        try {
            CastDMRActivity activity = CastDMRActivity.instance;
            if (activity != null) {
                Object lock = new Object();
                Message msg = Message.obtain(activity.handler, MSG_STOP_PLAYBACK);
                msg.obj = lock;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
    }

    /**
     * The flag is stored before anything else, so it takes effect even when no activity exists;
     * the handler then applies it through applyMuteState.
     */
    public static void setMuted(boolean muted) {
        try {
            CastDMRActivity.muted = muted;
            CastDMRActivity activity = CastDMRActivity.instance;
            if (activity != null) {
                Object lock = new Object();
                Message msg = Message.obtain(activity.handler, MSG_MUTE_VOLUME);
                msg.obj = lock;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
    }

    /**
     * The level is stored even while muted. restoreVolume applies it only when not muted, and a
     * later unmute applies the stored level.
     */
    public static void setVolume(float volume) {
        try {
            CastDMRActivity.volume = volume;
            CastDMRActivity activity = CastDMRActivity.instance;
            if (activity != null) {
                Object lock = new Object();
                Message msg = Message.obtain(activity.handler, MSG_RESTORE_VOLUME);
                msg.obj = lock;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and drops the sub-second part. 3725000
     * ms gives 1 h, 2 min, 5 s and uses the hours format; 125000 ms gives 2 min, 5 s and uses the
     * minutes-seconds format.
     */
    public static String formatTime(Context context, int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        seconds -= hours * 3600;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        String time;
        if (hours == 0) {
            String format = context.getString(R.string.details_ms);
            time = String.format(format, minutes, seconds);
        } else {
            String format = context.getString(R.string.details_hms);
            time = String.format(format, hours, minutes, seconds);
        }
        return time;
    }


    /**
     * Looks up the three panes, sets this activity as listener for both players and the overlay
     * controller, and applies settings. It needs config and castMode, which onCreate sets before
     * calling it.
     */
    private void initViews() {
        rootView = findViewById(R.id.root);

        audioRoot = findViewById(R.id.audio_root);
        trackName = (TextView) audioRoot.findViewById(R.id.trackname);
        albumName = (TextView) audioRoot.findViewById(R.id.albumname);
        artistName = (TextView) audioRoot.findViewById(R.id.artistname);
        albumArt = (ImageView) audioRoot.findViewById(R.id.album);
        currentTimeView = (TextView) audioRoot.findViewById(R.id.currenttime);
        totalTimeView = (TextView) audioRoot.findViewById(R.id.totaltime);
        audioProgress = (ProgressBar) audioRoot.findViewById(android.R.id.progress);

        audioPlayer = new AudioPlayer(this);
        audioPlayer.setStateListener(this);
        audioPlayer.setStatusListener(this);
        audioPlayer.setPositionListener(this);
        // In cast mode the audio player keeps its default player type instead of the configured
        // one; the video view below follows the same rule.
        if (!castMode) {
            audioPlayer.setPlayerType(config.getPlaybackPlayer());
        }
        audioPlayer.setUseMediaCodec(config.isMediaCodecEnabled());

        imageRoot = findViewById(R.id.image_root);
        imageView = (ImageView) imageRoot.findViewById(R.id.image);
        imageProgress = (ProgressBar) imageRoot.findViewById(android.R.id.progress);
        imageLoader = ((AppContext) getApplication()).getImageLoader();
        // Shared by the image pane and album art: placeholder drawables for empty or failed URIs,
        // memory and disk caching, EXIF-aware subsampled RGB_565 decoding, and a 300 ms fade-in.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        imageOptions = builder
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        videoRoot = findViewById(R.id.video_root);
        videoView = (VideoViewEx) videoRoot.findViewById(R.id.surface_view);
        videoProgress = videoRoot.findViewById(R.id.progress_indicator);
        mediaController = (OverlayMediaController) videoRoot
                .findViewById(R.id.media_controller);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        // The overlay controller drives the video view, and its show and hide callbacks toggle the
        // overlay state of rootView.
        mediaController.setOverlayListener(this);
        videoView.setMediaController(mediaController);
        if (!castMode) {
            videoView.setPlayerType(config.getPlaybackPlayer());
        }
        videoView.setUseMediaCodec(config.isMediaCodecEnabled());
        videoView.setSurfaceView(config.isTextureViewPlayback());

        setupSystemUiListener();

        DeviceUtilities.setOverlayVisible(rootView, false);
        applyDecorPadding(this);
        // mediaType is still UNKNOWN here, so every pane stays hidden until content is loaded.
        updateLayout();

        // Applies the static mute flag and volume so a new activity matches what earlier requests
        // set.
        if (muted) {
            audioPlayer.setVolume(0);
            videoView.setVolume(0);
        } else {
            audioPlayer.setVolume(volume);
            videoView.setVolume(volume);
        }
    }

    /**
     * Runs on the main thread from MSG_LOAD_URI. A missing contentId or contentType throws
     * JSONException, which the handler catches and logs.
     */
    private void loadContent(JSONObject mediaInfo, boolean autoPlay, int startSeconds)
            throws JSONException {
        this.mediaInfo = mediaInfo;
        this.contentId = mediaInfo.getString("contentId");
        this.contentType = mediaInfo.getString("contentType");
        // A contentType that starts with none of video, audio or image is treated as video, for
        // example application/x-mpegURL.
        if (contentType.startsWith("video")) {
            mediaType = MEDIA_TYPE_VIDEO;
        } else if (contentType.startsWith("audio")) {
            mediaType = MEDIA_TYPE_AUDIO;
        } else {
            if (contentType.startsWith("image")) {
                mediaType = MEDIA_TYPE_IMAGE;
            } else {
                mediaType = MEDIA_TYPE_VIDEO;
            }
        }
        this.autoPlay = autoPlay;
        this.startPosition = startSeconds;

        // The layout is switched before the source is set; for audio this also resets the track
        // text and art.
        updateLayout();

        switch (mediaType) {
            case MEDIA_TYPE_AUDIO:
                // Buffering is reported first; onPrepared later seeks, then plays or pauses.
                setPlaybackState(PLAY_STATE_BUFFERING, "");
                audioPlayer.setSource(contentId);
                break;
            case MEDIA_TYPE_IMAGE:
                setPlaybackState(PLAY_STATE_BUFFERING, "");
                // Loading is asynchronous. Only a failure schedules the idle shutdown, and the
                // listener leaves the reported state unchanged.
                imageLoader.displayImage(contentId, imageView, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        imageProgress.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        String message = null;
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                message = "Input/Output error";
                                break;
                            case DECODING_ERROR:
                                message = "Image can't be decoded";
                                break;
                            case NETWORK_DENIED:
                                message = "Downloads are denied";
                                break;
                            case OUT_OF_MEMORY:
                                message = "Out Of Memory error";
                                break;
                            case UNKNOWN:
                                message = "Unknown error";
                                break;
                        }
                        Toast.makeText(CastDMRActivity.this, message, Toast.LENGTH_SHORT).show();
                        imageProgress.setVisibility(View.GONE);
                        scheduleIdleFinish(false);
                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageProgress.setVisibility(View.GONE);
                    }
                });
                break;
            case MEDIA_TYPE_VIDEO:
                if (castMode) {
                    // In cast mode the URI goes to whichever app handles ACTION_VIEW for its type,
                    // with request code 1, which stopPlayback and onDestroy use to close it.
                    // Playing is reported at once because no local player runs.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(contentId);
                    intent.setDataAndType(uri, contentType);
                    startActivityForResult(intent, 1);
                    setPlaybackState(PLAY_STATE_PLAYING, "");
                } else {
                    // The spinner is hidden by the prepared, completion or error callback.
                    videoProgress.setVisibility(View.VISIBLE);
                    setPlaybackState(PLAY_STATE_BUFFERING, "");
                    videoView.setVideoPath(contentId);
                }
                break;
        }
    }

    private void pausePlayback() {
        // Paused is reported even for images and unknown content, where no player is touched.
        setPlaybackState(PLAY_STATE_PAUSED, "");
        switch (mediaType) {
            case MEDIA_TYPE_AUDIO:
                audioPlayer.pause();
                break;
            case MEDIA_TYPE_VIDEO:
                videoView.pause();
                break;
        }
    }

    private void startPlayback() {
        // Playing is reported before the player starts. Images, cast-mode video and unknown
        // content return after that report without asking for audio focus.
        setPlaybackState(PLAY_STATE_PLAYING, "");
        switch (mediaType) {
            case MEDIA_TYPE_AUDIO:
                requestAudioFocus();
                audioPlayer.start();
                break;
            case MEDIA_TYPE_IMAGE:
                return;
            case MEDIA_TYPE_VIDEO:
                if (castMode) {
                    return;
                }
                requestAudioFocus();
                videoView.start();
                break;
            default:
                return;
        }
        updateProgress();
    }

    /**
     * Common end of the activity, reached from the MSG_RELEASE idle timeout and from onDestroy.
     * Only while this is still the registered instance does it report idle with FINISHED, clear
     * instance and wake threads waiting on instanceLock. An activity already replaced after
     * closeCurrent therefore reports nothing over the new one.
     */
    private void release() {
        synchronized (instanceLock) {
            abandonAudioFocus();
            // finish may already have been called, for example by closeCurrent or by the system
            // before onDestroy.
            if (!isFinishing()) {
                finish();
            }
            if (instance == this) {
                setPlaybackState(
                        PLAY_STATE_IDLE, IDLE_REASON_FINISHED);
                instance = null;
                instanceLock.notifyAll();
            }
        }
    }

    /**
     * Converts seconds to milliseconds for both players. Images and cast-mode video ignore the
     * seek, and the reported state is left as it was.
     */
    private void seekPlayback(float seconds) {
        switch (mediaType) {
            case MEDIA_TYPE_AUDIO:
                audioPlayer.seekTo((long) (seconds * 1000));
                break;
            case MEDIA_TYPE_VIDEO:
                if (!castMode) {
                    videoView.seekTo((int) (seconds * 1000));
                }
                break;
        }
    }

    /**
     * Applies the static mute flag in both directions; unmuting restores the stored volume.
     */
    private void applyMuteState() {
        if (muted) {
            audioPlayer.setVolume(0);
            videoView.setVolume(0);
        } else {
            audioPlayer.setVolume(volume);
            videoView.setVolume(volume);
        }
    }

    /**
     * While muted, the new level is only stored; applyMuteState applies it on unmute.
     */
    private void restoreVolume() {
        if (!muted) {
            audioPlayer.setVolume(volume);
            videoView.setVolume(volume);
        }
    }

    /**
     * Stops the active player, or closes the external viewer for cast-mode video. It then reports
     * idle with an empty reason and posts the idle shutdown, so the activity finishes after
     * AUTO_SHUTDOWN_TIMEOUT unless new media reuses it first.
     */
    private void stopPlayback() {
        switch (mediaType) {
            case MEDIA_TYPE_AUDIO:
                audioPlayer.stop();
                break;
            case MEDIA_TYPE_VIDEO:
                if (castMode) {
                    finishActivity(1);
                } else {
                    videoView.stopPlayback();
                }
                break;
        }
        setPlaybackState(PLAY_STATE_IDLE, "");
        scheduleIdleFinish(false);
    }

    private void requestAudioFocus() {
        try {
            // hasAudioFocus is set after any request, whatever the result, so later calls skip the
            // request until abandonAudioFocus clears the flag.
            if (!hasAudioFocus) {
                int result = audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.e(TAG, "failed to request audio focus");
                }
                hasAudioFocus = true;
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
    }

    private void abandonAudioFocus() {
        try {
            if (hasAudioFocus) {
                audioManager.abandonAudioFocus(this);
                hasAudioFocus = false;
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
    }

    private void setupSystemUiListener() {
        try {
            // On devices without system UI flag support, no listener is set.
            if (!DeviceUtilities.supportsSystemUi) {
                return;
            }
            rootView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    try {
                        // XOR with the previous flags finds the bits that changed. If
                        // HIDE_NAVIGATION was set before and is clear now, the bit is in delta and
                        // absent from visibility, so the controller is shown; the opposite change
                        // does nothing.
                        int delta = (systemUiVisibility ^ visibility);
                        systemUiVisibility = visibility;
                        if (((delta & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) &&
                                ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)) {
                            mediaController.showController();
                        }
                    } catch (Throwable ignored) {
                        /* ignored */
                    }
                }
            });
        } catch (Throwable ignored) {
            /* ignored */
        }
    }

    /**
     * Only audio and video have a duration. A failing query is logged and leaves 0, and the result
     * is stored as whole seconds.
     */
    private void updateDuration() {
        switch (mediaType) {
            case MEDIA_TYPE_AUDIO:
            case MEDIA_TYPE_VIDEO:
                int duration = 0;
                try {
                    if (mediaType == MEDIA_TYPE_AUDIO) {
                        duration = (int) audioPlayer.getDuration();
                    } else {
                        duration = videoView.getDuration();
                    }
                } catch (Throwable err) {
                    Log.e(TAG, Log.getStackTraceString(err));
                }
                durationSeconds = (duration / 1000);
                break;
        }
    }

    /**
     * Refreshes the position and, for audio, the time labels and progress bar, then reposts itself
     * 1000 ms later. It repeats once a second until a non-playing state removes the message.
     * Removing first keeps at most one tick queued, even when it is called again while a tick is
     * pending.
     */
    private void updateProgress() {
        if ((mediaType == MEDIA_TYPE_VIDEO) || (mediaType == MEDIA_TYPE_AUDIO)) {
            int position = 0;
            try {
                if (mediaType == MEDIA_TYPE_AUDIO) {
                    position = (int) audioPlayer.getCurrentPosition();
                    int duration = (int) audioPlayer.getDuration();
                    currentTimeView.setText(formatTime(this, position));
                    totalTimeView.setText(formatTime(this, duration));
                    int max = audioProgress.getMax();
                    // Scales to the bar's range: with max 1000, a position of 30000 ms and a
                    // duration of 120000 ms give 250. A duration of 0 or less shows 0.
                    if (duration > 0) {
                        audioProgress.setProgress(max * position / duration);
                    } else {
                        audioProgress.setProgress(0);
                    }
                } else {
                    position = videoView.getCurrentPosition();
                }
            } catch (Throwable err) {
               Log.e(TAG, Log.getStackTraceString(err));
            }

            // A failed query still stores 0 and keeps the ticker running.
            currentSeconds = (position / 1000);
            handler.removeMessages(MSG_SEND_PROGRESS);
            Message msg = handler.obtainMessage(MSG_SEND_PROGRESS);
            handler.sendMessageDelayed(msg, UPDATE_MSEC_PER_SEC);
        }
    }

    private void stopProgressUpdates() {
        if ((mediaType == MEDIA_TYPE_VIDEO) || (mediaType == MEDIA_TYPE_AUDIO)) {
            handler.removeMessages(MSG_SEND_PROGRESS);
        }
    }

    /**
     * Cancels any pending MSG_RELEASE and, unless laterOnly is true, posts a new one after
     * AUTO_SHUTDOWN_TIMEOUT, so each idle event restarts the countdown. Holding instanceLock keeps
     * it from interleaving with launchActivity's reuse of this instance.
     */
    private void scheduleIdleFinish(boolean laterOnly) {
        synchronized (instanceLock) {
            handler.removeMessages(MSG_RELEASE);
            if (!laterOnly) {
                Message msg = handler.obtainMessage(MSG_RELEASE);
                handler.sendMessageDelayed(msg, AUTO_SHUTDOWN_TIMEOUT);
            }
        }
    }

    /**
     * Shows one pane for the current media type; cast-mode video and unknown content hide all
     * three.
     */
    private void updateLayout() {
        switch (mediaType) {
            case MEDIA_TYPE_AUDIO:
                audioRoot.setVisibility(View.VISIBLE);
                imageRoot.setVisibility(View.GONE);
                videoRoot.setVisibility(View.GONE);
                clearAudioInfo();
                break;
            case MEDIA_TYPE_IMAGE:
                audioRoot.setVisibility(View.GONE);
                imageRoot.setVisibility(View.VISIBLE);
                videoRoot.setVisibility(View.GONE);
                break;
            case MEDIA_TYPE_VIDEO:
                if (!castMode) {
                    audioRoot.setVisibility(View.GONE);
                    imageRoot.setVisibility(View.GONE);
                    videoRoot.setVisibility(View.VISIBLE);
                    videoView.requestFocus();
                } else {
                    audioRoot.setVisibility(View.GONE);
                    imageRoot.setVisibility(View.GONE);
                    videoRoot.setVisibility(View.GONE);
                }
                break;
            default:
                audioRoot.setVisibility(View.GONE);
                imageRoot.setVisibility(View.GONE);
                videoRoot.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Each state change is reported to MediaBridge under the current sessionId, which
     * launchActivity may have switched to a newer session. Playing starts the progress ticker and
     * any other state stops it. Idle resets the reported position to 0 but keeps durationSeconds.
     */
    private void setPlaybackState(int state, String reason) {
        playbackState = state;
        MediaBridge.setOption(sessionId, playbackState, reason);

        if (state == PLAY_STATE_PLAYING) {
            updateProgress();
        } else {
            stopProgressUpdates();
        }
        if (state == PLAY_STATE_IDLE) {
            currentSeconds = 0;
        }
    }

    /**
     * Resets the audio pane to the unknown-name text for track, album and artist and to the
     * no-album-art image.
     */
    private void clearAudioInfo() {
        String name = null;
        if (TextUtils.isEmpty(name)) {
            trackName.setText(android.R.string.unknownName);
        } else {
            trackName.setText(null);
        }

        name = null;
        if (TextUtils.isEmpty(name)) {
            albumName.setText(android.R.string.unknownName);
        } else {
            albumName.setText(null);
        }

        name = null;
        if (TextUtils.isEmpty(name)) {
            artistName.setText(android.R.string.unknownName);
        } else {
            artistName.setText(null);
        }

        String artUri = null;
        if (TextUtils.isEmpty(artUri)) {
            albumArt.setImageResource(R.drawable.no_album_art);
        } else {
            imageLoader.displayImage(artUri, albumArt, imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    albumArt.setImageResource(R.drawable.no_album_art);
                }
            });
        }
    }

    // Runs the message directly on the handler's thread, otherwise posts it and
    // waits (bounded) until the handler signals the message's lock object.
    private static void sendAndWait(Handler handler, Message msg) throws InterruptedException {
        // Dispatching directly on the handler's own thread keeps that thread from waiting on a
        // message that only it could handle.
        if (Looper.myLooper() == handler.getLooper()) {
            handler.dispatchMessage(msg);
        } else {
            Object lock = msg.obj;
            if (lock != null) {
                // The lock is taken before sending, and handleMessage must take it to notify, so
                // the notify cannot run before wait has released the lock. If handling takes
                // longer than WAIT_TIMEOUT, the caller returns anyway; messages without obj are
                // sent without waiting.
                synchronized (lock) {
                    handler.sendMessage(msg);
                    msg.obj.wait(WAIT_TIMEOUT);
                }
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Finishes the live activity and clears instance at once, so the following launchActivity
     * starts a new activity instead of reusing the finishing one.
     */
    private static void closeCurrent() {
        try {
            synchronized (instanceLock) {
                if (instance != null) {
                    instance.finish();
                    instance = null;
                }
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
    }

    @Override
    public void onPlaybackCompleted(VideoViewEx player) {
        Log.d(TAG, "onCompletion(" + player + ")");
        videoProgress.setVisibility(View.GONE);
        if (mediaType != MEDIA_TYPE_VIDEO) {
            return;
        }
        if (instance != this) {
            return;
        }
        setPlaybackState(PLAY_STATE_IDLE, IDLE_REASON_FINISHED);
        scheduleIdleFinish(false);
    }

    @Override
    public void onCompletion(PlaybackEvents player) {
        Log.d(TAG, "onCompletion(" + player + ")");
        if (mediaType != MEDIA_TYPE_AUDIO) {
            return;
        }
        if (instance != this) {
            return;
        }
        setPlaybackState(PLAY_STATE_IDLE, IDLE_REASON_FINISHED);
        scheduleIdleFinish(false);
    }

    @Override
    public void onOverlayShow() {
        DeviceUtilities.setOverlayVisible(rootView, true);
    }

    @Override
    public void onError(PlaybackEvents player, int what, int extra) {
        Log.e(TAG, "onError(" + player + "," + what + "," + extra + ")");
        if (mediaType != MEDIA_TYPE_AUDIO) {
            return;
        }
        if (instance != this) {
            return;
        }
        setPlaybackState(PLAY_STATE_IDLE, IDLE_REASON_ERROR);
        scheduleIdleFinish(false);
    }

    @Override
    public boolean onPlaybackError(VideoViewEx player, int what, int extra) {
        Log.e(TAG, "onError(" + player + "," + what + "," + extra + ")");
        videoProgress.setVisibility(View.GONE);
        if (mediaType != MEDIA_TYPE_VIDEO) {
            return true;
        }
        if (instance != this) {
            return true;
        }
        setPlaybackState(PLAY_STATE_IDLE, IDLE_REASON_ERROR);
        scheduleIdleFinish(false);
        return true;
    }

    @Override
    public void onOverlayHide() {
        DeviceUtilities.setOverlayVisible(rootView, false);
    }

    @Override
    public void onPlaybackPrepared(VideoViewEx player) {
        Log.d(TAG, "onPrepared(" + player + ")");
        videoProgress.setVisibility(View.GONE);
        if (mediaType != MEDIA_TYPE_VIDEO) {
            return;
        }
        if (instance != this) {
            return;
        }
        updateDuration();
        if (playbackState == PLAY_STATE_BUFFERING) {
            // A start position of 0 skips the seek. It is in seconds and the players seek in ms.
            if (startPosition > 0) {
                player.seekTo(startPosition * 1000);
            }
            if (autoPlay) {
                player.start();
                setPlaybackState(PLAY_STATE_PLAYING, "");
            } else {
                setPlaybackState(PLAY_STATE_PAUSED, "");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ", " + data + ")");
        if (mediaType != MEDIA_TYPE_VIDEO) {
            return;
        }
        if (instance != this) {
            return;
        }
        setPlaybackState(PLAY_STATE_IDLE, IDLE_REASON_FINISHED);
        scheduleIdleFinish(false);
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            Log.d(TAG, "onAudioFocusChange: " + focusChange);
            if (PLAY_STATE_PLAYING != playbackState) {
                return;
            }
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (mediaType == MEDIA_TYPE_AUDIO) {
                    audioPlayer.start();
                } else if ((mediaType == MEDIA_TYPE_VIDEO) && !castMode) {
                    videoView.start();
                }
            } else {
                if (mediaType == MEDIA_TYPE_AUDIO) {
                    audioPlayer.pause();
                } else if ((mediaType == MEDIA_TYPE_VIDEO) && !castMode) {
                    videoView.pause();
                }
            }
        } catch (Throwable err) {
            Log.e(TAG, "", err);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(lp);
        window.setBackgroundDrawable(null);

        // Without the extra, the session id is 0.
        sessionId = getIntent().getLongExtra(KEY_SESSION_ID, 0);

        this.config = ((AppContext) getApplication()).getSettings();
        // player type 3 hands video off to an external app
        this.castMode = (config.getPlaybackPlayer() == 3);
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setContentView(R.layout.dmr);
        initViews();

        // Wakes launchActivity, which is waiting on instanceLock for this assignment.
        synchronized (instanceLock) {
            instance = this;
            instanceLock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        audioPlayer.stop();
        videoView.stopPlayback();
        if ((mediaType == MEDIA_TYPE_VIDEO) && castMode) {
            finishActivity(1);
        }
        release();
    }

    @Override
    public void onPrepared(PlaybackEvents player) {
        Log.d(TAG, "onPrepared(" + player + ")");
        if (mediaType != MEDIA_TYPE_AUDIO) {
            return;
        }
        if (instance != this) {
            return;
        }
        updateDuration();
        if (playbackState == PLAY_STATE_BUFFERING) {
            if (startPosition > 0) {
                player.seekTo(startPosition * 1000);
            }
            if (autoPlay) {
                player.start();
                setPlaybackState(PLAY_STATE_PLAYING, "");
            } else {
                setPlaybackState(PLAY_STATE_PAUSED, "");
            }
        }
    }


    /**
     * Runs commands on the main thread against the activity it was created for. It holds the
     * activity through a WeakReference, so queued delayed messages do not keep a destroyed
     * activity reachable.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference activityRef;

        ActivityHandler(CastDMRActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CastDMRActivity activity = (CastDMRActivity) activityRef.get();
            Object lock = msg.obj;
            // Messages for an activity that was collected or replaced are dropped. Their lock is
            // still notified, so the waiting caller returns at once instead of after WAIT_TIMEOUT.
            if ((activity == null) || (activity != instance)){
                if (lock != null) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
                return;
            }
            try {
                switch (msg.what) {
                    case MSG_LOAD_URI:
                        // arg1 carries the autoPlay flag and arg2 the whole start second; obj is
                        // the media JSON, which is also the caller's lock.
                        activity.loadContent((JSONObject) msg.obj, (msg.arg1 == 1), msg.arg2);
                        break;
                    case MSG_START_PLAYBACK:
                        activity.startPlayback();
                        break;
                    case MSG_PAUSE_PLAYBACK:
                        activity.pausePlayback();
                        break;
                    case MSG_STOP_PLAYBACK:
                        activity.stopPlayback();
                        break;
                    case MSG_SEEK_PLAYBACK:
                        // The whole seconds from requestSeek are widened to float here.
                        activity.seekPlayback(msg.arg1);
                        break;
                    case MSG_RESTORE_VOLUME:
                        activity.restoreVolume();
                        break;
                    case MSG_MUTE_VOLUME:
                        activity.applyMuteState();
                        break;
                    case MSG_SEND_PROGRESS:
                        // The tick comes back into updateProgress, which queues the next one.
                        activity.updateProgress();
                        break;
                    case MSG_RELEASE:
                        activity.release();
                        break;
                }
            } catch (Throwable err) {
                // A failing command is logged and swallowed, so the lock below is still notified.
                Log.e(TAG, "", err);
            }
            if (lock != null) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }
}
