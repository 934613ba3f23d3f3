/*
 * Sets the named user's value of one stat.
 */
package net.cynovo.common.network.protocol.v1.gameserver;

import java.io.Serializable;

import org.bson.types.ObjectId;

public record SetStatValueMessage(ObjectId statId, ObjectId userId, int value) implements Serializable {
}
