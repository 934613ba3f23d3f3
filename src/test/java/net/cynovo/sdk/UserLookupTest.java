/*
 * Checks that a logged-in client finds its own user through getUser by user id, by Minecraft name
 * and by Minecraft id, and through getUserId by name. It also checks that lookups for unknown
 * users complete empty.
 */
package net.cynovo.sdk;

import java.util.UUID;

import net.cynovo.common.User;
import net.cynovo.sdk.service.GameClientService;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class UserLookupTest extends GatewayFixture {

  @Test
  void findsTheUserThatLoggedIn() throws Exception {
    GameClientService service = client("Alex");
    User user = service.user();

    assertEquals(user, service.getUser(user.id()).block());
    assertEquals(user, service.getUser("Alex").block());
    assertEquals(user, service.getUser(user.minecraftId()).block());
    assertEquals(user.id(), service.getUserId("Alex").block());
  }

  @Test
  void unknownNameOrUuidGivesNothing() throws Exception {
    GameClientService service = client("Alex");

    // An unknown name or UUID completes the Mono empty rather than with an error, so block()
    // returns null instead of throwing.
    assertNull(service.getUser("Nobody").block());
    assertNull(service.getUser(UUID.randomUUID()).block());
  }
}
