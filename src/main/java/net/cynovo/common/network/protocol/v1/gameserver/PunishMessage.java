/*
 * Records a punishment; serverId, reason and expiresAt may be null, as a warning in the tests
 * shows.
 */
package net.cynovo.common.network.protocol.v1.gameserver;

import java.io.Serializable;
import java.time.Instant;

import net.cynovo.common.PunishmentType;

import org.bson.types.ObjectId;

public record PunishMessage(ObjectId userId, ObjectId punisherId, ObjectId serverId, String reason,
    Instant expiresAt, PunishmentType type) implements Serializable {
}
