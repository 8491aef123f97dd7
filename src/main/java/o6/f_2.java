package o6;

public abstract class f_2 extends h_2 {
  /**
   * Delegates to g_2.a. The result is an l_2 that locks on itself.
   */
  public static e_2 a(y6.a_2 initializer) {
    return g_2.a(initializer);
  }
}
