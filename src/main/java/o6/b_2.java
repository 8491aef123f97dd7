package o6;

abstract class b_2 {
  public static void a(Throwable cause, Throwable exception) {
    z6.f_2.e(cause, "<this>");
    z6.f_2.e(exception, "exception");
    // Does nothing when both arguments are the same object.
    if (cause != exception) {
      t6.b_2.a.a(cause, exception);
    }
  }
}
