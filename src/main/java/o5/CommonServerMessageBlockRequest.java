/*
 * Adds members that only requests have. allowChain takes another request, and i0 and n each return
 * one, all of this same request type.
 */
package o5;

public interface CommonServerMessageBlockRequest
    extends CommonServerMessageBlock, jcifs.util.transport.Request {
  boolean allowChain(CommonServerMessageBlockRequest next);

  CommonServerMessageBlockRequest i0();

  CommonServerMessageBlockRequest n();

  boolean isResponseAsync();

  /**
   * The boxed Integer return of getOverrideTimeout allows null, so callers must check it.
   */
  Integer getOverrideTimeout();

  int size();

  void setTid(int tid);
}
