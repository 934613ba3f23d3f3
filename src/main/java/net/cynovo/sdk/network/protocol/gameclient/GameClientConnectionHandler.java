/*
 * Turns GameClientService calls into game client protocol messages sent over one Connection, and
 * adapts each reply publisher into a typed Flux or Mono. Requests that expect a single result keep
 * the first element with Mono.from and cast it. Commands that return nothing use Mono.when, which
 * reports only completion or error. The guild event feed is the exception: one shared
 * subscription, built in the constructor, serves every caller. Incoming payloads are routed
 * through a dispatcher that all instances share.
 */
package net.cynovo.sdk.network.protocol.gameclient;

import net.cynovo.common.GameServerStatus;
import net.cynovo.common.Guild;
import net.cynovo.common.GuildEvent;
import net.cynovo.common.GuildMember;
import net.cynovo.common.GuildRank;
import net.cynovo.common.User;
import net.cynovo.common.network.Connection;
import net.cynovo.common.network.PayloadHandlerDispatcher;
import net.cynovo.common.network.protocol.v1.gameclient.AcceptGuildInviteMessage;
import net.cynovo.common.network.protocol.v1.gameclient.CreateGuildMessage;
import net.cynovo.common.network.protocol.v1.gameclient.DeclineGuildInviteMessage;
import net.cynovo.common.network.protocol.v1.gameclient.DeleteGuildMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GameClientProtocol;
import net.cynovo.common.network.protocol.v1.gameclient.GetGameServersMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GetGuildEventFeedMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GetGuildMemberFeedMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GetGuildMembersMessage;
import net.cynovo.common.network.protocol.v1.gameclient.IncrementStatValueMessage;
import net.cynovo.common.network.protocol.v1.gameclient.KickGuildMemberMessage;
import net.cynovo.common.network.protocol.v1.gameclient.LeaveGuildMessage;
import net.cynovo.common.network.protocol.v1.gameclient.RenameGuildMessage;
import net.cynovo.common.network.protocol.v1.gameclient.SendGuildInviteMessage;
import net.cynovo.common.network.protocol.v1.gameclient.SetGuildMemberRankMessage;
import net.cynovo.common.network.protocol.v1.gameclient.SetStatValueMessage;
import net.cynovo.common.network.protocol.v1.gameclient.TransferGuildOwnershipMessage;
import net.cynovo.common.util.Protocol;
import net.cynovo.sdk.network.protocol.common.CommonConnectionHandler;
import net.cynovo.sdk.service.GameClientService;

import org.bson.types.ObjectId;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class GameClientConnectionHandler extends CommonConnectionHandler implements GameClientService {

  /**
   * Static, so every handler shares one dispatcher; handlePayload passes the handler itself so the
   * dispatcher acts on the right instance.
   */
  private static final PayloadHandlerDispatcher<GameClientConnectionHandler> payloadHandlerDispatcher = new PayloadHandlerDispatcher<>();

  /**
   * The signed-in user, fixed at construction; the GameClientService defaults use its id for the
   * self-targeted profile feeds, member feed and stat lookup.
   */
  private final User user;
  private final Flux<GuildEvent> guildEvents;

  public GameClientConnectionHandler(Connection connection, User user) {
    super(connection);
    this.user = user;
    // publish().refCount(1, CACHE_LIFETIME) shares one upstream subscription to the event feed
    // among all subscribers. The first subscriber connects it. After the last one cancels, the
    // upstream stays open for CACHE_LIFETIME, so a resubscription within that window reuses it
    // instead of reconnecting. An element of another type fails the flux with ClassCastException.
    this.guildEvents = Flux.from(connection.send(new GetGuildEventFeedMessage()))
        .cast(GuildEvent.class)
        .publish()
        .refCount(1, CACHE_LIFETIME);
  }

  public Connection getConnection() {
    return connection;
  }

  @Override
  public User user() {
    return this.user;
  }

  @Override
  public Protocol getProtocol() {
    return GameClientProtocol.INSTANCE;
  }

  /**
   * The connection argument is not used; dispatch always targets this handler.
   */
  public <T> Publisher<?> handlePayload(Connection connection, T payload) {
    return payloadHandlerDispatcher.handlePayload(this, payload);
  }

  // ----------------------------------- Game Client Service --------------------------------------

  @Override
  public Flux<GuildEvent> getGuildEventFeed() {
    // Returns the same shared flux on every call, unlike the other feeds, which send a fresh
    // request each time.
    return this.guildEvents;
  }

  @Override
  public Flux<GuildMember> getGuildMembers(ObjectId guildId) {
    return Flux.from(connection.send(new GetGuildMembersMessage(guildId)))
        .cast(GuildMember.class);
  }

  @Override
  public Flux<GuildMember> getGuildMemberFeed(ObjectId userId) {
    return Flux.from(connection.send(new GetGuildMemberFeedMessage(userId)))
        .cast(GuildMember.class);
  }

  @Override
  public Mono<Guild> createGuild(String name, String tag) {
    // Mono.from keeps only the first element the reply publisher emits and cancels the rest; a
    // reply of another type fails the Mono with ClassCastException.
    return Mono.from(connection.send(new CreateGuildMessage(name, tag)))
        .cast(Guild.class);
  }

  @Override
  public Mono<Void> deleteGuild() {
    // Mono.when discards any emitted values and mirrors only completion or error, the pattern
    // every Void command below follows.
    return Mono.when(connection.send(new DeleteGuildMessage()));
  }

  @Override
  public Mono<Void> sendGuildInvite(ObjectId userId) {
    return Mono.when(connection.send(new SendGuildInviteMessage(userId)));
  }

  @Override
  public Mono<Void> acceptGuildInvite(ObjectId guildId) {
    return Mono.when(connection.send(new AcceptGuildInviteMessage(guildId)));
  }

  @Override
  public Mono<Void> declineGuildInvite(ObjectId guildId) {
    return Mono.when(connection.send(new DeclineGuildInviteMessage(guildId)));
  }

  @Override
  public Mono<Void> kickGuildMember(ObjectId userId) {
    return Mono.when(connection.send(new KickGuildMemberMessage(userId)));
  }

  @Override
  public Mono<Void> renameGuild(String name) {
    return Mono.when(connection.send(new RenameGuildMessage(name)));
  }

  @Override
  public Mono<Void> transferGuildOwnership(ObjectId userId) {
    return Mono.when(connection.send(new TransferGuildOwnershipMessage(userId)));
  }

  @Override
  public Mono<Void> setGuildMemberRank(ObjectId userId, GuildRank rank) {
    return Mono.when(connection.send(new SetGuildMemberRankMessage(userId, rank)));
  }

  @Override
  public Mono<Void> leaveGuild() {
    return Mono.when(connection.send(new LeaveGuildMessage()));
  }

  @Override
  public Mono<Integer> incrementStatValue(ObjectId statId) {
    // The reply's first element is cast to Integer; an empty reply gives an empty Mono.
    return Mono.from(connection.send(new IncrementStatValueMessage(statId)))
        .cast(Integer.class);
  }

  @Override
  public Mono<Void> setStatValue(ObjectId statId, int value) {
    return Mono.when(connection.send(new SetStatValueMessage(statId, value)));
  }

  @Override
  public Flux<GameServerStatus> getGameServers() {
    return Flux.from(connection.send(new GetGameServersMessage()))
        .cast(GameServerStatus.class);
  }
}
