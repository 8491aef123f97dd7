/*
 * initResponse takes a jcifs.CIFSContext and returns the same response type that getResponse
 * returns.
 */
package o5;

public interface Request extends CommonServerMessageBlockRequest {
  /**
   * Redeclares getResponse() with the same CommonServerMessageBlockResponse return type that
   * CommonServerMessageBlock declares.
   */
  @Override
  CommonServerMessageBlockResponse getResponse();

  CommonServerMessageBlockResponse initResponse(jcifs.CIFSContext context);
}
