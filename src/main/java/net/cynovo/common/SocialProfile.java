/*
 * A user's social profile, identified only by that user's id.
 */
package net.cynovo.common;

import java.io.Serializable;

import org.bson.types.ObjectId;

public record SocialProfile(ObjectId userId) implements Serializable {
}
