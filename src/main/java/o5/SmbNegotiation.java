/*
 * Bundles one negotiation exchange, holding the request and response objects next to their raw
 * byte forms. All four fields are fixed at construction and returned as they are. Nothing is
 * checked for null, so any of them may be null.
 */
package o5;

/**
 * The arrays are stored as given, not copied, so holders share them.
 */
public final class SmbNegotiation {
  private final SmbNegotiationRequest request;

  private final SmbNegotiationResponse response;

  private final byte[] requestRaw;

  private final byte[] responseRaw;

  public SmbNegotiation(SmbNegotiationRequest request, SmbNegotiationResponse response,
      byte[] requestRaw, byte[] responseRaw) {
    this.request = request;
    this.response = response;
    this.requestRaw = requestRaw;
    this.responseRaw = responseRaw;
  }

  public SmbNegotiationRequest getRequest() {
    return request;
  }

  public byte[] getRequestRaw() {
    return requestRaw;
  }

  public SmbNegotiationResponse getResponse() {
    return response;
  }

  public byte[] getResponseRaw() {
    return responseRaw;
  }
}
