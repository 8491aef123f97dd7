/*
 * Records the casting state as a single byte in the app's internal files directory; each call
 * truncates and rewrites the file, and any failure is only logged, never thrown.
 */
package util;

import com.velderex.receiver.app.VeldeRexAppImpl;

import java.io.File;
import java.io.FileOutputStream;

/**
 * File helpers of the receiver.
 */
public final class FileUtils {
  private FileUtils() {
  }

  /**
   * Writes "1" while a session is casting and "0" after it, to files/casting of the app, for the
   * OEM system to read.
   */
  public static void setCasting(boolean casting) {
    try {
      FileOutputStream out = new FileOutputStream(new File(VeldeRexAppImpl.getInstance().getFilesDir(), "casting"));
      try {
        out.write(casting ? '1' : '0');
      } finally {
        out.close();
      }
    } catch (Throwable e) {
      Logger2.error("FileUtils", "", e);
    }
  }
}
