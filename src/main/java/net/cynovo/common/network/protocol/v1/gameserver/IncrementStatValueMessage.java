/*
 * Adds one to the named user's stat; servers name the user explicitly.
 */
package net.cynovo.common.network.protocol.v1.gameserver;

import java.io.Serializable;

import org.bson.types.ObjectId;

public record IncrementStatValueMessage(ObjectId statId, ObjectId userId) implements Serializable {
}
