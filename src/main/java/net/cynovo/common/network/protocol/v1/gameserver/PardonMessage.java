/*
 * Marks one of a user's punishments as pardoned.
 */
package net.cynovo.common.network.protocol.v1.gameserver;

import java.io.Serializable;

import org.bson.types.ObjectId;

public record PardonMessage(ObjectId userId, ObjectId punishmentId) implements Serializable {
}
