package net.cynovo.sdk.service;

import net.cynovo.common.GameProfile;
import net.cynovo.common.GameServerStatus;
import net.cynovo.common.Guild;
import net.cynovo.common.GuildEvent;
import net.cynovo.common.GuildMember;
import net.cynovo.common.GuildRank;
import net.cynovo.common.SocialProfile;
import net.cynovo.common.User;

import org.bson.types.ObjectId;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Requests made on behalf of the signed in user returned by user(). The no-argument defaults below
 * fill in that user's id.
 */
public interface GameClientService extends GatewayService {

  User user();

  // -------------------------------- Social / Profile

  default Flux<SocialProfile> getSocialProfileFeed() {
    // user() is read on every call rather than captured once, so it must return a non-null user
    // whenever a default overload is used.
    return getSocialProfileFeed(user().id());
  }

  default Flux<GameProfile> getGameProfileFeed() {
    return getGameProfileFeed(user().id());
  }

  default Mono<Integer> getStatValue(ObjectId statId) {
    return getStatValue(statId, user().id());
  }

  // --------------------------------- Guild

  Flux<GuildEvent> getGuildEventFeed();

  Flux<GuildMember> getGuildMembers(ObjectId guildId);

  /**
   * Same as getGuildMemberFeed(ObjectId), called with the signed in user's id.
   */
  default Flux<GuildMember> getGuildMemberFeed() {
    return getGuildMemberFeed(user().id());
  }

  Flux<GuildMember> getGuildMemberFeed(ObjectId userId);

  Mono<Guild> createGuild(String name, String tag);

  Mono<Void> deleteGuild();

  Mono<Void> sendGuildInvite(ObjectId userId);

  Mono<Void> acceptGuildInvite(ObjectId guildId);

  Mono<Void> declineGuildInvite(ObjectId guildId);

  /**
   * Kick the specified user from the guild that the signed in user currently belongs to.
   *
   * @param userId The user we are kicking.
   * @return a mono when this request has been processed.
   */
  Mono<Void> kickGuildMember(ObjectId userId);

  Mono<Void> renameGuild(String name);

  /**
   * Transfer the guild that is associated with the signed in user to the target user.
   *
   * @param user The user that will be given ownership of the guild.
   * @return a mono when this request has been processed.
   */
  Mono<Void> transferGuildOwnership(ObjectId user);

  Mono<Void> setGuildMemberRank(ObjectId userId, GuildRank rank);

  Mono<Void> leaveGuild();

  //--------------------------------- Stats

  Mono<Integer> incrementStatValue(ObjectId statId);

  Mono<Void> setStatValue(ObjectId statId, int value);

  // ----------------------------- Server

  Flux<GameServerStatus> getGameServers();
}
