package o6;

public abstract class k_2 {
  public static final Object a(Throwable exception) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
    return new j_2.b_2(exception);
  }

  /**
   * Rethrows a wrapped throwable, checked ones included, with no wrapping. Any other value returns
   * normally.
   */
  public static final void b(Object result) {
    try {
      if (result instanceof j_2.b_2) {
        throw ((j_2.b_2) result).m;
      }
    } catch (Throwable thrown) {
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
