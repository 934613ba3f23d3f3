/*
 * Declares what a game server may do through the gateway on behalf of any user: write stats, look
 * up, issue and pardon punishments, and report its own address and game.
 */
package net.cynovo.sdk.service;

import java.time.Instant;

import net.cynovo.common.Punishment;
import net.cynovo.common.PunishmentType;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface GameServerService extends GatewayService {

  Mono<Integer> incrementStatValue(ObjectId statId, ObjectId userId);

  Mono<Void> setStatValue(ObjectId statId, ObjectId userId, int value);

  Flux<Punishment> getActivePunishments(ObjectId userId);

  Flux<Punishment> getPunishmentFeed(ObjectId userId);

  /**
   * Only userId, punisherId and type are required; the other three may be null.
   */
  Mono<Punishment> punish(ObjectId userId, ObjectId punisherId, @Nullable ObjectId serverId, @Nullable String reason, @Nullable Instant expiresAt,
      PunishmentType type);

  Mono<Punishment> pardon(ObjectId userId, ObjectId punishmentId);

  Mono<Void> updateStatus(String serverHost, int serverPort, @Nullable String gameId);
}
