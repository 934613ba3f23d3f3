/*
 * Asks for the social profile feed of the user with this id.
 */
package net.cynovo.common.network.protocol.v1.common;

import java.io.Serializable;

import org.bson.types.ObjectId;

public record GetSocialProfileFeedMessage(ObjectId userId) implements Serializable {
}
