/*
 * Keeps one logged-in gateway connection alive and shares it. init starts a loop that resolves the
 * service record, opens an RSocket TCP connection, sends the version handshake, switches to the
 * login protocol and runs the login handler. It then publishes the connection to a feed, stores
 * it, waits for it to close and reconnects after a growing delay. The stored field is cleared on
 * close or error, while the feed keeps replaying the last connection.
 */
package net.cynovo.sdk.network;

import io.rsocket.Closeable;
import io.rsocket.core.RSocketConnector;
import io.rsocket.exceptions.ConnectionErrorException;
import io.rsocket.transport.netty.client.TcpClientTransport;

import java.net.ConnectException;
import java.nio.channels.ClosedChannelException;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import net.cynovo.common.GatewayVersion;
import net.cynovo.common.network.Connection;
import net.cynovo.common.network.protocol.handshake.HandshakeMessage;
import net.cynovo.common.network.protocol.handshake.HandshakeProtocol;
import net.cynovo.common.network.protocol.v1.login.LoginProtocol;
import net.cynovo.common.network.rsocket.RSocketBootstrapper;
import net.cynovo.sdk.exception.GatewayUnavailableException;
import net.cynovo.sdk.util.ServiceRecord;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;
import reactor.netty.tcp.TcpClient;
import reactor.retry.Repeat;

public class ConnectionManager {

  private static final Logger logger = LoggerFactory.getLogger(ConnectionManager.class);
  /**
   * Replays only the newest connection, so a late subscriber gets the current one at once; nothing
   * is emitted on disconnect.
   */
  private final Sinks.Many<Connection> connectionFeed = Sinks.many().replay().latest();

  /**
   * Read on every attempt, so a changed name applies from the next reconnect.
   */
  private final Supplier<String> serviceName;
  private final Function<Connection, Mono<Void>> loginHandler;
  /**
   * Null until the first login completes, and reset to null when the connection closes or fails.
   */
  @Nullable private volatile Connection connection;

  public ConnectionManager(Supplier<String> serviceName, Function<Connection, Mono<Void>> loginHandler) {
    this.serviceName = serviceName;
    this.loginHandler = loginHandler;
  }

  /**
   * Each call subscribes a separate reconnect loop; getConnection stays empty until the first
   * login completes.
   */
  public void init() {
    // Refused, broken or closed connections become GatewayUnavailableException, are logged, then
    // turned into an empty result so repeatWhen tries again. Any other error is logged and ends
    // the loop, because repeatWhen only resubscribes on completion. A name with no service record
    // also completes empty and is retried. Delays double from 10 seconds to a two-minute cap: 10,
    // 20, 40, 80, then 120.
    connect()
        .doOnNext(this::connected)
        .flatMap(Closeable::onClose)
        .doOnSuccess(closed -> this.connection = null)
        .onErrorMap(ConnectException.class, GatewayUnavailableException::new)
        .onErrorMap(ConnectionErrorException.class, GatewayUnavailableException::new)
        .onErrorMap(ClosedChannelException.class, GatewayUnavailableException::new)
        .doOnError(this::connectionError)
        .onErrorResume(GatewayUnavailableException.class, exception -> Mono.empty())
        .repeatWhen(Repeat.times(Long.MAX_VALUE)
            .exponentialBackoff(Duration.ofSeconds(10), Duration.ofMinutes(2)))
        .subscribeOn(Schedulers.boundedElastic())
        .subscribe();
  }

  private void connectionError(Throwable error) {
    if (error instanceof GatewayUnavailableException) {
      logger.info("Gateway unavailable: {}", error.getMessage());
    } else {
      logger.error("Connection error", error);
    }
    this.connection = null;
  }

  /**
   * Subscribers are notified before the field is set, so getConnection inside a feed callback can
   * still return the previous value.
   */
  private void connected(Connection connection) {
    logger.info("Connected to Rocket");
    connectionFeed.tryEmitNext(connection);
    this.connection = connection;
  }

  /**
   * The handshake handler is loaded before the handshake is sent, and the login protocol only
   * after that send completes. The connection is emitted only once the login handler's Mono
   * completes.
   */
  private Mono<Connection> connect() {
    return Mono.fromSupplier(serviceName)
        .map(ServiceRecord::resolve)
        .flatMap(Mono::justOrEmpty)
        .doOnNext(serviceRecord -> logger.info("Connecting to Rocket @ {}:{}", serviceRecord.host(), serviceRecord.port()))
        .flatMap(serviceRecord -> RSocketBootstrapper.connect(RSocketConnector::create, TcpClientTransport
            .create(TcpClient.create().remoteAddress(serviceRecord::toInetSocketAddress))))
        .doOnNext(connection -> connection.loadConnectionHandler(() -> HandshakeProtocol.INSTANCE))
        .delayUntil(connection -> connection.send(new HandshakeMessage(GatewayVersion.V1)))
        .doOnNext(connection -> connection.loadConnectionHandler(() -> LoginProtocol.INSTANCE))
        .delayUntil(loginHandler);
  }

  public Flux<Connection> getConnectionFeed() {
    return connectionFeed.asFlux();
  }

  public Optional<Connection> getConnection() {
    return Optional.ofNullable(connection);
  }
}
