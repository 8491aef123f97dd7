package z6;

public abstract class f_2 {
  /**
   * Equality that allows null on either side.
   */
  public static boolean a(Object first, Object second) {
    return first == null ? second == null : first.equals(second);
  }

  public static void b(Object value) {
    if (value == null) {
      throw new NullPointerException();
    }
  }

  /**
   * Throws when a parameter declared not-null is null, naming the parameter.
   */
  public static void e(Object value, String name) {
    if (value == null) {
      throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
  }
}
