package o6;

import java.io.Serializable;

final class l_2 implements kotlin.Lazy, Serializable {
  /**
   * Volatile so the unlocked fast path sees a value once it is fully published.
   */
  private volatile Object n;
  private kotlin.jvm.functions.Function0 m;
  private final Object o;

  public l_2(kotlin.jvm.functions.Function0 initializer, Object lock) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
    this.m = initializer;
    // A sentinel rather than null, so an initializer that returns null still counts as
    // initialized.
    this.n = kotlin.UNINITIALIZED_VALUE.INSTANCE;
    // With no lock given, the instance itself is the monitor.
    this.o = lock == null ? this : lock;
  }

  @Override
  public boolean isInitialized() {
    return this.n != kotlin.UNINITIALIZED_VALUE.INSTANCE;
  }

  @Override
  public Object getValue() {
    Object value;
    Object current = this.n;
    kotlin.UNINITIALIZED_VALUE uninitialized = kotlin.UNINITIALIZED_VALUE.INSTANCE;
    if (current != uninitialized) {
      return current;
    }
    // Checked again under the lock so the initializer runs only once.
    synchronized (this.o) {
      value = this.n;
      if (value == uninitialized) {
        kotlin.jvm.functions.Function0 init = this.m;
        kotlin.jvm.internal.Intrinsics.checkNotNull(init);
        // If this throws, n keeps the sentinel and the next getValue call runs the initializer
        // again.
        value = init.invoke();
        this.n = value;
        // The initializer is dropped once a value is stored, so it cannot run twice.
        this.m = null;
      }
    }
    return value;
  }

  public String toString() {
    return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
  }

  public l_2(kotlin.jvm.functions.Function0 initializer, Object lock, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
    this(initializer, (mask & 2) != 0 ? null : lock);
  }
}
