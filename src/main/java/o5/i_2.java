package o5;

/**
 * Four long-returning accessors plus one int accessor o.
 */
public interface i_2 {
  long W();

  long m0();

  long n0();

  int o();

  long p();
}
