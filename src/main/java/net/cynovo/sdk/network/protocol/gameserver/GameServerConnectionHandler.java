/*
 * Implements GameServerService by wrapping each call in a game server protocol message sent over
 * the inherited connection; unlike the client handler, every call names its target user
 * explicitly. Single-result calls take the reply's first element with Mono.from and cast it. List
 * and feed calls cast every element of a Flux, and commands with no result use Mono.when to report
 * only completion or error.
 */
package net.cynovo.sdk.network.protocol.gameserver;

import java.time.Instant;

import net.cynovo.common.Punishment;
import net.cynovo.common.PunishmentType;
import net.cynovo.common.network.Connection;
import net.cynovo.common.network.protocol.v1.gameserver.GameServerProtocol;
import net.cynovo.common.network.protocol.v1.gameserver.GetActivePunishmentsMessage;
import net.cynovo.common.network.protocol.v1.gameserver.GetPunishmentsFeedMessage;
import net.cynovo.common.network.protocol.v1.gameserver.IncrementStatValueMessage;
import net.cynovo.common.network.protocol.v1.gameserver.PardonMessage;
import net.cynovo.common.network.protocol.v1.gameserver.PunishMessage;
import net.cynovo.common.network.protocol.v1.gameserver.SetStatValueMessage;
import net.cynovo.common.network.protocol.v1.gameserver.UpdateStatusMessage;
import net.cynovo.common.util.Protocol;
import net.cynovo.sdk.network.protocol.common.CommonConnectionHandler;
import net.cynovo.sdk.service.GameServerService;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class GameServerConnectionHandler extends CommonConnectionHandler implements GameServerService {

  public GameServerConnectionHandler(Connection connection) {
    super(connection);
  }

  @Override
  public Protocol getProtocol() {
    return GameServerProtocol.INSTANCE;
  }

  @Override
  public Mono<Integer> incrementStatValue(ObjectId statId, ObjectId userId) {
    // Same message class name as the client protocol, but this one is imported from the gameserver
    // package and carries the target userId.
    return Mono.from(connection.send(new IncrementStatValueMessage(statId, userId)))
        .cast(Integer.class);
  }

  @Override
  public Mono<Void> setStatValue(ObjectId statId, ObjectId userId, int value) {
    return Mono.when(connection.send(new SetStatValueMessage(statId, userId, value)));
  }

  @Override
  public Flux<Punishment> getActivePunishments(ObjectId userId) {
    return Flux.from(connection.send(new GetActivePunishmentsMessage(userId)))
        .cast(Punishment.class);
  }

  @Override
  public Flux<Punishment> getPunishmentFeed(ObjectId userId) {
    // Each call sends a new feed request; no shared subscription is kept, as it is for the
    // client's guild events.
    return Flux.from(connection.send(new GetPunishmentsFeedMessage(userId)))
        .cast(Punishment.class);
  }

  /**
   * The interface marks serverId, reason and expiresAt as nullable; they are passed into
   * PunishMessage unchanged, and the resulting Punishment is the first element of the reply.
   */
  @Override
  public Mono<Punishment> punish(ObjectId userId, ObjectId punisherId, ObjectId serverId, String reason, Instant expiresAt, PunishmentType type) {
    return Mono.from(connection.send(new PunishMessage(userId, punisherId, serverId, reason, expiresAt, type)))
        .cast(Punishment.class);
  }

  @Override
  public Mono<Void> updateStatus(String host, int port, @Nullable String gameId) {
    // gameId may be null and is forwarded as is.
    return Mono.when(connection.send(new UpdateStatusMessage(host, port, gameId)));
  }

  @Override
  public Mono<Punishment> pardon(ObjectId userId, ObjectId punishmentId) {
    return Mono.from(connection.send(new PardonMessage(userId, punishmentId)))
        .cast(Punishment.class);
  }
}
