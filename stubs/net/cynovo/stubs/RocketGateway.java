// Stand-in for the Rocket gateway server, which is not part of this project.

package net.cynovo.stubs;

import io.rsocket.core.RSocketServer;
import io.rsocket.transport.netty.server.CloseableChannel;
import io.rsocket.transport.netty.server.TcpServerTransport;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.cynovo.common.GameProfile;
import net.cynovo.common.GameServerStatus;
import net.cynovo.common.Guild;
import net.cynovo.common.GuildEvent;
import net.cynovo.common.GuildMember;
import net.cynovo.common.GuildRank;
import net.cynovo.common.Punishment;
import net.cynovo.common.Role;
import net.cynovo.common.SocialProfile;
import net.cynovo.common.User;
import net.cynovo.common.UserPresence;
import net.cynovo.common.network.Connection;
import net.cynovo.common.network.ConnectionHandler;
import net.cynovo.common.network.PayloadHandlerDispatcher;
import net.cynovo.common.network.protocol.handshake.HandshakeMessage;
import net.cynovo.common.network.protocol.v1.common.GetRoleFeedMessage;
import net.cynovo.common.network.protocol.v1.common.GetSocialProfileFeedMessage;
import net.cynovo.common.network.protocol.v1.common.GetStatValueMessage;
import net.cynovo.common.network.protocol.v1.common.GetUserIdByMinecraftIdMessage;
import net.cynovo.common.network.protocol.v1.common.GetUserIdByMinecraftNameMessage;
import net.cynovo.common.network.protocol.v1.gameclient.AcceptGuildInviteMessage;
import net.cynovo.common.network.protocol.v1.gameclient.CreateGuildMessage;
import net.cynovo.common.network.protocol.v1.gameclient.DeclineGuildInviteMessage;
import net.cynovo.common.network.protocol.v1.gameclient.DeleteGuildMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GetGameServersMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GameClientProtocol;
import net.cynovo.common.network.protocol.v1.gameclient.GetGuildEventFeedMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GetGuildMemberFeedMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GetGuildMembersMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GetUserMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GetUserPresenceFeedMessage;
import net.cynovo.common.network.protocol.v1.gameclient.IncrementStatValueMessage;
import net.cynovo.common.network.protocol.v1.gameclient.KickGuildMemberMessage;
import net.cynovo.common.network.protocol.v1.gameclient.LeaveGuildMessage;
import net.cynovo.common.network.protocol.v1.gameclient.RenameGuildMessage;
import net.cynovo.common.network.protocol.v1.gameclient.SendGuildInviteMessage;
import net.cynovo.common.network.protocol.v1.gameclient.SetGuildMemberRankMessage;
import net.cynovo.common.network.protocol.v1.gameclient.SetStatValueMessage;
import net.cynovo.common.network.protocol.v1.gameclient.TransferGuildOwnershipMessage;
import net.cynovo.common.network.protocol.v1.gameserver.GameServerProtocol;
import net.cynovo.common.network.protocol.v1.gameserver.GetActivePunishmentsMessage;
import net.cynovo.common.network.protocol.v1.gameserver.GetGameProfileFeed;
import net.cynovo.common.network.protocol.v1.gameserver.GetPunishmentsFeedMessage;
import net.cynovo.common.network.protocol.v1.gameserver.PardonMessage;
import net.cynovo.common.network.protocol.v1.gameserver.PunishMessage;
import net.cynovo.common.network.protocol.v1.gameserver.UpdateStatusMessage;
import net.cynovo.common.network.protocol.v1.login.LoginMessage;
import net.cynovo.common.util.Protocol;

import org.bson.types.ObjectId;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

/**
 * An in-memory RSocket server on localhost that answers the SDK's messages. Start it with the port
 * as its argument.
 */
public class RocketGateway {

  private static final PayloadHandlerDispatcher<Session> dispatcher = new PayloadHandlerDispatcher<>();
  private static final Sinks.EmitFailureHandler RETRY = Sinks.EmitFailureHandler.busyLooping(Duration.ofSeconds(1));

  private final Map<UUID, User> users = new ConcurrentHashMap<>();
  private final Set<ObjectId> online = ConcurrentHashMap.newKeySet();
  private final Sinks.Many<UserPresence> presenceChanges = Sinks.many().multicast().directBestEffort();
  /**
   * Keyed by statId and userId.
   */
  private final Map<List<ObjectId>, Integer> stats = new ConcurrentHashMap<>();
  private final Map<ObjectId, Guild> guilds = new ConcurrentHashMap<>();
  /**
   * Keyed by userId: a user is in one guild at most.
   */
  private final Map<ObjectId, GuildMember> members = new ConcurrentHashMap<>();
  /**
   * Each invite is a guildId and a userId.
   */
  private final Set<List<ObjectId>> invites = ConcurrentHashMap.newKeySet();
  private final Sinks.Many<GuildMember> memberChanges = Sinks.many().multicast().directBestEffort();
  private final Sinks.Many<GuildEvent> guildEvents = Sinks.many().multicast().directBestEffort();
  /**
   * Keyed by host:port.
   */
  private final Map<String, GameServerStatus> gameServers = new ConcurrentHashMap<>();
  private final Map<ObjectId, Punishment> punishments = new ConcurrentHashMap<>();
  private final Sinks.Many<Punishment> punishmentChanges = Sinks.many().multicast().directBestEffort();

  public static void main(String[] args) {
    new RocketGateway().start(Integer.parseInt(args[0])).block().onClose().block();
  }

  public Mono<CloseableChannel> start(int port) {
    return RSocketServer.create((setup, socket) -> {
      Connection connection = new Connection(socket);
      connection.loadConnectionHandler(() -> new Session(connection));
      return Mono.just(connection);
    }).bind(TcpServerTransport.create("localhost", port));
  }

  /**
   * The current values, then each change that passes the filter.
   */
  private static <T> Flux<T> feed(Stream<T> now, Sinks.Many<T> changes, Predicate<T> filter) {
    return Flux.fromStream(now).concatWith(changes.asFlux().filter(filter));
  }

  private Mono<User> findUser(Predicate<User> filter) {
    return Mono.justOrEmpty(users.values().stream().filter(filter).findFirst());
  }

  private void setOnline(ObjectId userId, boolean isOnline) {
    if (isOnline ? online.add(userId) : online.remove(userId)) {
      presenceChanges.emitNext(new UserPresence(userId, isOnline), RETRY);
    }
  }

  private Punishment putPunishment(Punishment punishment) {
    punishments.put(punishment.id(), punishment);
    punishmentChanges.emitNext(punishment, RETRY);
    return punishment;
  }

  private Stream<Punishment> punishmentsOf(ObjectId userId) {
    return punishments.values().stream().filter(punishment -> punishment.userId().equals(userId));
  }

  private boolean inGuild(ObjectId userId, ObjectId guildId) {
    GuildMember member = members.get(userId);
    return member != null && member.guildId().equals(guildId);
  }

  private void putMember(ObjectId guildId, ObjectId userId, GuildRank rank) {
    GuildMember member = new GuildMember(guildId, userId, rank);
    members.put(userId, member);
    memberChanges.emitNext(member, RETRY);
  }

  /**
   * One connection's handler. The sender is the user that logged in on it; a game server has none.
   */
  public class Session implements ConnectionHandler {

    private final Connection connection;
    private volatile User sender;

    private Session(Connection connection) {
      this.connection = connection;
    }

    @Override
    public Protocol getProtocol() {
      return sender == null ? GameServerProtocol.INSTANCE : GameClientProtocol.INSTANCE;
    }

    @Override
    public <T> Publisher<?> handlePayload(Connection connection, T payload) {
      return dispatcher.handlePayload(this, payload);
    }

    public Mono<Void> handle(HandshakeMessage message) {
      return Mono.empty();
    }

    public Mono<User> handle(LoginMessage message) {
      sender = users.computeIfAbsent(message.minecraftId(), id -> new User(new ObjectId(), id, message.minecraftName()));
      ObjectId userId = sender.id();
      setOnline(userId, true);
      connection.onClose().subscribe(null, error -> setOnline(userId, false), () -> setOnline(userId, false));
      return Mono.just(sender);
    }

    public Mono<User> handle(GetUserMessage message) {
      return findUser(user -> user.id().equals(message.userId()));
    }

    public Mono<ObjectId> handle(GetUserIdByMinecraftNameMessage message) {
      return findUser(user -> user.minecraftName().equals(message.minecraftName())).map(User::id);
    }

    public Mono<ObjectId> handle(GetUserIdByMinecraftIdMessage message) {
      return Mono.justOrEmpty(users.get(message.minecraftId())).map(User::id);
    }

    public Flux<UserPresence> handle(GetUserPresenceFeedMessage message) {
      ObjectId userId = message.userId();
      return feed(Stream.of(new UserPresence(userId, online.contains(userId))), presenceChanges, presence -> presence.userId().equals(userId));
    }

    public Flux<SocialProfile> handle(GetSocialProfileFeedMessage message) {
      return Flux.just(new SocialProfile(message.userId())).concatWith(Flux.never());
    }

    public Flux<GameProfile> handle(GetGameProfileFeed message) {
      return Flux.just(new GameProfile(message.userId())).concatWith(Flux.never());
    }

    public Flux<Role> handle(GetRoleFeedMessage message) {
      return Flux.just(new Role(message.roleId())).concatWith(Flux.never());
    }

    public Mono<Integer> handle(GetStatValueMessage message) {
      return Mono.just(stats.getOrDefault(List.of(message.statId(), message.userId()), 0));
    }

    public Mono<Integer> handle(IncrementStatValueMessage message) {
      return Mono.just(stats.merge(List.of(message.statId(), sender.id()), 1, Integer::sum));
    }

    public Mono<Void> handle(SetStatValueMessage message) {
      stats.put(List.of(message.statId(), sender.id()), message.value());
      return Mono.empty();
    }

    public Mono<Guild> handle(CreateGuildMessage message) {
      Guild guild = new Guild(new ObjectId(), message.name(), message.tag());
      guilds.put(guild.id(), guild);
      putMember(guild.id(), sender.id(), GuildRank.OWNER);
      return publish(guild.id(), sender.id(), GuildEvent.Type.CREATE).thenReturn(guild);
    }

    public Mono<Void> handle(DeleteGuildMessage message) {
      ObjectId guildId = guildId();
      Mono<Void> published = publish(guildId, sender.id(), GuildEvent.Type.DELETE);
      guilds.remove(guildId);
      members.values().removeIf(member -> member.guildId().equals(guildId));
      return published;
    }

    public Mono<Void> handle(RenameGuildMessage message) {
      ObjectId guildId = guildId();
      guilds.computeIfPresent(guildId, (id, guild) -> new Guild(id, message.name(), guild.tag()));
      return publish(guildId, sender.id(), GuildEvent.Type.RENAME);
    }

    public Mono<Void> handle(SendGuildInviteMessage message) {
      ObjectId guildId = guildId();
      invites.add(List.of(guildId, message.userId()));
      return publish(guildId, message.userId(), GuildEvent.Type.INVITE);
    }

    public Mono<Void> handle(AcceptGuildInviteMessage message) {
      if (!invites.remove(List.of(message.guildId(), sender.id()))) {
        throw new IllegalStateException("The sender has no invite to guild " + message.guildId());
      }
      putMember(message.guildId(), sender.id(), GuildRank.MEMBER);
      return publish(message.guildId(), sender.id(), GuildEvent.Type.ACCEPT);
    }

    public Mono<Void> handle(DeclineGuildInviteMessage message) {
      invites.remove(List.of(message.guildId(), sender.id()));
      return publish(message.guildId(), sender.id(), GuildEvent.Type.DECLINE);
    }

    public Mono<Void> handle(KickGuildMemberMessage message) {
      ObjectId guildId = guildId();
      Mono<Void> published = publish(guildId, message.userId(), GuildEvent.Type.KICK);
      members.computeIfPresent(message.userId(), (id, member) -> member.guildId().equals(guildId) ? null : member);
      return published;
    }

    public Mono<Void> handle(SetGuildMemberRankMessage message) {
      ObjectId guildId = guildId();
      if (inGuild(message.userId(), guildId)) {
        putMember(guildId, message.userId(), message.rank());
      }
      return publish(guildId, message.userId(), GuildEvent.Type.RANK);
    }

    public Mono<Void> handle(TransferGuildOwnershipMessage message) {
      ObjectId guildId = guildId();
      if (inGuild(message.userId(), guildId)) {
        putMember(guildId, message.userId(), GuildRank.OWNER);
        putMember(guildId, sender.id(), GuildRank.MEMBER);
      }
      return publish(guildId, message.userId(), GuildEvent.Type.TRANSFER);
    }

    public Mono<Void> handle(LeaveGuildMessage message) {
      ObjectId guildId = guildId();
      Mono<Void> published = publish(guildId, sender.id(), GuildEvent.Type.LEAVE);
      members.remove(sender.id());
      return published;
    }

    public Flux<GuildMember> handle(GetGuildMembersMessage message) {
      return Flux.fromStream(members.values().stream().filter(member -> member.guildId().equals(message.guildId())));
    }

    public Flux<GuildMember> handle(GetGuildMemberFeedMessage message) {
      ObjectId userId = message.userId();
      return feed(Stream.ofNullable(members.get(userId)), memberChanges, member -> member.userId().equals(userId));
    }

    public Flux<GuildEvent> handle(GetGuildEventFeedMessage message) {
      ObjectId userId = sender.id();
      return feed(Stream.empty(), guildEvents, event -> event.userId().equals(userId) || inGuild(userId, event.guildId()));
    }

    public Mono<Integer> handle(net.cynovo.common.network.protocol.v1.gameserver.IncrementStatValueMessage message) {
      return Mono.just(stats.merge(List.of(message.statId(), message.userId()), 1, Integer::sum));
    }

    public Mono<Void> handle(net.cynovo.common.network.protocol.v1.gameserver.SetStatValueMessage message) {
      stats.put(List.of(message.statId(), message.userId()), message.value());
      return Mono.empty();
    }

    public Mono<Void> handle(UpdateStatusMessage message) {
      gameServers.put(message.host() + ":" + message.port(), new GameServerStatus(message.host(), message.port(), message.gameId()));
      return Mono.empty();
    }

    public Flux<GameServerStatus> handle(GetGameServersMessage message) {
      return Flux.fromIterable(gameServers.values());
    }

    public Mono<Punishment> handle(PunishMessage message) {
      return Mono.just(putPunishment(new Punishment(new ObjectId(), message.userId(), message.punisherId(), message.serverId(),
          message.reason(), message.expiresAt(), message.type(), false)));
    }

    public Mono<Punishment> handle(PardonMessage message) {
      return Mono.justOrEmpty(punishments.get(message.punishmentId()))
          .filter(punishment -> punishment.userId().equals(message.userId()))
          .map(punishment -> putPunishment(new Punishment(punishment.id(), punishment.userId(), punishment.punisherId(),
              punishment.serverId(), punishment.reason(), punishment.expiresAt(), punishment.type(), true)));
    }

    public Flux<Punishment> handle(GetActivePunishmentsMessage message) {
      return Flux.fromStream(punishmentsOf(message.userId()).filter(punishment -> !punishment.pardoned()
          && (punishment.expiresAt() == null || punishment.expiresAt().isAfter(Instant.now()))));
    }

    public Flux<Punishment> handle(GetPunishmentsFeedMessage message) {
      return feed(punishmentsOf(message.userId()), punishmentChanges, punishment -> punishment.userId().equals(message.userId()));
    }

    /**
     * The sender's guild, or an error when it has none.
     */
    private ObjectId guildId() {
      GuildMember member = members.get(sender.id());
      if (member == null) {
        throw new IllegalStateException("The sender has no guild");
      }
      return member.guildId();
    }

    /**
     * Publishes the event now, and gives the request's empty reply.
     */
    private Mono<Void> publish(ObjectId guildId, ObjectId userId, GuildEvent.Type type) {
      guildEvents.emitNext(new GuildEvent(guildId, userId, type), RETRY);
      return Mono.empty();
    }
  }
}
