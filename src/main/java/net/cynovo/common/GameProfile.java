/*
 * Carries only the owning user's id; serializable for Connection payloads.
 */
package net.cynovo.common;

import java.io.Serializable;

import org.bson.types.ObjectId;

public record GameProfile(ObjectId userId) implements Serializable {
}
