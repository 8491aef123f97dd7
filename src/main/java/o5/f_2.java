package o5;

public interface f_2 extends b_2 {
  /**
   * Q takes three strings. V, c, i and k each return one.
   */
  void Q(String first, String second, String third);

  String V();

  String c();

  String i();

  String k();

  void u(boolean enabled);

  void w(String value);
}
