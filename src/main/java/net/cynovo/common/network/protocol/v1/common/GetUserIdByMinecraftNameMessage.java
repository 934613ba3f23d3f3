/*
 * Looks up a gateway user id from a Minecraft name.
 */
package net.cynovo.common.network.protocol.v1.common;

import java.io.Serializable;

public record GetUserIdByMinecraftNameMessage(String minecraftName) implements Serializable {
}
