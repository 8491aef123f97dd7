package o6;

abstract class b_2 {
  public static void a(Throwable cause, Throwable exception) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cause, "<this>");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
    // Does nothing when both arguments are the same object.
    if (cause != exception) {
      kotlin.internal.PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(cause, exception);
    }
  }
}
