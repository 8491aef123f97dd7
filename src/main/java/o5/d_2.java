package o5;

/**
 * Combines b_2 with n6.e_2. l_2 extends the same pair.
 */
public interface d_2 extends b_2, n6.e_2 {
  void B(c_2 message);

  d_2 T();

  boolean a0();
}
