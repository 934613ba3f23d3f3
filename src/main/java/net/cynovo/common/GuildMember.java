/*
 * Links one user to one guild with that member's rank.
 */
package net.cynovo.common;

import java.io.Serializable;

import org.bson.types.ObjectId;

public record GuildMember(ObjectId guildId, ObjectId userId, GuildRank rank) implements Serializable {
}
