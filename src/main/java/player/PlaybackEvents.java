/*
 * Declares a player's two controls, seeking to a millisecond position and starting, and three
 * one-method callbacks that each receive the player raising the event.
 */
package player;

/**
 * A player whose events go to the listeners below. Positions are in milliseconds.
 */
public interface PlaybackEvents {
    void seekTo(long msec);

    void start();

    interface PlaybackStateListener {
        void onPrepared(PlaybackEvents player);
    }

    interface PlaybackStatus {
        void onError(PlaybackEvents player, int what, int extra);
    }

    interface PlaybackPositionListener {
        void onCompletion(PlaybackEvents player);
    }
}
