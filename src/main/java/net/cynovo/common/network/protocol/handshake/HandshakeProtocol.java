/*
 * Singleton that is its own Protocol; it answers every payload with the default
 * unsupported-payload error.
 */
package net.cynovo.common.network.protocol.handshake;

import net.cynovo.common.network.ConnectionHandler;
import net.cynovo.common.util.Protocol;

public enum HandshakeProtocol implements Protocol, ConnectionHandler {
  INSTANCE;

  @Override
  public Protocol getProtocol() {
    return this;
  }
}
