/*
 * Protocol marker for game client messages in this package.
 */
package net.cynovo.common.network.protocol.v1.gameclient;

import net.cynovo.common.util.Protocol;

public enum GameClientProtocol implements Protocol {
  INSTANCE
}
