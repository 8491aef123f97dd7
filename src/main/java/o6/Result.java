/*
 * Success values travel as plain objects, and failures travel as Failure instances, so callers
 * test an Object with isFailure or isSuccess instead of holding a Result. Result is abstract and
 * offers only static helpers and the Companion.
 */
package o6;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * A result is either a plain value or a Failure that wraps a Throwable. Any Failure passed in
 * counts as a failure.
 */
public abstract class Result implements Serializable {
  public static final Companion Companion = new Companion(null);

  /**
   * Two Failures are equal only when their throwables are equal by Intrinsics.areEqual. hashCode
   * uses the throwable's hash, which keeps equal Failures hashing alike. A null throwable is
   * rejected at construction.
   */
  public static final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
      Intrinsics.checkNotNullParameter(exception, "exception");
      this.exception = exception;
    }

    public boolean equals(Object obj) {
      return (obj instanceof Failure)
          && Intrinsics.areEqual(this.exception, ((Failure) obj).exception);
    }

    public int hashCode() {
      return this.exception.hashCode();
    }

    public String toString() {
      return "Failure(" + this.exception + ")";
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

  /**
   * Returns its argument unchanged. There is no wrapping for success.
   */
  public static Object success(Object value) {
    return value;
  }

  public static final boolean isFailure(Object obj) {
    return obj instanceof Failure;
  }

  /**
   * Exact complement of isFailure. A null value counts as success.
   */
  public static final boolean isSuccess(Object obj) {
    return !(obj instanceof Failure);
  }
}
