package o5;

/**
 * Extends d_2 with two flags, an int accessor and a string accessor.
 */
public interface m_2 extends d_2 {
  boolean R();

  int b0();

  boolean j0();

  String t0();
}
