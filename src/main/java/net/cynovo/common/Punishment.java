/*
 * A stored punishment; serverId, reason and expiresAt may be null, and pardoned marks one that was
 * lifted.
 */
package net.cynovo.common;

import java.io.Serializable;
import java.time.Instant;

import org.bson.types.ObjectId;

public record Punishment(ObjectId id, ObjectId userId, ObjectId punisherId, ObjectId serverId, String reason,
    Instant expiresAt, PunishmentType type, boolean pardoned) implements Serializable {
}
