/*
 * Singleton that is its own Protocol; any payload gets the default unsupported-payload error.
 */
package net.cynovo.common.network.protocol.v1.login;

import net.cynovo.common.network.ConnectionHandler;
import net.cynovo.common.util.Protocol;

public enum LoginProtocol implements Protocol, ConnectionHandler {
  INSTANCE;

  @Override
  public Protocol getProtocol() {
    return this;
  }
}
