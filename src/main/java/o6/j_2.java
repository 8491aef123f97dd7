package o6;

import java.io.Serializable;

/**
 * A result is either a plain value or a b_2 that wraps a Throwable. Any b_2 passed in counts as a
 * failure.
 */
public abstract class j_2 implements Serializable {
  public static final a_2 m = new a_2(null);

  public static final class b_2 implements Serializable {
    public final Throwable m;

    public b_2(Throwable exception) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
      this.m = exception;
    }

    public boolean equals(Object obj) {
      return (obj instanceof b_2) && kotlin.jvm.internal.Intrinsics.areEqual(this.m, ((b_2) obj).m);
    }

    public int hashCode() {
      return this.m.hashCode();
    }

    public String toString() {
      return "Failure(" + this.m + ")";
    }
  }

  public static final class a_2 {
    private a_2() {
    }

    public a_2(kotlin.jvm.internal.DefaultConstructorMarker marker) {
      this();
    }
  }

  /**
   * Returns its argument unchanged. There is no wrapping for success.
   */
  public static Object a(Object value) {
    return value;
  }

  public static final boolean b(Object obj) {
    return obj instanceof b_2;
  }

  /**
   * Exact complement of b. A null value counts as success.
   */
  public static final boolean c(Object obj) {
    return !(obj instanceof b_2);
  }
}
