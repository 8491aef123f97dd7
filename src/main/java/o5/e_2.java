package o5;

public interface e_2 extends c_2 {
  /**
   * Redeclares a() with the same d_2 return type that b_2 declares.
   */
  @Override
  d_2 a();

  d_2 r0(jcifs.CIFSContext context);
}
