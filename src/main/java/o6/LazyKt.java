/*
 * Public entry point for lazy values, while the package-private LazyJVMKt does the construction.
 */
package o6;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

public abstract class LazyKt extends LazyCommonKt {
  /**
   * Delegates to LazyJVMKt.lazy. The result is a SynchronizedLazyImpl that locks on itself.
   */
  public static Lazy lazy(Function0 initializer) {
    return LazyJVMKt.lazy(initializer);
  }
}
