/*
 * Creates and unwraps failures in the Result encoding. createFailure wraps a non-null throwable,
 * and throwOnFailure turns that wrapper back into a thrown exception.
 */
package o6;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultKt {
  public static final Object createFailure(Throwable exception) {
    Intrinsics.checkNotNullParameter(exception, "exception");
    return new Result.Failure(exception);
  }

  /**
   * Rethrows a wrapped throwable, checked ones included, with no wrapping. Any other value returns
   * normally.
   */
  public static final void throwOnFailure(Object result) {
    try {
      if (result instanceof Result.Failure) {
        throw ((Result.Failure) result).exception;
      }
    } catch (Throwable thrown) {
      // Catching and rethrowing through sneakyThrow lets a checked throwable leave a method that
      // declares none.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so no ClassCastException occurs and nothing is ever
    // returned.
    throw (T) thrown;
  }
}
