/*
 * Common contract for messages. encode and decode work on a byte array supplied by the caller, at
 * a given offset, and each returns an int. A message can be linked to its response through
 * setResponse and getResponse, and it carries a signing digest.
 */
package o5;

public interface CommonServerMessageBlock extends jcifs.util.transport.Message {
  void setResponse(CommonServerMessageBlockResponse response);

  void J(int value);

  /**
   * decode may throw SMBProtocolDecodingException. encode takes the same buffer and offset but
   * declares no exception.
   */
  int decode(byte[] buffer, int offset) throws SMBProtocolDecodingException;

  jcifs.internal.SMBSigningDigest getDigest();

  void setDigest(jcifs.internal.SMBSigningDigest digest);

  void Y(int value);

  CommonServerMessageBlockResponse getResponse();

  void reset();

  int getCommand();

  void f(long value);

  void setExtendedSecurity(boolean enabled);

  int encode(byte[] buffer, int offset);

  void t(long value);
}
