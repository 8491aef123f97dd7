package z6;

/**
 * Marker type of the constructors that take one; never instantiated.
 */
public final class d_2 {
  private d_2() {
  }
}
