package o6;

import java.io.Serializable;

final class l_2 implements e_2, Serializable {
  /**
   * Volatile so the unlocked fast path sees a value once it is fully published.
   */
  private volatile Object n;
  private y6.a_2 m;
  private final Object o;

  public l_2(y6.a_2 initializer, Object lock) {
    z6.f_2.e(initializer, "initializer");
    this.m = initializer;
    // A sentinel rather than null, so an initializer that returns null still counts as
    // initialized.
    this.n = n_2.a;
    // With no lock given, the instance itself is the monitor.
    this.o = lock == null ? this : lock;
  }

  public boolean a() {
    return this.n != n_2.a;
  }

  @Override
  public Object getValue() {
    Object value;
    Object current = this.n;
    n_2 uninitialized = n_2.a;
    if (current != uninitialized) {
      return current;
    }
    // Checked again under the lock so the initializer runs only once.
    synchronized (this.o) {
      value = this.n;
      if (value == uninitialized) {
        y6.a_2 init = this.m;
        z6.f_2.b(init);
        // If this throws, n keeps the sentinel and the next getValue call runs the initializer
        // again.
        value = init.a();
        this.n = value;
        // The initializer is dropped once a value is stored, so it cannot run twice.
        this.m = null;
      }
    }
    return value;
  }

  public String toString() {
    return a() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
  }

  public l_2(y6.a_2 initializer, Object lock, int mask, z6.d_2 marker) {
    this(initializer, (mask & 2) != 0 ? null : lock);
  }
}
