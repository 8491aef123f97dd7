/*
 * Routes media-player calls in two directions: some methods pass their arguments straight to i_2,
 * and the rest forward to the single static listener, keyed by the jId player handle. The listener
 * field is the only shared state. Forwarding calls do nothing until it is assigned, and then
 * queries return fixed defaults. Each forwarding method reads the field once into a local and acts
 * only on that copy.
 */
package app.media.bridge;

import android.content.Context;
import android.view.Surface;

import e.e.e.e.e.i_2;

import java.util.HashMap;
import java.util.Map;

import meltavo.OemDeviceDetector;

public abstract class MediaBridge {
  public interface MediaListener {
    double getBufferedTime(long jId);

    boolean canPlay(long jId, String mime, String url);

    String getLastError();

    double getDuration(long jId);

    void onClose(long jId);

    void onEvent(long jId, String first, String second, String third, String fourth);

    void onFlush(long jId);

    void onHeader(long jId, String prop);

    void onMeta(long jId, String key, String value);

    void onMute(long jId, boolean muted);

    void onStop(long jId);

    void onSeek(long jId, double position);

    void onPrepare(long jId);

    void onLog(long jId, String key, String value);

    void onLooping(long jId, boolean looping);

    void onProperty(long jId, String name, boolean flag, double value);

    void onRelease();

    void onResize(long jId, int width, int height, int rotation);

    void onStart(long jId);

    void onSpeed(long jId, float speed);

    void onVolume(long jId, float volume);
  }

  /**
   * Single receiver for every forwarding method; null means void calls are dropped and queries
   * return defaults. It is public and non-final, so any code can replace it at any time.
   */
  public static MediaListener listener;

  /**
   * The answer comes only from OemDeviceDetector.isOemSecondary; nothing in this class changes it.
   */
  public static boolean isSupported() {
    return OemDeviceDetector.isOemSecondary();
  }

  public static int init(
      Context context, String src, String params, String headers, int width, int height) {
    return i_2.i(context, src, params, headers, width, height);
  }

  public static void release() {
    i_2.k();
  }

  public static void setOption(long jId, int secOption, String value) {
    i_2.i(jId, secOption, value);
  }

  public static void setSurface(long jId, Surface surface) {
    i_2.i(jId, surface);
  }

  public static void setRate(long jId, float rate) {
    i_2.i(jId, rate);
  }

  public static byte[] transform(byte[] data) {
    return null;
  }

  public static void setDebug(boolean enabled) {
    i_2.j(enabled);
  }

  public static void reset() {
    // Copying the field into a local makes the null check and the call use the same object, even
    // if another thread sets listener to null in between.
    MediaListener current = listener;
    if (current != null) {
      current.onRelease();
    }
  }

  public static void close(long jId) {
    i_2.j(jId);
  }

  public static void setSource(long jId, String src) {
    i_2.j(jId, src);
  }

  public static void resize(long jId, int width, int height, int rotation) {
    MediaListener current = listener;
    if (current != null) {
      current.onResize(jId, width, height, rotation);
    }
  }

  public static int getStatus(long jId) {
    return 0;
  }

  public static String getVersion() {
    return null;
  }

  /**
   * Returns a raw Map, though every key and value put into it is a String.
   */
  public static Map getOptions() {
    HashMap<String, String> map = new HashMap<>();
    // Keys and values arrive interleaved in one array.
    String[] pairs = i_2.iii();
    // Stopping at length - 1 skips an unpaired last entry: 5 entries give 2 pairs (indices 0–1 and
    // 2–3) and index 4 is dropped. An empty array gives an empty map, and a repeated key keeps its
    // later value.
    for (int i = 0; i < pairs.length - 1; i += 2) {
      map.put(pairs[i], pairs[i + 1]);
    }
    return map;
  }

  public static String getInfo() {
    return i_2.i();
  }

  public static void configure(int[] options) {
    i_2.i(options);
  }

  /**
   * This three-argument method reaches the listener's onLog; the listener's onEvent is reached
   * only through the five-argument reportEvent.
   */
  public static void onEvent(long jId, String key, String value) {
    MediaListener current = listener;
    if (current != null) {
      current.onLog(jId, key, value);
    }
  }

  /**
   * Passes jId to the listener's onStop callback.
   */
  public static void start(long jId) {
    MediaListener current = listener;
    if (current != null) {
      current.onStop(jId);
    }
  }

  /**
   * Returns the listener's getDuration for jId, or 0.0 when no listener is set.
   */
  public static double onPrepare(long jId) {
    MediaListener current = listener;
    if (current != null) {
      return current.getDuration(jId);
    }
    return 0.0d;
  }

  /**
   * With no listener this returns 0.0, the same value a listener may return for nothing buffered.
   */
  public static double getBufferedTime2(long jId) {
    MediaListener current = listener;
    if (current != null) {
      return current.getBufferedTime(jId);
    }
    return 0.0d;
  }

  public static void setProperty(long jId, String name, boolean flag, double value) {
    MediaListener current = listener;
    if (current != null) {
      current.onProperty(jId, name, flag, value);
    }
  }

  /**
   * Passes jId to the listener's onStart callback.
   */
  public static void pause(long jId) {
    MediaListener current = listener;
    if (current != null) {
      current.onStart(jId);
    }
  }

  /**
   * Passes jId to the listener's onFlush callback.
   */
  public static void stop(long jId) {
    MediaListener current = listener;
    if (current != null) {
      current.onFlush(jId);
    }
  }

  public static void seekTo(long jId, double position) {
    MediaListener current = listener;
    if (current != null) {
      current.onSeek(jId, position);
    }
  }

  public static void prepare(long jId) {
    MediaListener current = listener;
    if (current != null) {
      current.onPrepare(jId);
    }
  }

  public static void setLooping(long jId, boolean looping) {
    MediaListener current = listener;
    if (current != null) {
      current.onLooping(jId, looping);
    }
  }

  public static void setSpeed(long jId, float speed) {
    MediaListener current = listener;
    if (current != null) {
      current.onSpeed(jId, speed);
    }
  }

  /**
   * Null can mean either no listener or a listener that itself returned null.
   */
  public static String getLastError2() {
    MediaListener current = listener;
    if (current != null) {
      return current.getLastError();
    }
    return null;
  }

  public static void reportEvent(
      long jId, String first, String second, String third, String fourth) {
    MediaListener current = listener;
    if (current != null) {
      current.onEvent(jId, first, second, third, fourth);
    }
  }

  public static void setHeader(long jId, String prop) {
    MediaListener current = listener;
    if (current != null) {
      current.onHeader(jId, prop);
    }
  }

  public static void addMeta(long jId, String key, String value) {
    MediaListener current = listener;
    if (current != null) {
      current.onMeta(jId, key, value);
    }
  }

  /**
   * Passes jId to the listener's onClose callback.
   */
  public static void flush(long jId) {
    MediaListener current = listener;
    if (current != null) {
      current.onClose(jId);
    }
  }

  public static void setMuted(long jId, boolean muted) {
    MediaListener current = listener;
    if (current != null) {
      current.onMute(jId, muted);
    }
  }

  public static void setVolume(long jId, float volume) {
    MediaListener current = listener;
    if (current != null) {
      current.onVolume(jId, volume);
    }
  }

  /**
   * With no listener this returns true, so every mime and url is reported as playable until a
   * listener is set.
   */
  public static boolean canPlay2(long jId, String mime, String url) {
    MediaListener current = listener;
    if (current != null) {
      return current.canPlay(jId, mime, url);
    }
    return true;
  }
}
