/*
 * Declines the sender's invite to this guild; accepting afterwards fails.
 */
package net.cynovo.common.network.protocol.v1.gameclient;

import java.io.Serializable;

import org.bson.types.ObjectId;

public record DeclineGuildInviteMessage(ObjectId guildId) implements Serializable {
}
