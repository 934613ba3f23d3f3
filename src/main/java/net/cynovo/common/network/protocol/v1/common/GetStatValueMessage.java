/*
 * Asks for one user's value of one stat; unset stats read 0.
 */
package net.cynovo.common.network.protocol.v1.common;

import java.io.Serializable;

import org.bson.types.ObjectId;

public record GetStatValueMessage(ObjectId statId, ObjectId userId) implements Serializable {
}
