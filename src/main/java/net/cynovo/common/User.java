/*
 * A gateway user: its own id plus the Minecraft UUID and name.
 */
package net.cynovo.common;

import java.io.Serializable;
import java.util.UUID;

import org.bson.types.ObjectId;

public record User(ObjectId id, UUID minecraftId, String minecraftName) implements Serializable {
}
