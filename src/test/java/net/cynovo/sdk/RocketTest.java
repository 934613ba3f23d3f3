/*
 * Checks Rocket's static accessors for the gateway services. With no connection manager set, the
 * getters throw. After a client logs in, the client service and interface are served while the
 * server service stays empty and silent. After a game server connects, the reverse holds.
 */
package net.cynovo.sdk;

import java.time.Duration;

import net.cynovo.sdk.service.GameClientService;
import net.cynovo.sdk.service.GameServerService;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RocketTest extends GatewayFixture {

  @Test
  void gettersNeedAConnectionManager() {
    // With the manager cleared, each getter throws at call time. The Optional getter does not
    // return empty, and the feed getter does not hand back a feed that errors later.
    Rocket.setConnectionManager(null);

    assertThrows(NullPointerException.class, Rocket::gameClientService);
    assertThrows(NullPointerException.class, Rocket::gameServerServiceFeed);
  }

  @Test
  void servesTheGameClientService() throws Exception {
    GameClientService service = client("Alex");

    assertEquals("Alex", service.user().minecraftName());
    // The feed is subscribed only after login, so blockFirst can pass only if the feed emits the
    // current service first. assertSame then requires that exact instance, not an equal copy.
    assertSame(service, Rocket.gameClientServiceFeed().blockFirst());
    assertSame(Rocket.gameClientInterface().orElseThrow(), Rocket.gameClientInterfaceFeed().blockFirst());
    assertTrue(Rocket.gameServerService().isEmpty());
    assertTrue(silent(Rocket.gameServerServiceFeed()));
  }

  @Test
  void servesTheGameServerService() throws Exception {
    GameServerService service = server();

    assertSame(service, Rocket.gameServerServiceFeed().blockFirst());
    assertTrue(Rocket.gameClientService().isEmpty());
    assertTrue(Rocket.gameClientInterface().isEmpty());
    assertTrue(silent(Rocket.gameClientServiceFeed()));
  }

  /**
   * take(Duration) completes the feed after 500 ms, so block() returns. Anything emitted only
   * after that window still counts as silent.
   */
  private static boolean silent(Flux<?> feed) {
    return feed.take(Duration.ofMillis(500)).collectList().block().isEmpty();
  }
}
