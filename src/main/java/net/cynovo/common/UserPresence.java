/*
 * Whether one user is online; tests see it flip on disconnect.
 */
package net.cynovo.common;

import java.io.Serializable;

import org.bson.types.ObjectId;

public record UserPresence(ObjectId userId, boolean online) implements Serializable {
}
