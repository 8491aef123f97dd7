// Stand-in for the DLNA media player engine (the native DLNA control point that cannot be had here).
// Started, it opens the datagram socket a control point searches from, on an ephemeral port of this
// machine; it sends no search and browses no server.
package dlna;

import android.content.Context;

import java.net.DatagramSocket;
import java.net.SocketException;

import util.Logger2;

public class DmpService {

  private static DatagramSocket socket;

  public static synchronized void start(Context context) {
    stop();
    try {
      socket = new DatagramSocket(0);
      Logger2.debug("DmpService", "control point on port " + socket.getLocalPort());
    } catch (SocketException e) {
      Logger2.error("DmpService", "", e);
    }
  }

  public static synchronized void stop() {
    if (socket != null) {
      socket.close();
      socket = null;
    }
  }
}
