package o5;

/**
 * Adds one long-returning accessor d to r5.j_2.
 */
public interface a_2 extends r5.j_2 {
  long d();
}
