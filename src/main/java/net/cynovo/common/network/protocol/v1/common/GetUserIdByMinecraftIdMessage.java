/*
 * Looks up a gateway user id from a Minecraft UUID.
 */
package net.cynovo.common.network.protocol.v1.common;

import java.io.Serializable;
import java.util.UUID;

public record GetUserIdByMinecraftIdMessage(UUID minecraftId) implements Serializable {
}
