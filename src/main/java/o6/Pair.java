/*
 * Holds two values with value equality. Both fields are fixed in the constructor and exposed by
 * named getters and by positional component accessors. Equality, hashing and toString all use both
 * elements in order, so (a, b) and (b, a) differ unless a equals b. Either element may be null.
 */
package o6;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair implements Serializable {
  private final Object first;
  private final Object second;

  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  public final Object getFirst() {
    return this.first;
  }

  public final Object getSecond() {
    return this.second;
  }

  /**
   * Same field as getFirst(). component2() likewise matches getSecond().
   */
  public final Object component1() {
    return this.first;
  }

  public final Object component2() {
    return this.second;
  }

  /**
   * Pairs are equal when both elements match by Intrinsics.areEqual, in order.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Pair)) {
      return false;
    }
    Pair other = (Pair) obj;
    if (!Intrinsics.areEqual(this.first, other.first)) {
      return false;
    }
    return Intrinsics.areEqual(this.second, other.second);
  }

  public int hashCode() {
    Object first = this.first;
    int i = 0;
    // First hash times 31 plus second hash, with null as 0. Hashes 2 and 5 give 67.
    int hashCode = (first == null ? 0 : first.hashCode()) * 31;
    Object second = this.second;
    if (second != null) {
      i = second.hashCode();
    }
    return hashCode + i;
  }

  public String toString() {
    // A null element prints as null, so a pair of 1 and null shows as (1, null).
    return "(" + this.first + ", " + this.second + ")";
  }
}
