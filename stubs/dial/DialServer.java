// Stand-in for the DIAL server engine (the native DIAL receiver that cannot be had here). It binds
// the DIAL port on this machine and keeps the device's identity and app directory; it serves no
// HTTP. The engine reports app launch and stop requests through `callback`, which MeltaVoProcess
// sets.
package dial;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;

import util.Logger2;

public class DialServer {

  /** The app requests a DIAL client makes. */
  public interface DialListener {
    /** A client asks to launch appName (e.g. "YouTube") with the payload it posted. */
    void onLaunch(String appName, String payload);

    /** A client asks to stop the running appName. */
    void onStop(String appName);
  }

  public static DialListener callback;

  private static ServerSocket socket;

  private static String appPath;

  private static String name;

  private static String udn;

  /** Binds the DIAL port (an ephemeral one when it is taken). */
  public static synchronized void start(Context context, String appDirectory, String deviceName,
      String deviceUdn, int port) {
    stop();
    appPath = appDirectory;
    name = deviceName;
    udn = deviceUdn;
    try {
      try {
        socket = new ServerSocket(port);
      } catch (IOException e) {
        socket = new ServerSocket(0);
      }
      Logger2.debug("DialServer", "dial " + name + " (" + udn + ") on port "
          + socket.getLocalPort() + ", apps in " + appPath);
    } catch (IOException e) {
      Logger2.error("DialServer", "", e);
    }
  }

  public static synchronized void stop() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        Logger2.error("DialServer", "", e);
      }
      socket = null;
    }
  }
}
