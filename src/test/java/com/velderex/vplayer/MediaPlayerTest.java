/*
 * Tests com.velderex.vplayer.MediaPlayer, whose native library is loaded by app startup. The
 * prepared notice is posted to the main looper, so listeners run only when that looper is idled.
 * After release the native context is 0 and calls throw IllegalStateException. A reset before the
 * notice arrives drops it; afterwards start leaves the player stopped and prepareAsync throws.
 */
package com.velderex.vplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

// The native library is loaded by the app's start (startup.AppInitializer).
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
  /**
   * Collects every player passed to the prepared listener, so both the count and the identity can
   * be checked.
   */
  private final List<MediaPlayer> prepared = new ArrayList<>();

  @Test
  public void preparesPlaysSeeksAndReleases() throws Exception {
    MediaPlayer player = new MediaPlayer();
    player.setOnPreparedListener(prepared::add);
    player.setDataSource("http://localhost/clip.mp4");
    player.prepareAsync();
    // prepareAsync only posts the notice; nothing arrives until the looper is idled on the next
    // line.
    assertTrue(prepared.isEmpty());
    shadowOf(getMainLooper()).idle();
    assertEquals(List.of(player), prepared);
    player.start();
    assertTrue(player.isPlaying());
    player.seekTo(4000);
    player.pause();
    assertFalse(player.isPlaying());
    // A seek made while playing is kept across pause: the position reads 4000 ms afterwards.
    assertEquals(4000, player.getCurrentPosition());
    player.release();
    assertEquals(0L, (long) ReflectionHelpers.getField(player, "mNativeContext"));
    assertThrows(IllegalStateException.class, player::isPlaying);
  }

  @Test
  public void resetDropsSourceAndPendingEvents() throws Exception {
    MediaPlayer player = new MediaPlayer();
    player.setOnPreparedListener(prepared::add);
    player.setDataSource("http://localhost/clip.mp4");
    player.prepareAsync();
    // The reset comes before the idle, so the queued prepared notice must not reach the listener.
    player.reset();
    shadowOf(getMainLooper()).idle();
    assertTrue(prepared.isEmpty());
    player.start();
    assertFalse(player.isPlaying());
    assertThrows(IllegalStateException.class, player::prepareAsync);
  }
}
