/*
 * A read-only contract whose only exposed property is signing enforcement.
 */
package o5;

/**
 * Single boolean query isSigningEnforced. SmbNegotiationResponse.isValid takes a
 * SmbNegotiationRequest argument.
 */
public interface SmbNegotiationRequest {
  boolean isSigningEnforced();
}
