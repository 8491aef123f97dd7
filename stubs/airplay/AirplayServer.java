// Stand-in for the AirPlay engine (the native AirPlay/AirTunes receiver that cannot be had here).
// It binds the AirPlay, RAOP and AirTunes ports on this machine and keeps the settings, volumes and
// mirror surfaces it is given; it decodes and plays nothing. The engine reports its sessions through
// `callback`, which MeltaVoProcess sets.
package airplay;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Surface;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import util.Logger2;

public class AirplayServer {

  /** The events the engine reports, each from its own thread. */
  public interface ReceiverCallbacks {
    void onVideoSessionStarted(long sessionId, String mediaUrl, String correlationId);

    boolean isAllowed(String mediaUrl, String correlationId);

    void onVideoPlay(long sessionId, String mediaUrl, float startPosition, String rate,
        String correlationId);

    void onVideoState(long sessionId, int rate);

    void onVolume(long sessionId, float level);

    void onVideoProgress(long sessionId, float rate);

    void onPlaybackStop(long sessionId);

    void onVideoSessionEnded(long sessionId);

    void onImage(long sessionId, String correlationId, String parameters);

    void onImageSessionEnded(long sessionId);

    void onImageSessionStarted(long sessionId, String correlationId, String parameters);

    void onAudioSessionStarted(long sessionId, String correlationId, String parameters);

    void onAudioSessionEnded(long sessionId);

    void onServerEvent();

    void onAlbum(String title);

    void onExtraMetadata(String title);

    void onArtist(String title);

    void onTitle(String title);

    void onOtherMetadata(String title);

    void onArtwork(byte[] image);

    void onMirrorStop(long sessionId);

    void onAirTunesStart();

    void onAirTunesStop();

    void onMirrorStart(long sessionId, String deviceId, String model);

    void onMirrorResolution(long sessionId, int width, int height, int pixelRatio, int format);

    void onRecordingSaved(boolean needsUpload, String remarks);
  }

  // Feature bits advertised in the TXT records.
  private static final int FEATURE_VIDEO = 1;
  private static final int FEATURE_PHOTO = 1 << 1;
  private static final int FEATURE_SCREEN = 1 << 7;
  private static final int FEATURE_AUDIO = 1 << 9;

  public static ReceiverCallbacks callback;

  private static ServerSocket raopSocket;

  private static ServerSocket airplaySocket;

  private static ServerSocket airtunesSocket;

  private static int logLevel;

  private static String deviceName;

  private static String hostName;

  private static byte[] macAddress;

  private static String mediaPath;

  private static String pinCode;

  private static int airplayMode;

  private static int passwordSetting;

  private static int option;

  private static int syncDelay;

  private static boolean mirrorEnabled;

  private static int maxWidth;

  private static int maxHeight;

  private static boolean recordVideo;

  private static boolean recordAudio;

  private static String recordPath;

  /** Volume per session; session 0 is the AirTunes audio. */
  private static final Map<Long, Float> volumes = new HashMap<Long, Float>();

  /** The surface each mirror session draws into. */
  private static final Map<Long, Surface> surfaces = new HashMap<Long, Surface>();

  /**
   * Binds the RAOP and AirPlay ports, each the requested one or an ephemeral one when it is
   * taken. Equal requests share one server, as RAOP and AirPlay are served on one port.
   */
  public static synchronized void startAirplay(Context context, int raopPort, int airplayPort) {
    stopAirplay();
    raopSocket = bind(raopPort);
    airplaySocket = airplayPort == raopPort ? raopSocket : bind(airplayPort);
    Logger2.debug("AirplayServer", "airplay " + deviceName + " on ports " + port(raopSocket)
        + "/" + port(airplaySocket));
  }

  /** Fills {RAOP port, AirPlay port} with the ports bound, 0 when not running. */
  public static synchronized void getPorts(int[] ports) {
    ports[0] = port(raopSocket);
    ports[1] = port(airplaySocket);
  }

  public static synchronized void stopAirplay() {
    if (airplaySocket != raopSocket) {
      close(airplaySocket);
    }
    close(raopSocket);
    raopSocket = null;
    airplaySocket = null;
  }

  /** Binds the AirTunes port (an ephemeral one when it is taken) and returns it. */
  public static synchronized int startAirtunes(Context context, int port) {
    stopAirtunes();
    airtunesSocket = bind(port);
    return port(airtunesSocket);
  }

  public static synchronized void stopAirtunes() {
    close(airtunesSocket);
    airtunesSocket = null;
  }

  /**
   * Ends the running sessions of the given kinds. Only mirror sessions are known here (by the
   * surfaces handed in); each is dropped and reported through onMirrorStop.
   */
  public static void stopSessions(boolean video, boolean audio, boolean mirror) {
    if (!mirror) {
      return;
    }
    Long[] ended;
    synchronized (AirplayServer.class) {
      ended = surfaces.keySet().toArray(new Long[0]);
      surfaces.clear();
    }
    ReceiverCallbacks cb = callback;
    for (Long session : ended) {
      if (cb != null) {
        cb.onMirrorStop(session);
      }
    }
  }

  /** Hands the engine the surface a mirror session draws into; null takes it away. */
  public static synchronized void setSurface(long session, Surface surface) {
    if (surface == null) {
      surfaces.remove(session);
    } else {
      surfaces.put(session, surface);
    }
  }

  public static synchronized void setVolume(long session, float level) {
    volumes.put(session, level);
  }

  /** The features advertised: video, photo and audio, and screen mirroring when enabled. */
  public static synchronized String getFeatures() {
    int features = FEATURE_VIDEO | FEATURE_PHOTO | FEATURE_AUDIO;
    if (mirrorEnabled) {
      features |= FEATURE_SCREEN;
    }
    return "0x" + Integer.toHexString(features).toUpperCase();
  }

  /** Rotated when the screen stands upright, so the engine turns its landscape output. */
  public static boolean isRotated() {
    return Resources.getSystem().getConfiguration().orientation
        == Configuration.ORIENTATION_PORTRAIT;
  }

  public static synchronized void setLogLevel(int level) {
    logLevel = level;
  }

  public static synchronized void setDeviceName(String name) {
    deviceName = name;
  }

  public static synchronized void setHostName(String name) {
    hostName = name;
  }

  public static synchronized void setMacAddress(byte[] mac) {
    macAddress = mac;
  }

  public static synchronized void setMediaPath(String path) {
    mediaPath = path;
  }

  public static synchronized void setPinCode(String pin) {
    pinCode = pin;
  }

  public static synchronized void setAirplayMode(int mode) {
    airplayMode = mode;
  }

  public static synchronized void setPasswordSetting(int value) {
    passwordSetting = value;
  }

  public static synchronized void setOption(int value) {
    option = value;
  }

  public static synchronized void setSyncDelay(int delay) {
    syncDelay = delay;
  }

  /** The audio sync delay in effect. */
  public static synchronized int getSyncDelay() {
    return syncDelay;
  }

  public static synchronized void setMirrorEnabled(boolean enabled) {
    mirrorEnabled = enabled;
  }

  public static synchronized void setMaxResolution(int width, int height) {
    maxWidth = width;
    maxHeight = height;
  }

  public static synchronized void setRecordSettings(boolean video, boolean audio, String path) {
    recordVideo = video;
    recordAudio = audio;
    recordPath = path;
  }

  private static ServerSocket bind(int port) {
    try {
      try {
        return new ServerSocket(port);
      } catch (IOException e) {
        return new ServerSocket(0);
      }
    } catch (IOException e) {
      Logger2.error("AirplayServer", "", e);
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
        Logger2.error("AirplayServer", "", e);
      }
    }
  }
}
