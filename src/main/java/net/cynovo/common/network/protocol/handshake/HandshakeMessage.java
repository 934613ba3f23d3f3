/*
 * Names a gateway protocol version for the handshake stage.
 */
package net.cynovo.common.network.protocol.handshake;

import java.io.Serializable;

import net.cynovo.common.GatewayVersion;

public record HandshakeMessage(GatewayVersion version) implements Serializable {
}
