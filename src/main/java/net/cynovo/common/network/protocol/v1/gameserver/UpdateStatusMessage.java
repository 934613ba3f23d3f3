/*
 * Publishes this server's address and game id, which may be null.
 */
package net.cynovo.common.network.protocol.v1.gameserver;

import java.io.Serializable;

public record UpdateStatusMessage(String host, int port, String gameId) implements Serializable {
}
