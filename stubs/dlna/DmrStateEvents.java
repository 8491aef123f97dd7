// Stand-in for the DLNA media renderer engine (a native UPnP/DLNA stack that cannot be had here).
// It binds the renderer's port and keeps what it is given; it plays and parses nothing. The engine
// reports renderer events through `callback`, which MeltaVoProcess sets.
package dlna;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;

import util.Logger2;

public class DmrStateEvents {

  /** The renderer events the engine reports. */
  public interface DmrStateListener {
    void onStart();

    void onPause();

    void onSeek(float value);

    void onStop();

    void onVolume(float value);

    void onStateChanged(DmrState state);

    void onPlayingChanged(int value);
  }

  /** The renderer's transport state and the media it was given. */
  public static class DmrState {
    public int playState;

    /** The media URI a controller set. */
    public String uri;

    /** The media's MIME type, e.g. "video/mp4", "audio/mpeg" or "image/jpeg". */
    public String mimeType;
  }

  public static DmrStateListener callback;

  private static ServerSocket socket;

  private static String name;

  private static String udn;

  private static boolean realtime;

  /** Binds the renderer's port (an ephemeral one when it is taken). */
  public static synchronized void start(Context context, String deviceName, String deviceUdn,
      int port) {
    stop();
    name = deviceName;
    udn = deviceUdn;
    socket = bind(port);
    Logger2.debug("DmrStateEvents", "renderer " + name + " (" + udn + ") on port "
        + (socket == null ? -1 : socket.getLocalPort()) + (realtime ? " realtime" : ""));
  }

  public static synchronized void stop() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        Logger2.error("DmrStateEvents", "", e);
      }
      socket = null;
    }
  }

  /** Releases the shared stack: the renderer's port is closed and its identity dropped. */
  public static synchronized void release() {
    stop();
    name = null;
    udn = null;
  }

  public static synchronized void setRealtime(boolean value) {
    realtime = value;
  }

  /** Re-binds the running renderer's port, as the stack re-listens on the new network. */
  public static synchronized void onNetworkChanged() {
    if (socket != null) {
      int port = socket.getLocalPort();
      stop();
      socket = bind(port);
    }
  }

  private static ServerSocket bind(int port) {
    try {
      try {
        return new ServerSocket(port);
      } catch (IOException e) {
        return new ServerSocket(0);
      }
    } catch (IOException e) {
      Logger2.error("DmrStateEvents", "", e);
      return null;
    }
  }
}
