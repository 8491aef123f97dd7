/*
 * A contract with no state, where every member is an accessor taking no arguments.
 */
package o5;

/**
 * Four long-returning accessors plus one int accessor getAttributes.
 */
public interface SmbBasicFileInfo {
  long W();

  long m0();

  long n0();

  int getAttributes();

  long p();
}
