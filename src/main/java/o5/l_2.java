package o5;

public interface l_2 extends b_2, n6.e_2 {
  boolean A(i5.c_2 context, k_2 other);

  boolean D();

  boolean F();

  i5.m_2 I();

  void P(b_2 message);

  int b();

  boolean d0(int value);

  boolean f0();

  int g();

  boolean h0(i5.c_2 context, boolean flag);

  int j();

  /**
   * l0 accepts the same n6.e_2 type that this interface extends.
   */
  void l0(n6.e_2 value);

  boolean m();

  int o0();
}
