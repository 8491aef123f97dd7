package o5;

/**
 * The arrays are stored as given, not copied, so holders share them. Accessor names differ from
 * field names: b() returns c, c() returns b.
 */
public final class j_2 {
  private final k_2 a;

  private final l_2 b;

  private final byte[] c;

  private final byte[] d;

  public j_2(k_2 first, l_2 second, byte[] firstData, byte[] secondData) {
    this.a = first;
    this.b = second;
    this.c = firstData;
    this.d = secondData;
  }

  public k_2 a() {
    return a;
  }

  public byte[] b() {
    return c;
  }

  public l_2 c() {
    return b;
  }

  public byte[] d() {
    return d;
  }
}
