package o5;

public interface b_2 extends jcifs.util.transport.Message {
  void E(d_2 message);

  void J(int value);

  /**
   * K may throw g_2. l takes the same buffer and offset but declares no exception.
   */
  int K(byte[] buffer, int offset) throws g_2;

  jcifs.internal.SMBSigningDigest O();

  void U(jcifs.internal.SMBSigningDigest value);

  void Y(int value);

  d_2 a();

  void d();

  int e0();

  void f(long value);

  void k0(boolean enabled);

  int l(byte[] buffer, int offset);

  void t(long value);
}
