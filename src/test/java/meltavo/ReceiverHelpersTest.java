/*
 * Covers three small helpers: the session type checks, the PiP params factory and
 * DeviceUtilities.pulseWakeLock.
 */
package meltavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.os.PowerManager;
import android.util.Rational;
import castsessionimpl.CastSession;
import castsessionimpl.MirrorSession;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReceiverHelpersTest {
  @Test
  public void sessionChecksTellKindsApart() {
    CastSession cast = new CastSession();
    MirrorSession mirror = new MirrorSession();
    assertTrue(ReceiverTypeChecks.isCastSession(cast) && ReceiverTypeChecks.isMirrorSession(mirror));
    assertFalse(ReceiverTypeChecks.isCastSession(mirror) || ReceiverTypeChecks.isMirrorSession(cast));
    // null passes neither type check, so a caller may pass a missing session without a separate
    // null test.
    assertFalse(ReceiverTypeChecks.isCastSession(null) || ReceiverTypeChecks.isMirrorSession(null));
  }

  @Test
  public void pipBuildersShareNoSettings() {
    PictureInPictureParams.Builder first = PipParamsFactory.newPipParamsBuilder();
    first.setAspectRatio(new Rational(16, 9));
    // A new builder has no aspect ratio even after the first one was given 16:9, so each call
    // returns its own builder.
    assertNull(PipParamsFactory.newPipParamsBuilder().build().getAspectRatio());
  }

  @Test
  public void pulseWakeLockAcquiresAndReleasesScreenLock() {
    DeviceUtilities.pulseWakeLock(RuntimeEnvironment.getApplication());
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    int flags = ReflectionHelpers.getField(lock, "mFlags");
    // The mask keeps only the lock level, so extra flags that may be OR'd into mFlags do not
    // affect the comparison.
    assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, flags & PowerManager.WAKE_LOCK_LEVEL_MASK);
    assertEquals(1, shadowOf(lock).getTimesHeld());
    // The lock was held exactly once and is already released when pulseWakeLock returns.
    assertFalse(lock.isHeld());
  }
}
