/*
 * Unchecked error that ConnectionManager maps refused, broken and closed connections to before
 * retrying.
 */
package net.cynovo.sdk.exception;

public class GatewayUnavailableException extends RuntimeException {
  private static final long serialVersionUID = -3193884289901193248L;

  public GatewayUnavailableException() {
    super();
  }

  public GatewayUnavailableException(Throwable cause) {
    super(cause);
  }
}
