/*
 * getNextResponse returns another response of this same type, and prepare takes a request of the
 * paired request type.
 */
package o5;

/**
 * Combines CommonServerMessageBlock with jcifs.util.transport.Response. SmbNegotiationResponse
 * extends the same pair.
 */
public interface CommonServerMessageBlockResponse
    extends CommonServerMessageBlock, jcifs.util.transport.Response {
  void prepare(CommonServerMessageBlockRequest next);

  CommonServerMessageBlockResponse getNextResponse();

  boolean isAsync();
}
