/*
 * Checks ConnectionManager against the fixture's gateway: a client login installs a
 * GameClientConnectionHandler, and the manager keeps retrying an unresolvable name and reconnects
 * after the gateway restarts.
 */
package net.cynovo.sdk;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import net.cynovo.common.network.Connection;
import net.cynovo.example.RocketExample;
import net.cynovo.sdk.network.ConnectionManager;
import net.cynovo.sdk.network.protocol.gameclient.GameClientConnectionHandler;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionManagerTest extends GatewayFixture {

  @Test
  void connectsAndLogsIn() throws Exception {
    ConnectionManager connectionManager = connect(RocketExample.clientLogin("Alex"));

    Connection connection = connectionManager.getConnection().orElseThrow();
    // The feed's first element must be the very connection that getConnection reports.
    assertSame(connection, connectionManager.getConnectionFeed().blockFirst());
    GameClientConnectionHandler handler = (GameClientConnectionHandler) connection.getConnectionHandler();
    assertEquals("Alex", handler.user().minecraftName());
    assertSame(connection, handler.getConnection());
  }

  @Test
  void retriesUntilResolvedAndReconnectsAfterDrop() throws Exception {
    AtomicReference<String> serviceName = new AtomicReference<>("_missing._tcp.rocket.test");
    ConnectionManager connectionManager = new ConnectionManager(serviceName::get, RocketExample.clientLogin("Steve")::login);
    connectionManager.init();
    // Two seconds against a name without an SRV record must leave it unconnected.
    Thread.sleep(2000);
    assertTrue(connectionManager.getConnection().isEmpty());

    // Retries ask the supplier again, so changing its answer lets a later attempt succeed.
    serviceName.set(SERVICE_NAME);
    Connection first = connectionManager.getConnectionFeed().blockFirst(Duration.ofSeconds(15));

    restartGateway();
    // The dropped connection must be cleared before a new one is offered.
    await(() -> connectionManager.getConnection().isEmpty());
    // Skipping the first connection waits for the reconnect instead of reading a stale one.
    Connection second = connectionManager.getConnectionFeed().filter(connection -> connection != first).blockFirst(Duration.ofSeconds(30));
    await(() -> connectionManager.getConnection().orElse(null) == second);
  }
}
