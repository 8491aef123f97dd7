/*
 * Thin static wrappers over android.util.Log, several of them aliases: log writes at debug level
 * exactly like debug, warn and warning differ only in taking a Throwable, and exception writes at
 * error level exactly like the three-argument error.
 */
package util;

import android.util.Log;

/**
 * The app's logger: each call goes to android.util.Log at the level its name gives.
 */
public final class Logger2 {
  private Logger2() {
  }

  public static void verbose(String tag, String msg) {
    Log.v(tag, msg);
  }

  public static void debug(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void debug(String tag, String msg, Throwable t) {
    Log.d(tag, msg, t);
  }

  public static void log(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void info(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void warn(String tag, String msg) {
    Log.w(tag, msg);
  }

  public static void warning(String tag, String msg, Throwable t) {
    Log.w(tag, msg, t);
  }

  public static void error(String tag, String msg) {
    Log.e(tag, msg);
  }

  public static void error(String tag, String msg, Throwable t) {
    Log.e(tag, msg, t);
  }

  public static void exception(String tag, String msg, Throwable t) {
    Log.e(tag, msg, t);
  }
}
