package o5;

/**
 * Combines b_2 with jcifs.util.transport.Response. l_2 extends the same pair.
 */
public interface d_2 extends b_2, jcifs.util.transport.Response {
  void B(c_2 message);

  d_2 T();

  boolean a0();
}
