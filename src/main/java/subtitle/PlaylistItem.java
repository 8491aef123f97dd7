package subtitle;

/**
 * One subtitle track of a video.
 */
public class PlaylistItem {
}
