package o6;

abstract class g_2 {
  public static e_2 a(y6.a_2 initializer) {
    z6.f_2.e(initializer, "initializer");
    // Mask bit 2 makes l_2 ignore the lock argument, so it locks on itself.
    return new l_2(initializer, null, 2, null);
  }
}
