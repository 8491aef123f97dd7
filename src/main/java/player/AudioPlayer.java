/*
 * setSource releases any current player, builds the platform or software player according to
 * playerType, wires the player's callbacks into the private handlers and starts asynchronous
 * preparation. The prepared flag is set by the prepared callback and cleared by errors and by
 * stop, and it gates every control call. Volume and the media codec choice are stored so they also
 * apply to the next player created.
 */
package player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

/**
 * Plays one URL at a time with the platform player, or with the software player for player type
 * 2. Calls that need a prepared player do nothing before onPrepared has been reported.
 */
public class AudioPlayer implements PlaybackEvents {
    private static final String TAG = "AudioPlayer";

    private final Context context;
    /**
     * The value 2 selects the software player, and any other value, including the default 0,
     * selects the platform player. It is read only in setSource, so a change takes effect with the
     * next source.
     */
    private int playerType;
    private boolean useMediaCodec;
    /**
     * Starts at full volume (1.0) and is applied to both channels of each new player.
     */
    private float volume = 1.0f;
    /**
     * True from the prepared callback until the next error or stop. Completion does not clear it,
     * so a finished track still counts as prepared.
     */
    private boolean prepared;

    private android.media.MediaPlayer platformPlayer;
    private com.velderex.vplayer.MediaPlayer softwarePlayer;

    private PlaybackStateListener stateListener;
    private PlaybackStatus errorListener;
    private PlaybackPositionListener completionListener;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    public void setStateListener(PlaybackStateListener listener) {
        stateListener = listener;
    }

    public void setStatusListener(PlaybackStatus listener) {
        errorListener = listener;
    }

    public void setPositionListener(PlaybackPositionListener listener) {
        completionListener = listener;
    }

    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    public void setUseMediaCodec(boolean useMediaCodec) {
        this.useMediaCodec = useMediaCodec;
    }

    /**
     * Drops the current player and prepares a new one for url. A failure to open is reported
     * through onError.
     */
    public void setSource(String url) {
        // Releasing first also resets prepared, so start and seek are ignored until the new player
        // reports ready.
        stop();
        try {
            if (playerType == 2) {
                softwarePlayer = new com.velderex.vplayer.MediaPlayer();
                softwarePlayer.setUseMediaCodec(useMediaCodec);
                // Both player types route into the same handlers, so prepared and the listeners
                // are updated the same way for either one.
                softwarePlayer.setOnPreparedListener(p -> onPlayerPrepared());
                softwarePlayer.setOnCompletionListener(p -> onPlayerCompleted());
                softwarePlayer.setOnErrorListener((p, what, extra) -> onPlayerError(what, extra));
                softwarePlayer.setDataSource(url);
                softwarePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                softwarePlayer.setVolume(volume, volume);
                // prepareAsync returns at once, and readiness arrives later through
                // onPlayerPrepared.
                softwarePlayer.prepareAsync();
            } else {
                platformPlayer = new android.media.MediaPlayer();
                platformPlayer.setOnPreparedListener(p -> onPlayerPrepared());
                platformPlayer.setOnCompletionListener(p -> onPlayerCompleted());
                platformPlayer.setOnErrorListener((p, what, extra) -> onPlayerError(what, extra));
                platformPlayer.setDataSource(context, Uri.parse(url));
                platformPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                platformPlayer.setVolume(volume, volume);
                platformPlayer.prepareAsync();
            }
        } catch (Throwable err) {
            // Any throwable during construction or setup, including a bad data source, is logged
            // and reported as an unknown error with extra 0.
            Log.w(TAG, "Unable to open content: " + url, err);
            onPlayerError(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void onPlayerPrepared() {
        // The flag is set before notifying, so a listener may call start from within onPrepared.
        prepared = true;
        if (stateListener != null) {
            stateListener.onPrepared(this);
        }
    }

    private void onPlayerCompleted() {
        if (completionListener != null) {
            completionListener.onCompletion(this);
        }
    }

    /**
     * Clears prepared so later control calls are ignored. Returning true tells the platform player
     * the error was handled, which keeps it from also firing its completion callback.
     */
    private boolean onPlayerError(int what, int extra) {
        prepared = false;
        if (errorListener != null) {
            errorListener.onError(this, what, extra);
        }
        return true;
    }

    @Override
    public void start() {
        if (!prepared) {
            return;
        }
        if (platformPlayer != null) {
            platformPlayer.start();
        } else if (softwarePlayer != null) {
            softwarePlayer.start();
        }
    }

    public void pause() {
        // isPlaying already returns false when the player is not prepared, so this check covers
        // that case too.
        if (!isPlaying()) {
            return;
        }
        if (platformPlayer != null) {
            platformPlayer.pause();
        } else if (softwarePlayer != null) {
            softwarePlayer.pause();
        }
    }

    /**
     * Stops and releases the player. A later setSource opens a new one.
     */
    public void stop() {
        // Cleared first, and both fields are checked, so repeated calls or calls with no source
        // set do nothing more.
        prepared = false;
        if (platformPlayer != null) {
            platformPlayer.release();
            platformPlayer = null;
        }
        if (softwarePlayer != null) {
            softwarePlayer.release();
            softwarePlayer = null;
        }
    }

    @Override
    public void seekTo(long msec) {
        if (!prepared) {
            return;
        }
        if (platformPlayer != null) {
            // msec is narrowed by an int cast before it reaches either player, so values above
            // Integer.MAX_VALUE wrap.
            platformPlayer.seekTo((int) msec);
        } else if (softwarePlayer != null) {
            softwarePlayer.seekTo((int) msec);
        }
    }

    public boolean isPlaying() {
        if (!prepared) {
            return false;
        }
        if (platformPlayer != null) {
            return platformPlayer.isPlaying();
        }
        return softwarePlayer != null && softwarePlayer.isPlaying();
    }

    /**
     * 0 until prepared.
     */
    public long getDuration() {
        if (!prepared) {
            return 0;
        }
        if (platformPlayer != null) {
            return platformPlayer.getDuration();
        }
        return (softwarePlayer != null) ? softwarePlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        if (!prepared) {
            return 0;
        }
        if (platformPlayer != null) {
            return platformPlayer.getCurrentPosition();
        }
        return (softwarePlayer != null) ? softwarePlayer.getCurrentPosition() : 0;
    }

    /**
     * Kept and applied to the next player as well.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (platformPlayer != null) {
            platformPlayer.setVolume(volume, volume);
        } else if (softwarePlayer != null) {
            softwarePlayer.setVolume(volume, volume);
        }
    }
}
