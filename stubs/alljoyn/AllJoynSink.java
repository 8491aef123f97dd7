// Stand-in for the AllJoyn audio sink engine (a native AllJoyn bus service that cannot be had here).
// Started, it listens on an ephemeral port of this machine as the sink's bus endpoint; it joins no
// bus and plays nothing.
package alljoyn;

import java.io.IOException;
import java.net.ServerSocket;

import util.Logger2;

public class AllJoynSink {

  private static ServerSocket socket;

  public static synchronized void start() {
    stop();
    try {
      socket = new ServerSocket(0);
      Logger2.debug("AllJoynSink", "audio sink on port " + socket.getLocalPort());
    } catch (IOException e) {
      Logger2.error("AllJoynSink", "", e);
    }
  }

  public static synchronized void stop() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        Logger2.error("AllJoynSink", "", e);
      }
      socket = null;
    }
  }
}
