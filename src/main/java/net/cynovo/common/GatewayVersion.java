/*
 * Gateway protocol versions a HandshakeMessage can name; only V1 exists.
 */
package net.cynovo.common;

public enum GatewayVersion {
  V1
}
