/*
 * Renders DLNA media in a full-screen activity driven by static methods that DmrActivityCallbacks
 * calls. A state change launches the activity if none is shown, waiting on lock until onCreate
 * registers the instance, and then posts loadMedia. loadMedia picks the audio player for audio
 * MIME types and the video view for everything else, showing only the matching root view. Play,
 * pause, seek, volume and stop commands are posted to the activity shown and dropped while none is
 * shown. playing and volumeScale are static, so they carry into an activity launched later. Every
 * player call dispatches on mediaType, and an error or end from either player closes the screen.
 */
package meltavo;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velderex.receiver.app.BaseActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.castapp.R;
import com.velderex.vplayer.widget.OverlayMediaController;
import com.velderex.vplayer.widget.VideoViewEx;

import player.AudioPlayer;
import player.PlaybackEvents;

import dlna.DmrStateEvents;

public class DmrActivity extends BaseActivity implements VideoViewEx.PreparedListener,
        VideoViewEx.ErrorListener,
        VideoViewEx.CompletionListener,
        OverlayMediaController.MediaPlayerControl,
        PlaybackEvents.PlaybackPositionListener,
        PlaybackEvents.PlaybackStateListener,
        PlaybackEvents.PlaybackStatus,
        AudioManager.OnAudioFocusChangeListener {

    private static Object lock = new Object();

    /**
     * Fraction of full volume: setVolumeScale divides the renderer's value by 100.
     */
    private static float volumeScale = 1.0f;

    /**
     * The renderer's last playing state, applied again when media is prepared. A play request that
     * arrives before preparing therefore still starts playback.
     */
    private static boolean playing;

    private static final int MEDIA_TYPE_UNKNOWN = 0;
    private static final int MEDIA_TYPE_AUDIO = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    private static volatile DmrActivity instance;

    private AudioManager audioManager;
    private View audioRoot;
    private AudioPlayer audioPlayer;
    private View videoRoot;
    private VideoViewEx videoView;
    private View videoProgress;
    private OverlayMediaController mediaController;

    /**
     * Stays UNKNOWN until the first media loads. The player methods treat UNKNOWN like video.
     */
    private int mediaType = MEDIA_TYPE_UNKNOWN;
    /**
     * The URI currently loaded, which loadMedia compares against to skip repeated states.
     */
    private String uri;
    private boolean pausedForFocus;

    public static void onPlayerStateChanged(DmrStateEvents.DmrState state) {

        try {

            // Only playState 3 first waits for the monitor; every state change then runs the
            // launch loop, and the activity shown loads the state's media.
            if (state.playState == 3) {
                awaitMonitor();
            }

            // Every state, even one without a URI, runs the launch loop. loadMedia then ignores
            // the state once the activity is shown.
            launchDmrActivity();
            runOnInstance(activity -> activity.loadMedia(state));

        } catch (Throwable th) {

            Log.e("DMRActivity", "", th);
        }
    }

    public static void setPlaying(int value) {

        try {

            // Any value other than 1 means paused.
            playing = value == 1;
            runOnInstance(activity -> activity.applyPlaying());

        } catch (Throwable th) {
            Log.e("DMRActivity", "", th);
        }
    }

    public static void onVideoStart() {
        runOnInstance(activity -> activity.start());
    }

    public static void onVideoPause() {
        runOnInstance(activity -> activity.pause());
    }

    public static void setVolumeScale(float value) {

        try {

            // Example: a value of 50 gives 0.5, and 33 gives 0.33, since the division is done in
            // float.
            volumeScale = value / 100;
            runOnInstance(activity -> activity.setVolume(volumeScale));

        } catch (Throwable th) {
            Log.e("DMRActivity", "", th);
        }
    }

    /**
     * Seeks to value seconds.
     */
    public static void onVideoSeek(float value) {
        runOnInstance(activity -> activity.seekTo((int) (value * 1000)));
    }

    public static void onVideoStop() {
        runOnInstance(activity -> activity.close());
    }

    private interface Action {
        void run(DmrActivity activity);
    }

    /**
     * Runs action on the shown activity's main thread (at once when called there); does nothing
     * while none is shown. Failures are logged.
     */
    private static void runOnInstance(final Action action) {
        // Captured once. The posted task checks it against instance again, so work meant for a
        // closed or replaced activity is dropped.
        final DmrActivity activity = instance;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    if (activity == instance) {
                        action.run(activity);
                    }
                } catch (Throwable th) {
                    Log.e("DMRActivity", "", th);
                }
            });
        }
    }

    private static void launchDmrActivity() {

        // Up to three attempts with a 7 s wait each, until an instance is shown; unlike the AirPlay
        // launchers, the intent carries no session id.
        int count = 3;

        try {

            synchronized (lock) {

                // count-- > 0 checks before decrementing, which allows at most three starts.
                while (instance == null && count-- > 0) {
                    Context context = VeldeRexAppImpl.getInstance();
                    Intent intent = new Intent(context, DmrActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    try {
                        // wait releases lock for up to 7 s, so onCreate can register and notify.
                        lock.wait(7*1000);
                    } catch (InterruptedException e) {
                        Log.d("DMRActivity", "", e);
                    }
                }

                if (instance == null) {
                    Log.e("DMRActivity", "Failed to initialize DMRActivity");
                }
            }

        } catch (Throwable th) {
            Log.e("DMRActivity", "", th);
        }
    }

    private static void awaitMonitor() {
        try {
            synchronized (lock) {
            }
        } catch (Throwable th) {
            Log.e("DMRActivity", "", th);
        }
    }

    /**
     * Plays the state's media URI: audio through the audio player, anything else as video. A
     * state for the media already loaded changes nothing.
     */
    private void loadMedia(DmrStateEvents.DmrState state) {
        // A state without a URI is ignored as well, so a pure play-state update leaves the current
        // media alone.
        if (state.uri == null || state.uri.equals(uri)) {
            return;
        }
        uri = state.uri;
        // A null MIME type becomes empty, which does not start with audio, so unknown types play
        // as video.
        String type = (state.mimeType == null) ? "" : state.mimeType;
        // Both players stop before either is given the new source, so switching between audio and
        // video never leaves the other one playing.
        audioPlayer.stop();
        videoView.stopPlayback();
        // Neither branch starts playback. Playback starts through applyPlaying once the chosen
        // player reports it is prepared.
        if (type.startsWith("audio")) {
            mediaType = MEDIA_TYPE_AUDIO;
            audioPlayer.setSource(uri);
        } else {
            mediaType = MEDIA_TYPE_VIDEO;
            videoProgress.setVisibility(View.VISIBLE);
            videoView.setVideoPath(uri);
        }
        audioRoot.setVisibility((mediaType == MEDIA_TYPE_AUDIO) ? View.VISIBLE : View.GONE);
        videoRoot.setVisibility((mediaType == MEDIA_TYPE_VIDEO) ? View.VISIBLE : View.GONE);
    }

    /**
     * Plays or pauses as the renderer's playing state says.
     */
    private void applyPlaying() {
        if (playing) {
            start();
        } else {
            pause();
        }
    }

    /**
     * Finishes this activity; it stops being the shown one at once, so new media starts another.
     */
    private void close() {
        synchronized (lock) {
            if (instance == this) {
                instance = null;
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setBackgroundDrawable(null);

        // The application must be an AppContext. Its settings pick the player type and MediaCodec
        // use for both players.
        SettingsStore config = ((AppContext) getApplication()).getSettings();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setContentView(R.layout.dmr);

        audioRoot = findViewById(R.id.audio_root);
        audioPlayer = new AudioPlayer(this);
        audioPlayer.setStateListener(this);
        audioPlayer.setStatusListener(this);
        audioPlayer.setPositionListener(this);
        audioPlayer.setPlayerType(config.getPlaybackPlayer());
        audioPlayer.setUseMediaCodec(config.isMediaCodecEnabled());

        videoRoot = findViewById(R.id.video_root);
        videoView = (VideoViewEx) videoRoot.findViewById(R.id.surface_view);
        videoProgress = videoRoot.findViewById(R.id.progress_indicator);
        mediaController = (OverlayMediaController) videoRoot.findViewById(R.id.media_controller);
        mediaController.setMediaPlayer(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setPlayerType(config.getPlaybackPlayer());
        videoView.setUseMediaCodec(config.isMediaCodecEnabled());
        videoView.setSurfaceView(config.isTextureViewPlayback());

        // Applies a volume that was set before this activity existed.
        setVolume(volumeScale);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Registered last, once both players and all listeners are set, and then the launch loop
        // is woken.
        synchronized (lock) {
            instance = this;
            lock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both players, whichever one was in use, and gives back focus before unregistering.
        audioPlayer.stop();
        videoView.stopPlayback();
        audioManager.abandonAudioFocus(this);
        synchronized (lock) {
            if (instance == this) {
                instance = null;
                lock.notifyAll();
            }
        }
    }

    @Override
    public void onPrepared(PlaybackEvents player) {
        // When the audio player is prepared, it follows the stored playing flag.
        applyPlaying();
    }

    @Override
    public void onPlaybackPrepared(VideoViewEx player) {
        videoProgress.setVisibility(View.GONE);
        // The video honours the playing flag only after preparing, and the controller appears at
        // that point.
        applyPlaying();
        mediaController.show();
    }

    @Override
    public void onError(PlaybackEvents player, int what, int extra) {
        Log.e("DMRActivity", "onError(" + uri + "," + what + "," + extra + ")");
        close();
    }

    @Override
    public boolean onPlaybackError(VideoViewEx player, int what, int extra) {
        Log.e("DMRActivity", "onError(" + uri + "," + what + "," + extra + ")");
        close();
        return true;
    }

    @Override
    public void onCompletion(PlaybackEvents player) {
        close();
    }

    @Override
    public void onPlaybackCompleted(VideoViewEx player) {
        close();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Playback pauses while another app holds the focus and goes on when it comes back.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedForFocus) {
                pausedForFocus = false;
                start();
            }
        } else if (isPlaying()) {
            // Only media that is playing is paused here. pausedForFocus keeps a user pause from
            // being undone on the next gain.
            pausedForFocus = true;
            pause();
        }
    }

    @Override
    public void start() {
        // Both UNKNOWN and VIDEO go to the video view.
        if (mediaType == MEDIA_TYPE_AUDIO) {
            audioPlayer.start();
        } else {
            videoView.start();
        }
    }

    @Override
    public void pause() {
        if (mediaType == MEDIA_TYPE_AUDIO) {
            audioPlayer.pause();
        } else {
            videoView.pause();
        }
    }

    @Override
    public int getDuration() {
        return (mediaType == MEDIA_TYPE_AUDIO) ? (int) audioPlayer.getDuration() : videoView.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return (mediaType == MEDIA_TYPE_AUDIO) ? (int) audioPlayer.getCurrentPosition() : videoView.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        if (mediaType == MEDIA_TYPE_AUDIO) {
            audioPlayer.seekTo(pos);
        } else {
            videoView.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return (mediaType == MEDIA_TYPE_AUDIO) ? audioPlayer.isPlaying() : videoView.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Audio reports no buffer level, so the controller sees 0.
        return (mediaType == MEDIA_TYPE_AUDIO) ? 0 : videoView.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        // For audio, pause and seeking in both directions are always reported as possible; for
        // video, the view decides.
        return (mediaType == MEDIA_TYPE_AUDIO) || videoView.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return (mediaType == MEDIA_TYPE_AUDIO) || videoView.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return (mediaType == MEDIA_TYPE_AUDIO) || videoView.canSeekForward();
    }

    @Override
    public boolean isFullScreen() {
        // Full-screen and volume queries ask the video view even while audio plays; setVolume
        // keeps both players at the same level.
        return videoView.isFullScreen();
    }

    @Override
    public void toggleFullScreen() {
        videoView.toggleFullScreen();
    }

    @Override
    public float getVolume() {
        return videoView.getVolume();
    }

    /**
     * The audio and the video player both keep the volume.
     */
    @Override
    public void setVolume(float volume) {
        audioPlayer.setVolume(volume);
        videoView.setVolume(volume);
    }
}
