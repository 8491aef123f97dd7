/*
 * Plays AirPlay video in a full-screen activity that the receiver handler drives through static
 * methods. startVideoSession launches the activity if none is shown, waiting on lock until
 * onCreate registers itself in instance, and then posts playVideo to it. Later commands (pause,
 * rate, seek, volume, end) are posted the same way and dropped while none is shown. The activity
 * also serves as the overlay controller's player and listens to the video view, closing itself on
 * an error or at the end. It holds audio focus from onCreate to onDestroy and pauses while focus
 * is lost.
 */
package meltavo;

import android.content.Context;
import android.content.Intent;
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

import android.media.AudioManager;

public class AirPlayVideoActivity extends BaseActivity implements
        VideoViewEx.PreparedListener, VideoViewEx.BufferingListener, VideoViewEx.ErrorListener,
        VideoViewEx.CompletionListener, OverlayMediaController.MediaPlayerControl,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Guards instance. The launch loop waits on it, and onCreate and onDestroy notify it.
     */
    private static Object lock = new Object();

    /**
     * Static so a level set before launch, or during an earlier session, is applied in onCreate.
     */
    private static float volumeLevel = 1.0f;

    private static volatile AirPlayVideoActivity instance;

    private long sessionId;
    private AudioManager audioManager;
    private VideoViewEx videoView;
    private View progressView;
    private OverlayMediaController mediaController;

    /**
     * Where playback starts once prepared, in ms.
     */
    private int startPosition;
    /**
     * Set only when a focus loss paused video that was playing. A focus gain therefore resumes
     * only what the loss paused, not a pause the user chose.
     */
    private boolean pausedForFocus;

    /**
     * The calling thread first waits for lock to be free, then can block for up to about 21 s
     * (three waits of 7 s). The URL then plays in the activity shown, from startTime seconds.
     */
    public static void startVideoSession(long sessionId, String url, float startTime, String userAgent, String networkId) {

        try {
            // Waits until no other thread holds lock, for example another launch loop between its
            // waits.
            awaitMonitor();
            launchVideoActivity(sessionId);
            // startTime is in seconds. Example: 12.5 becomes 12500 ms, and the int cast drops any
            // fraction below 1 ms.
            runOnInstance(activity -> activity.playVideo(url, (int) (startTime * 1000)));
        } catch (Throwable th) {

            Log.e("AirPlayVideoActivity", "", th);
        }
    }

    public static boolean isSessionLocked() {

        // Entering the block waits only while another thread holds lock. A launch loop releases it
        // during each wait, and once inside the method answers false.
        synchronized (lock) {
            return false;
        }
    }

    public static void onVideoPause(long sessionId) {
        // Used for a playback stop: the video pauses but the screen stays open.
        runOnInstance(activity -> activity.videoView.pause());
    }

    public static void onVideoSessionStarted(long sessionId) {
        // A new session closes any screen left from the previous one. Because close clears
        // instance at once, the next startVideoSession launches a fresh activity rather than
        // reusing it.
        runOnInstance(activity -> activity.close());
    }

    /**
     * A rate of 0 pauses, any other rate plays.
     */
    public static void onVideoState(long sessionId, int state) {
        runOnInstance(activity -> {
            if (state == 0) {
                activity.videoView.pause();
            } else {
                activity.videoView.start();
            }
        });
    }

    /**
     * Seeks to value seconds.
     */
    public static void onVideoProgress(long sessionId, float value) {
        runOnInstance(activity -> activity.videoView.seekTo((int) (value * 1000)));
    }

    public static void setVolumeLevel(long sessionId, float level) {

        try {

            // Stored before posting so an activity launched later also picks the level up in
            // onCreate.
            volumeLevel = level;
            // The posted task reads the field when it runs, so after quick changes each queued
            // task applies the latest level.
            runOnInstance(activity -> activity.videoView.setVolume(volumeLevel));

        } catch (Throwable th) {
            Log.e("AirPlayVideoActivity", "", th);
        }
    }

    /**
     * The engine calls this when the video session has ended: its screen closes.
     */
    public static void onVideoSessionEnded(long sessionId) {
        runOnInstance(activity -> activity.close());
    }

    private interface Action {
        void run(AirPlayVideoActivity activity);
    }

    /**
     * Runs action on the shown activity's main thread (at once when called there); does nothing
     * while none is shown. Failures are logged.
     */
    private static void runOnInstance(final Action action) {
        final AirPlayVideoActivity activity = instance;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    if (activity == instance) {
                        action.run(activity);
                    }
                } catch (Throwable th) {
                    Log.e("AirPlayVideoActivity", "", th);
                }
            });
        }
    }

    private static void launchVideoActivity(long sessionId) {

        // Up to three start attempts, each with a timed wait of 7000 ms on lock, until an instance
        // is shown.
        int count = 3;

        try {

            synchronized (lock) {

                // count-- > 0 checks before decrementing, so the body runs at most three times.
                while (instance == null && count-- > 0) {
                    Context context = VeldeRexAppImpl.getInstance();
                    Intent intent = new Intent(context, AirPlayVideoActivity.class);
                    intent.putExtra("session_id", sessionId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    try {
                        // wait releases lock so onCreate can register and notify. After each
                        // wake-up the loop rechecks instance.
                        lock.wait(7*1000);
                    } catch (InterruptedException e) {
                        Log.d("AirPlayVideoActivity", "", e);
                    }
                }

                if (instance == null) {
                    Log.e("AirPlayVideoActivity", "Failed to initialize AirPlayVideoActivity");
                }
            }

        } catch (Throwable th) {
            Log.e("AirPlayVideoActivity", "", th);
        }
    }

    private static void awaitMonitor() {
        try {
            synchronized (lock) {
            }
        } catch (Throwable th) {
            Log.e("AirPlayVideoActivity", "", th);
        }
    }

    private void playVideo(String url, int startMsec) {
        // The seek waits for onPlaybackPrepared, which applies this position once the player
        // reports it is prepared.
        startPosition = startMsec;
        // The spinner stays visible until onPlaybackPrepared hides it.
        progressView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(url);
        videoView.start();
    }

    /**
     * Finishes this activity; it stops being the shown one at once, so a new session starts
     * another.
     */
    private void close() {
        // Clearing instance first makes pending and later runOnInstance tasks skip this activity
        // while it finishes.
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

        sessionId = getIntent().getLongExtra("session_id", 0);
        // The application must be an AppContext. Its settings choose the player type, MediaCodec
        // use and view type for the video view below.
        SettingsStore config = ((AppContext) getApplication()).getSettings();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setContentView(R.layout.dmr);

        View videoRoot = findViewById(R.id.video_root);
        videoRoot.setVisibility(View.VISIBLE);
        videoView = (VideoViewEx) videoRoot.findViewById(R.id.surface_view);
        progressView = videoRoot.findViewById(R.id.progress_indicator);
        mediaController = (OverlayMediaController) videoRoot.findViewById(R.id.media_controller);
        mediaController.setMediaPlayer(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnBufferingUpdateListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setPlayerType(config.getPlaybackPlayer());
        videoView.setUseMediaCodec(config.isMediaCodecEnabled());
        videoView.setSurfaceView(config.isTextureViewPlayback());
        videoView.setVolume(volumeLevel);
        videoView.requestFocus();
        // Focus is held until onDestroy gives it back, and onAudioFocusChange reacts to changes in
        // between.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Set last, after every view and listener is ready. notifyAll then wakes the launch loop
        // waiting on lock.
        synchronized (lock) {
            instance = this;
            lock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the player and gives back focus before unregistering.
        videoView.stopPlayback();
        audioManager.abandonAudioFocus(this);
        synchronized (lock) {
            // Only the registered activity clears the field and wakes waiters. An older activity
            // destroyed late leaves a newer one in place.
            if (instance == this) {
                instance = null;
                lock.notifyAll();
            }
        }
    }

    @Override
    public void onPlaybackPrepared(VideoViewEx player) {
        progressView.setVisibility(View.GONE);
        // Example: a start time of 0 s plays from the beginning without a seek, while 12.5 s seeks
        // to 12500 ms.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        mediaController.show();
    }

    @Override
    public boolean onPlaybackError(VideoViewEx player, int what, int extra) {
        Log.e("AirPlayVideoActivity", "onError(" + sessionId + "," + what + "," + extra + ")");
        close();
        return true;
    }

    @Override
    public void onPlaybackCompleted(VideoViewEx player) {
        // Reaching the end closes the screen, just as an error does.
        close();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Playback pauses while another app holds the focus and goes on when it comes back.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedForFocus) {
                pausedForFocus = false;
                videoView.start();
            }
        } else if (videoView.isPlaying()) {
            // Any loss, transient or not, pauses playing video. When nothing is playing, the flag
            // stays false, so a later gain does not undo a user pause.
            pausedForFocus = true;
            videoView.pause();
        }
    }

    /**
     * This method and those below serve the overlay media controller by forwarding each call to
     * the video view.
     */
    @Override
    public void start() {
        videoView.start();
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        videoView.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return videoView.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return videoView.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return videoView.canSeekForward();
    }

    @Override
    public boolean isFullScreen() {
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

    @Override
    public void setVolume(float volume) {
        videoView.setVolume(volume);
    }
}
