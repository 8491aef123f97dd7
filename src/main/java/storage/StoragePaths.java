/*
 * Returns the receivers' media directory, preferring app-specific external storage and falling
 * back to internal storage; the directory is made on each call if absent, and mkdirs simply
 * returns false when it already exists.
 */
package storage;

import android.content.Context;

import java.io.File;

/**
 * Where the receivers keep their files.
 */
public final class StoragePaths {
  private StoragePaths() {
  }

  /**
   * The AirPlay media directory: "media" in the app's external files, or in its internal files
   * when no external storage is mounted. Created when missing.
   */
  public static File getMediaDir(Context ctx) {
    File base = ctx.getExternalFilesDir(null);
    if (base == null) {
      base = ctx.getFilesDir();
    }
    File dir = new File(base, "media");
    dir.mkdirs();
    return dir;
  }
}
