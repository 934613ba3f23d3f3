package net.cynovo.stubs;

import io.rsocket.core.RSocketServer;
import io.rsocket.transport.netty.server.CloseableChannel;
import io.rsocket.transport.netty.server.TcpServerTransport;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.cynovo.common.User;
import net.cynovo.common.UserPresence;
import net.cynovo.common.network.Connection;
import net.cynovo.common.network.ConnectionHandler;
import net.cynovo.common.network.PayloadHandlerDispatcher;
import net.cynovo.common.network.protocol.handshake.HandshakeMessage;
import net.cynovo.common.network.protocol.v1.common.GetUserIdByMinecraftIdMessage;
import net.cynovo.common.network.protocol.v1.common.GetUserIdByMinecraftNameMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GameClientProtocol;
import net.cynovo.common.network.protocol.v1.gameclient.GetUserMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GetUserPresenceFeedMessage;
import net.cynovo.common.network.protocol.v1.gameserver.GameServerProtocol;
import net.cynovo.common.network.protocol.v1.login.LoginMessage;
import net.cynovo.common.util.Protocol;

import org.bson.types.ObjectId;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

/**
 * Stands in for the Rocket gateway server, which is not part of this project: an in-memory RSocket
 * server on localhost that answers the SDK's messages. Start it with the port as its argument.
 */
public class RocketGateway {

  private static final PayloadHandlerDispatcher<Session> dispatcher = new PayloadHandlerDispatcher<>();
  private static final Sinks.EmitFailureHandler RETRY = Sinks.EmitFailureHandler.busyLooping(Duration.ofSeconds(1));

  private final Map<UUID, User> users = new ConcurrentHashMap<>();
  private final Set<ObjectId> online = ConcurrentHashMap.newKeySet();
  private final Sinks.Many<UserPresence> presenceChanges = Sinks.many().multicast().directBestEffort();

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
  }
}
