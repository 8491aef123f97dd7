/*
 * Attaches one throwable as suppressed by another, after first null-checking both arguments.
 */
package o6;

import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.internal.Intrinsics;

abstract class ExceptionsKt {
  public static void addSuppressed(Throwable cause, Throwable exception) {
    Intrinsics.checkNotNullParameter(cause, "<this>");
    Intrinsics.checkNotNullParameter(exception, "exception");
    // Does nothing when both arguments are the same object.
    if (cause != exception) {
      // Skipping self-suppression avoids the IllegalArgumentException that Throwable.addSuppressed
      // raises in that case.
      PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(cause, exception);
    }
  }
}
