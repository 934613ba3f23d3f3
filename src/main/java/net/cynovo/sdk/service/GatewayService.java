/*
 * Declares the lookups shared by the game client and game server services: users by id, Minecraft
 * name or UUID, and per-id feeds of presence, profiles, roles and stats.
 */
package net.cynovo.sdk.service;

import java.util.UUID;

import net.cynovo.common.GameProfile;
import net.cynovo.common.Role;
import net.cynovo.common.SocialProfile;
import net.cynovo.common.User;
import net.cynovo.common.UserPresence;

import org.bson.types.ObjectId;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface GatewayService {

  Mono<User> getUser(ObjectId id);

  Mono<ObjectId> getUserId(String minecraftName);

  default Mono<User> getUser(String minecraftName) {
    // Resolves the id first, then fetches the user; if no id is found, the Mono completes empty
    // and getUser(ObjectId) is never called.
    return getUserId(minecraftName).flatMap(this::getUser);
  }

  Mono<ObjectId> getUserId(UUID minecraftId);

  default Mono<User> getUser(UUID minecraftId) {
    return getUserId(minecraftId).flatMap(this::getUser);
  }

  Flux<UserPresence> getUserPresenceFeed(ObjectId userId);

  Flux<SocialProfile> getSocialProfileFeed(ObjectId userId);

  Flux<GameProfile> getGameProfileFeed(ObjectId userId);

  Flux<Role> getRoleFeed(ObjectId roleId);

  Mono<Integer> getStatValue(ObjectId statId, ObjectId userId);

  Mono<Void> onClose();
}
