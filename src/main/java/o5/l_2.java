package o5;

public interface l_2 extends b_2, jcifs.util.transport.Response {
  boolean A(jcifs.CIFSContext context, k_2 other);

  boolean D();

  boolean F();

  jcifs.DialectVersion I();

  void P(b_2 message);

  int b();

  boolean d0(int value);

  boolean f0();

  int g();

  boolean h0(jcifs.CIFSContext context, boolean flag);

  int j();

  /**
   * l0 accepts the same jcifs.util.transport.Response type that this interface extends.
   */
  void l0(jcifs.util.transport.Response value);

  boolean m();

  int o0();
}
