package o6;

import java.io.Serializable;

public final class i_2 implements Serializable {
  private final Object m;
  private final Object n;

  public i_2(Object first, Object second) {
    this.m = first;
    this.n = second;
  }

  public final Object a() {
    return this.m;
  }

  public final Object b() {
    return this.n;
  }

  /**
   * Same field as a(). d() likewise matches b().
   */
  public final Object c() {
    return this.m;
  }

  public final Object d() {
    return this.n;
  }

  /**
   * Pairs are equal when both elements match by Intrinsics.areEqual, in order.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof i_2)) {
      return false;
    }
    i_2 other = (i_2) obj;
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.m, other.m)) {
      return false;
    }
    return kotlin.jvm.internal.Intrinsics.areEqual(this.n, other.n);
  }

  public int hashCode() {
    Object first = this.m;
    int i = 0;
    // First hash times 31 plus second hash, with null as 0. Hashes 2 and 5 give 67.
    int hashCode = (first == null ? 0 : first.hashCode()) * 31;
    Object second = this.n;
    if (second != null) {
      i = second.hashCode();
    }
    return hashCode + i;
  }

  public String toString() {
    return "(" + this.m + ", " + this.n + ")";
  }
}
