/*
 * A role known only by its id; requested through GetRoleFeedMessage.
 */
package net.cynovo.common;

import java.io.Serializable;

import org.bson.types.ObjectId;

public record Role(ObjectId id) implements Serializable {
}
