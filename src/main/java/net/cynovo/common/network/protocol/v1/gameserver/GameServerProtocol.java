/*
 * Protocol marker for game server messages in this package.
 */
package net.cynovo.common.network.protocol.v1.gameserver;

import net.cynovo.common.util.Protocol;

public enum GameServerProtocol implements Protocol {
  INSTANCE
}
