package o6;

public abstract class f_2 extends h_2 {
  /**
   * Delegates to g_2.a. The result is an l_2 that locks on itself.
   */
  public static kotlin.Lazy a(kotlin.jvm.functions.Function0 initializer) {
    return g_2.a(initializer);
  }
}
