/*
 * A stateless singleton, so every reference is the same INSTANCE and comparing by identity is
 * enough.
 */
package o6;

public final class Unit {
  /**
   * The only instance. The private constructor prevents any other.
   */
  public static final Unit INSTANCE = new Unit();

  private Unit() {
  }

  public String toString() {
    return "kotlin.Unit";
  }
}
