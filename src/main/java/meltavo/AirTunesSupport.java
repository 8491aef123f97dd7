package meltavo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;

import com.velderex.receiver.app.VeldeRexAppImpl;

import util.Logger2;

/**
 * The now-playing metadata of the AirTunes stream (title, artist, album, artwork), published
 * through a platform MediaSession so the system's media controls show it. clearFields runs at
 * each AirTunes session start, resetMetadata at its end.
 */
public final class AirTunesSupport {
  private static MediaSession session;

  private static String title;
  private static String artist;
  private static String album;
  private static Bitmap artwork;

  // what the session shows now
  private static MediaMetadata metadata;

  private AirTunesSupport() {
  }

  public static synchronized void setTitle(String value) {
    title = value;
    publish();
  }

  public static synchronized void setArtist(String value) {
    artist = value;
    publish();
  }

  public static synchronized void setAlbum(String value) {
    album = value;
    publish();
  }

  public static synchronized void setArtwork(byte[] image) {
    artwork = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
    publish();
  }

  public static synchronized void clearFields() {
    title = artist = album = null;
    artwork = null;
    publish();
  }

  public static synchronized void resetMetadata() {
    title = artist = album = null;
    artwork = null;
    metadata = null;
    if (session != null) {
      session.setMetadata(null);
      session.setActive(false);
    }
  }

  private static MediaSession getSession() {
    if (session == null) {
      session = new MediaSession(VeldeRexAppImpl.getInstance(), "AirTunes");
    }
    return session;
  }

  private static void publish() {
    try {
      MediaMetadata.Builder b = new MediaMetadata.Builder();
      b.putString(MediaMetadata.METADATA_KEY_TITLE, title);
      b.putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
      b.putString(MediaMetadata.METADATA_KEY_ALBUM, album);
      if (artwork != null) {
        b.putBitmap(MediaMetadata.METADATA_KEY_ART, artwork);
      }
      metadata = b.build();
      MediaSession s = getSession();
      s.setMetadata(metadata);
      s.setActive(true);
    } catch (Throwable e) {
      Logger2.error("AirTunesSupport", "", e);
    }
  }
}
