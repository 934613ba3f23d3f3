package net.cynovo.sdk;

import java.time.Duration;

import net.cynovo.example.RocketExample;
import net.cynovo.sdk.service.GameClientService;
import net.cynovo.sdk.service.GameServerService;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import reactor.core.publisher.Flux;

class RocketTest extends GatewayFixture {

  @Test
  void gettersNeedAConnectionManager() {
    Rocket.setConnectionManager(null);

    assertThrows(NullPointerException.class, Rocket::gameClientService);
    assertThrows(NullPointerException.class, Rocket::gameServerServiceFeed);
  }

  @Test
  void servesTheGameClientService() throws Exception {
    Rocket.setConnectionManager(connect(RocketExample.clientLogin("Alex")));

    GameClientService service = Rocket.gameClientService().orElseThrow();
    assertEquals("Alex", service.user().minecraftName());
    assertSame(service, Rocket.gameClientServiceFeed().blockFirst());
    assertSame(Rocket.gameClientInterface().orElseThrow(), Rocket.gameClientInterfaceFeed().blockFirst());
    assertTrue(Rocket.gameServerService().isEmpty());
    assertTrue(silent(Rocket.gameServerServiceFeed()));
  }

  @Test
  void servesTheGameServerService() throws Exception {
    Rocket.setConnectionManager(connect(RocketExample.serverLogin()));

    GameServerService service = Rocket.gameServerService().orElseThrow();
    assertSame(service, Rocket.gameServerServiceFeed().blockFirst());
    assertTrue(Rocket.gameClientService().isEmpty());
    assertTrue(Rocket.gameClientInterface().isEmpty());
    assertTrue(silent(Rocket.gameClientServiceFeed()));
  }

  private static boolean silent(Flux<?> feed) {
    return feed.take(Duration.ofMillis(500)).collectList().block().isEmpty();
  }
}
