package o5;

public interface c_2 extends b_2, jcifs.util.transport.Request {
  boolean N(c_2 other);

  c_2 i0();

  c_2 n();

  boolean r();

  /**
   * The boxed Integer return of s allows null, so callers must check it.
   */
  Integer s();

  int size();

  void v(int value);
}
