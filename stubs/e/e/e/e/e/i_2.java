// Stand-in for the Cast receiver engine behind app.media.bridge.MediaBridge (a native library that
// cannot be had here). It binds the engine's two ports on this machine, reads config.json from the
// directory it is given, and keeps per session what the app hands it (surface, volume rate, source,
// reported options); it speaks no Cast protocol. The engine reports its sessions through
// MediaBridge's static entry points.
package e.e.e.e.e;

import android.content.Context;
import android.view.Surface;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import util.Logger2;

public class i_2 {

  /** What the engine keeps for one session. */
  private static class Session {
    Surface surface;

    float rate = 1.0f;

    String source;

    /** The last value reported for each option, e.g. the playback state with its reason. */
    final Map<Integer, String> options = new HashMap<Integer, String>();
  }

  private static final Map<Long, Session> sessions = new HashMap<Long, Session>();

  private static ServerSocket socketA;

  private static ServerSocket socketB;

  private static String configDir;

  private static String deviceName;

  private static String udn;

  private static JSONObject config = new JSONObject();

  private static boolean debug;

  /**
   * Starts the engine: reads config.json from configPath and binds the two ports (each the requested
   * one, or an ephemeral one when it is taken). Returns 0, or -1 when a port could not be bound.
   */
  public static synchronized int i(Context context, String configPath, String name, String id,
      int portA, int portB) {
    k();
    configDir = configPath;
    deviceName = name;
    udn = id;
    config = readConfig(new File(configPath, "config.json"));
    socketA = bind(portA);
    socketB = bind(portB);
    if (debug) {
      Logger2.debug("i_2", "cast " + name + " (" + id + ") on ports " + port(socketA) + "/"
          + port(socketB));
    }
    return socketA != null && socketB != null ? 0 : -1;
  }

  /** Fills {port A, port B} with the ports bound, 0 when not running. */
  public static synchronized void i(int[] ports) {
    ports[0] = port(socketA);
    ports[1] = port(socketB);
  }

  /** Stops the engine: closes its ports and drops every session. */
  public static synchronized void k() {
    close(socketA);
    close(socketB);
    socketA = null;
    socketB = null;
    sessions.clear();
  }

  public static synchronized void i(long jId, int option, String value) {
    session(jId).options.put(option, value);
  }

  public static synchronized void i(long jId, Surface surface) {
    session(jId).surface = surface;
  }

  public static synchronized void i(long jId, float rate) {
    session(jId).rate = rate;
  }

  public static synchronized void j(boolean enabled) {
    debug = enabled;
  }

  /** Closes a session: what was kept for it is dropped. */
  public static synchronized void j(long jId) {
    sessions.remove(jId);
  }

  /** Sets a session's source; an empty source stops it, and session 0 stands for all sessions. */
  public static synchronized void j(long jId, String src) {
    if (src == null || src.isEmpty()) {
      if (jId == 0) {
        sessions.clear();
      } else {
        sessions.remove(jId);
      }
    } else {
      session(jId).source = src;
    }
  }

  /** The extra HTTP headers for web receiver apps, from config.json's "headers": key, value, ... */
  public static synchronized String[] iii() {
    List<String> pairs = new ArrayList<String>();
    JSONObject headers = config.optJSONObject("headers");
    if (headers != null) {
      Iterator<String> keys = headers.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        pairs.add(key);
        pairs.add(headers.optString(key));
      }
    }
    return pairs.toArray(new String[0]);
  }

  /** The script injected into a web receiver app: it tells the page which device it runs on. */
  public static synchronized String i() {
    JSONObject device = new JSONObject();
    try {
      device.put("name", deviceName);
      device.put("udn", udn);
      device.put("port", port(socketB));
    } catch (Exception e) {
      Logger2.error("i_2", "", e);
    }
    return "window.castDevice = " + device + ";";
  }

  private static Session session(long jId) {
    Session s = sessions.get(jId);
    if (s == null) {
      s = new Session();
      sessions.put(jId, s);
    }
    return s;
  }

  private static JSONObject readConfig(File file) {
    try {
      InputStream is = new FileInputStream(file);
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = is.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
        return new JSONObject(out.toString("UTF-8"));
      } finally {
        is.close();
      }
    } catch (Exception e) {
      Logger2.warn("i_2", "no usable config in " + configDir + ": " + e);
      return new JSONObject();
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
      Logger2.error("i_2", "", e);
      return null;
    }
  }

  private static int port(ServerSocket socket) {
    return socket == null ? 0 : socket.getLocalPort();
  }

  private static void close(ServerSocket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        Logger2.error("i_2", "", e);
      }
    }
  }
}
