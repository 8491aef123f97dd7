/*
 * A negotiation response that is both a message and a transport response. isValid takes a context
 * and the original request and returns a boolean, and canReuse takes a context and a signing flag.
 * setupRequest and setupResponse receive other messages.
 */
package o5;

public interface SmbNegotiationResponse
    extends CommonServerMessageBlock, jcifs.util.transport.Response {
  boolean isValid(jcifs.CIFSContext context, SmbNegotiationRequest request);

  boolean D();

  boolean F();

  jcifs.DialectVersion getSelectedDialect();

  void setupRequest(CommonServerMessageBlock request);

  int b();

  boolean d0(int value);

  boolean f0();

  int g();

  boolean canReuse(jcifs.CIFSContext context, boolean forceSigning);

  int j();

  /**
   * setupResponse accepts the same jcifs.util.transport.Response type that this interface extends.
   */
  void setupResponse(jcifs.util.transport.Response response);

  boolean m();

  int o0();
}
