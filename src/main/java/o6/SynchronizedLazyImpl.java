/*
 * A thread-safe lazy value built on double-checked locking. getValue reads the volatile field
 * without locking and enters the monitor only while the sentinel is still stored. The initializer
 * runs inside the lock, its result is stored, and the initializer reference is then cleared.
 * isInitialized and toString read the same field, so toString never forces initialization.
 */
package o6;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl implements Lazy, Serializable {
  /**
   * Volatile so the unlocked fast path sees a value once it is fully published.
   */
  private volatile Object storedValue;
  /**
   * Non-null until the first successful getValue, and null afterwards.
   */
  private Function0 initializer;
  /**
   * A caller-supplied lock is shared with any other code that synchronizes on the same object.
   */
  private final Object lock;

  public SynchronizedLazyImpl(Function0 initializer, Object lock) {
    Intrinsics.checkNotNullParameter(initializer, "initializer");
    this.initializer = initializer;
    // A sentinel rather than null, so an initializer that returns null still counts as
    // initialized.
    this.storedValue = UNINITIALIZED_VALUE.INSTANCE;
    // With no lock given, the instance itself is the monitor.
    this.lock = lock == null ? this : lock;
  }

  @Override
  public boolean isInitialized() {
    return this.storedValue != UNINITIALIZED_VALUE.INSTANCE;
  }

  @Override
  public Object getValue() {
    Object value;
    Object current = this.storedValue;
    UNINITIALIZED_VALUE uninitialized = UNINITIALIZED_VALUE.INSTANCE;
    if (current != uninitialized) {
      return current;
    }
    // Checked again under the lock so the initializer runs only once.
    synchronized (this.lock) {
      value = this.storedValue;
      if (value == uninitialized) {
        Function0 init = this.initializer;
        Intrinsics.checkNotNull(init);
        // If this throws, storedValue keeps the sentinel and the next getValue call runs the
        // initializer again.
        value = init.invoke();
        this.storedValue = value;
        // The initializer is dropped once a value is stored, so it cannot run twice.
        this.initializer = null;
      }
    }
    return value;
  }

  public String toString() {
    // An initialized null value prints as the string null through String.valueOf.
    return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
  }

  public SynchronizedLazyImpl(
      Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
    // Bit 2 of mask discards lock, making the instance its own monitor; without that bit, lock is
    // used as given.
    this(initializer, (mask & 2) != 0 ? null : lock);
  }
}
