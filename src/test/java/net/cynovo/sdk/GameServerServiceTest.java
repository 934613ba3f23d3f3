/*
 * Checks GameServerService against the fixture gateway, where servers and clients share stats,
 * punishments and published statuses.
 */
package net.cynovo.sdk;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.cynovo.common.GameServerStatus;
import net.cynovo.common.Punishment;
import net.cynovo.common.PunishmentType;
import net.cynovo.sdk.service.GameClientService;
import net.cynovo.sdk.service.GameServerService;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameServerServiceTest extends GatewayFixture {

  @Test
  void statsOfAPlayer() throws Exception {
    GameClientService player = client("Miner");
    // The earlier player service keeps working after server() replaces Rocket's manager.
    GameServerService server = server();
    ObjectId userId = player.user().id();
    ObjectId blocks = new ObjectId();
    ObjectId deaths = new ObjectId();

    player.setStatValue(blocks, 3).block();
    // The server sees the player's 3 and raises it to 4.
    assertEquals(4, server.incrementStatValue(blocks, userId).block());
    server.setStatValue(deaths, userId, 10).block();
    assertEquals(4, server.getStatValue(blocks, userId).block());
    // The player reads the server's 10 without naming itself.
    assertEquals(10, player.getStatValue(deaths).block());
  }

  @Test
  void punishmentsUntilPardonedOrExpired() throws Exception {
    ObjectId userId = client("Griefer").user().id();
    GameServerService server = server();
    ObjectId moderator = new ObjectId();
    ObjectId serverId = new ObjectId();

    // Issued before the feed subscribes, with no server, reason or expiry.
    Punishment warning = server.punish(userId, moderator, null, null, null, PunishmentType.WARN).block();
    // take(4) counts this earlier warning, so the feed starts with existing punishments.
    CompletableFuture<List<Punishment>> feed = server.getPunishmentFeed(userId).take(4).collectList().toFuture();
    Punishment ban = server.punish(userId, moderator, serverId, "griefing", Instant.now().plusSeconds(3600), PunishmentType.BAN).block();
    // An expiry one second in the past makes the mute inactive from the start.
    Punishment mute = server.punish(userId, moderator, serverId, "spam", Instant.now().minusSeconds(1), PunishmentType.MUTE).block();
    Punishment pardoned = server.pardon(userId, warning.id()).block();

    assertTrue(pardoned.pardoned());
    // Only the ban stays active: the warning is pardoned and the mute expired.
    assertEquals(List.of(ban), server.getActivePunishments(userId).collectList().block());
    // The pardon reaches the feed as a fourth element with pardoned set.
    assertEquals(List.of(warning, ban, mute, pardoned), feed.get(5, TimeUnit.SECONDS));
  }

  @Test
  void clientsListTheStatusThatServersPublish() throws Exception {
    GameClientService player = client("Traveller");
    GameServerService lobby = server();
    GameServerService arena = server();

    lobby.updateStatus("localhost", 25565, "lobby").block();
    // A null game id travels through to the client's list.
    arena.updateStatus("localhost", 25566, null).block();

    // Compared as sets, so the order the gateway lists servers in does not matter.
    assertEquals(Set.of(new GameServerStatus("localhost", 25565, "lobby"), new GameServerStatus("localhost", 25566, null)),
        Set.copyOf(player.getGameServers().collectList().block()));
  }
}
