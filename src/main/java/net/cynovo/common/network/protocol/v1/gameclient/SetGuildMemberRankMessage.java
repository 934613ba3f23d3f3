/*
 * Sets this user's rank within the sender's guild, for example to OFFICER.
 */
package net.cynovo.common.network.protocol.v1.gameclient;

import java.io.Serializable;

import net.cynovo.common.GuildRank;

import org.bson.types.ObjectId;

public record SetGuildMemberRankMessage(ObjectId userId, GuildRank rank) implements Serializable {
}
