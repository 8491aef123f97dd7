package o5;

public interface b_2 extends n6.b_2 {
  void E(d_2 message);

  void J(int value);

  /**
   * K may throw g_2. l takes the same buffer and offset but declares no exception.
   */
  int K(byte[] buffer, int offset) throws g_2;

  h_2 O();

  void U(h_2 value);

  void Y(int value);

  d_2 a();

  void d();

  int e0();

  void f(long value);

  void k0(boolean enabled);

  int l(byte[] buffer, int offset);

  void t(long value);
}
