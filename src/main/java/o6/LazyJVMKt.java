/*
 * Builds a synchronized lazy value. Its initializer runs under the instance's own monitor until
 * one call succeeds, and a null initializer fails the null check.
 */
package o6;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

abstract class LazyJVMKt {
  public static Lazy lazy(Function0 initializer) {
    Intrinsics.checkNotNullParameter(initializer, "initializer");
    // Mask bit 2 makes SynchronizedLazyImpl ignore the lock argument, so it locks on itself.
    return new SynchronizedLazyImpl(initializer, null, 2, null);
  }
}
