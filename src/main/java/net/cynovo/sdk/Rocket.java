package net.cynovo.sdk;

import java.util.Objects;
import java.util.Optional;

import net.cynovo.common.network.Connection;
import net.cynovo.sdk.interf.GameClientInterface;
import net.cynovo.sdk.interf.GameClientInterfaces;
import net.cynovo.sdk.network.ConnectionManager;
import net.cynovo.sdk.service.GameClientService;
import net.cynovo.sdk.service.GameServerService;
import net.cynovo.sdk.service.GatewayService;

import org.jetbrains.annotations.ApiStatus;

import reactor.core.publisher.Flux;

/**
 * Provides convenient access to the various gateway service APIs.
 */
public class Rocket {

  /**
   * Set once through setConnectionManager. Every feed and getter below throws NullPointerException
   * until then.
   */
  private static ConnectionManager connectionManager;

  /**
   * Replaces any earlier manager. Feeds already obtained keep following the manager they were
   * built from.
   */
  @ApiStatus.Internal
  public static void setConnectionManager(ConnectionManager connectionManager) {
    Rocket.connectionManager = connectionManager;
  }

  // --- Service Feeds ---

  /**
   * Access the game client service feed.
   *
   * <p>This feed is only available if connected to a game client gateway.</p>
   *
   * @return The game client service feed.
   */
  public static Flux<GameClientService> gameClientServiceFeed() {
    return getServiceFeed(GameClientService.class);
  }

  /**
   * Access the game client interface feed.
   *
   * <p>This feed is only available if connected to a game client gateway.</p>
   *
   * @return The game client interface feed.
   */
  public static Flux<GameClientInterface> gameClientInterfaceFeed() {
    // Adaptation goes through a cache, so repeated emissions of the same service map to the same
    // proxy instance.
    return gameClientServiceFeed().map(GameClientInterfaces::adapt);
  }

  /**
   * Access the game server service feed.
   *
   * <p>This feed is only available if connected to a game server gateway.</p>
   *
   * @return The game server service feed.
   */
  public static Flux<GameServerService> gameServerServiceFeed() {
    return getServiceFeed(GameServerService.class);
  }

  /**
   * The underlying feed replays the latest connection to new subscribers and then follows each
   * reconnect. Connections whose handler is not of the requested type are dropped, so a client
   * feed stays silent while connected to a server gateway.
   */
  private static <I extends GatewayService> Flux<I> getServiceFeed(Class<I> clazz) {
    Objects.requireNonNull(connectionManager, "connectionManager cannot be null");
    return connectionManager.getConnectionFeed()
        .map(Connection::getConnectionHandler)
        .ofType(clazz);
  }

  // --- Service Getters (Methods) ---

  /**
   * Attempts to get the {@link GameClientService} instance.
   *
   * <p>This method is only available if connected to a game client gateway.</p>
   *
   * @return The {@link GameClientService} instance, or {@link Optional#empty()} if not connected.
   */
  public static Optional<GameClientService> gameClientService() {
    return getService(GameClientService.class);
  }

  /**
   * Attempts to get the {@link GameClientInterface} instance.
   *
   * <p>This method is only available if connected to a game client gateway.</p>
   *
   * @return The {@link GameClientInterface} instance, or {@link Optional#empty()} if not connected.
   */
  public static Optional<GameClientInterface> gameClientInterface() {
    return gameClientService().map(GameClientInterfaces::adapt);
  }

  /**
   * Attempts to get the {@link GameServerService} instance.
   *
   * <p>This method is only available if connected to a game server gateway.</p>
   *
   * @return The {@link GameServerService} instance, or {@link Optional#empty()} if not connected.
   */
  public static Optional<GameServerService> gameServerService() {
    return getService(GameServerService.class);
  }

  /**
   * Snapshot of the current connection only. It is empty when disconnected and also when the
   * active handler belongs to another service type.
   */
  private static <I extends GatewayService> Optional<I> getService(Class<I> clazz) {
    Objects.requireNonNull(connectionManager, "connectionManager cannot be null");
    return connectionManager.getConnection()
        .map(Connection::getConnectionHandler)
        .filter(clazz::isInstance)
        .map(clazz::cast);
  }
}
