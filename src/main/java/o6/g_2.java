package o6;

abstract class g_2 {
  public static kotlin.Lazy a(kotlin.jvm.functions.Function0 initializer) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
    // Mask bit 2 makes l_2 ignore the lock argument, so it locks on itself.
    return new l_2(initializer, null, 2, null);
  }
}
