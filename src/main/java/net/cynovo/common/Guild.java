/*
 * A guild's id, name and short tag, such as "Rockets" and "RKT".
 */
package net.cynovo.common;

import java.io.Serializable;

import org.bson.types.ObjectId;

public record Guild(ObjectId id, String name, String tag) implements Serializable {
}
