package net.cynovo.common;

import java.io.Serializable;

import org.bson.types.ObjectId;

/**
 * Published once for each guild request. userId is the user that the request names, else its
 * sender.
 */
public record GuildEvent(ObjectId guildId, ObjectId userId, Type type) implements Serializable {

  public enum Type {
    CREATE, DELETE, INVITE, ACCEPT, DECLINE, KICK, RENAME, TRANSFER, RANK, LEAVE
  }
}
