package o6;

public final class o_2 {
  /**
   * The only instance. The private constructor prevents any other.
   */
  public static final o_2 a = new o_2();

  private o_2() {
  }

  public String toString() {
    return "kotlin.Unit";
  }
}
