/*
 * Adds only getters, so implementers expose these values but cannot change them through this
 * interface.
 */
package o5;

/**
 * Extends CommonServerMessageBlockResponse with two flags, an int accessor and a string accessor.
 */
public interface TreeConnectResponse extends CommonServerMessageBlockResponse {
  boolean R();

  int getTid();

  boolean j0();

  String getService();
}
