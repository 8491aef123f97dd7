/*
 * Only a message constructor exists, so no cause can be attached when this exception is thrown.
 */
package o5;

/**
 * Thrown by CommonServerMessageBlock.decode. The message is passed unchanged to
 * jcifs.CIFSException.
 */
public class SMBProtocolDecodingException extends jcifs.CIFSException {
  public SMBProtocolDecodingException(String message) {
    super(message);
  }
}
