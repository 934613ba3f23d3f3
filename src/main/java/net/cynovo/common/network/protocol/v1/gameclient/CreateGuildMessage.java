/*
 * Creates a guild with this name and tag for the sender.
 */
package net.cynovo.common.network.protocol.v1.gameclient;

import java.io.Serializable;

public record CreateGuildMessage(String name, String tag) implements Serializable {
}
