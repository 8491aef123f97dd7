package o6;

final class n_2 {
  /**
   * The value a lazy holds before its initializer has run.
   */
  public static final n_2 a = new n_2();

  private n_2() {
  }
}
