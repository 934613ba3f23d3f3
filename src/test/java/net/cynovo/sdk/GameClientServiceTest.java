/*
 * Exercises GameClientService over the fixture gateway with several logged-in clients. Each
 * client() call makes that client's manager Rocket's current one, so services are kept in locals
 * before the next is created. Covers shared feeds and cache clearing, stats, a guild lifecycle
 * with its event order, invite and kick errors, and the adapter.
 */
package net.cynovo.sdk;

import io.rsocket.exceptions.ApplicationErrorException;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.cynovo.common.Guild;
import net.cynovo.common.GuildEvent;
import net.cynovo.common.GuildMember;
import net.cynovo.common.GuildRank;
import net.cynovo.common.SocialProfile;
import net.cynovo.common.UserPresence;
import net.cynovo.sdk.interf.GameClientInterface;
import net.cynovo.sdk.interf.GameClientInterfaces;
import net.cynovo.sdk.network.protocol.common.CommonConnectionHandler;
import net.cynovo.sdk.network.protocol.gameclient.GameClientConnectionHandler;
import net.cynovo.sdk.service.GameClientService;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;

import static net.cynovo.common.GuildEvent.Type.ACCEPT;
import static net.cynovo.common.GuildEvent.Type.CREATE;
import static net.cynovo.common.GuildEvent.Type.INVITE;
import static net.cynovo.common.GuildEvent.Type.LEAVE;
import static net.cynovo.common.GuildEvent.Type.RANK;
import static net.cynovo.common.GuildEvent.Type.RENAME;
import static net.cynovo.common.GuildEvent.Type.TRANSFER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameClientServiceTest extends GatewayFixture {

  /**
   * Bounds each blocking read of a feed so a missing update fails instead of hanging.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(5);

  @Test
  void userFeedsAreSharedAndFollowChanges() throws Exception {
    GameClientService watched = client("Watched");
    GameClientService watcher = client("Watcher");
    ObjectId watcherId = watcher.user().id();

    Flux<UserPresence> presence = watcher.getUserPresenceFeed(watched.user().id());
    // The same user id gives the identical Flux, so the feed is cached.
    assertSame(presence, watcher.getUserPresenceFeed(watched.user().id()));
    // The watched client is still connected, so its first presence is online.
    assertTrue(presence.blockFirst(TIMEOUT).online());
    ((GameClientConnectionHandler) watched).getConnection().dispose();
    // Disposing the watched connection must push an offline update; the filter waits for it.
    presence.filter(change -> !change.online()).blockFirst(TIMEOUT);
    // A new subscriber then starts from offline, so the feed hands out its latest value.
    assertFalse(presence.blockFirst(TIMEOUT).online());

    Flux<SocialProfile> socialProfile = watcher.getSocialProfileFeed();
    // Without an argument the feed is the signed-in user's, the same cached instance.
    assertSame(socialProfile, watcher.getSocialProfileFeed(watcherId));
    assertEquals(watcherId, socialProfile.blockFirst(TIMEOUT).userId());
    assertEquals(watcherId, watcher.getGameProfileFeed().blockFirst(TIMEOUT).userId());
    ((CommonConnectionHandler) watcher).clearUserCaches(watcherId);
    // Clearing that user's caches makes the next call build a new feed.
    assertNotSame(socialProfile, watcher.getSocialProfileFeed());
    ObjectId roleId = new ObjectId();
    // A freshly made role id still comes back as a role with that id.
    assertEquals(roleId, watcher.getRoleFeed(roleId).blockFirst(TIMEOUT).id());
  }

  @Test
  void statsOfTheSignedInUser() throws Exception {
    GameClientService service = client("Counter");
    ObjectId statId = new ObjectId();

    // An unset stat reads 0; after setting 5, one increment returns 6.
    assertEquals(0, service.getStatValue(statId).block());
    service.setStatValue(statId, 5).block();
    assertEquals(6, service.incrementStatValue(statId).block());
    assertEquals(6, service.getStatValue(statId, service.user().id()).block());
  }

  @Test
  void guildChangesHands() throws Exception {
    GameClientService founder = client("Founder");
    GameClientService heir = client("Heir");
    ObjectId heirId = heir.user().id();
    assertSame(founder.getGuildEventFeed(), founder.getGuildEventFeed());
    // Subscribed before any action; the seven calls below fill take(7), so the future completes
    // before deleteGuild.
    CompletableFuture<List<GuildEvent.Type>> events = founder.getGuildEventFeed().map(GuildEvent::type).take(7).collectList().toFuture();

    Guild guild = founder.createGuild("Rockets", "RKT").block();
    founder.renameGuild("Comets").block();
    founder.sendGuildInvite(heirId).block();
    // The heir can join only because the founder's invite is pending.
    heir.acceptGuildInvite(guild.id()).block();
    founder.setGuildMemberRank(heirId, GuildRank.OFFICER).block();
    assertEquals(GuildRank.OFFICER, founder.getGuildMemberFeed(heirId).blockFirst(TIMEOUT).rank());
    founder.transferGuildOwnership(heirId).block();
    assertEquals(GuildRank.OWNER, heir.getGuildMemberFeed().blockFirst(TIMEOUT).rank());
    founder.leaveGuild().block();
    // With the founder gone, the heir is the only member and the owner.
    assertEquals(List.of(new GuildMember(guild.id(), heirId, GuildRank.OWNER)), heir.getGuildMembers(guild.id()).collectList().block());
    heir.deleteGuild().block();

    // The founder's feed also gets ACCEPT, though the heir performed it.
    assertEquals(List.of(CREATE, RENAME, INVITE, ACCEPT, RANK, TRANSFER, LEAVE), events.get(5, TimeUnit.SECONDS));
  }

  @Test
  void guildInvitesAndKicks() throws Exception {
    GameClientService leader = client("Leader");
    GameClientService recruit = client("Recruit");
    ObjectId recruitId = recruit.user().id();

    // Gateway errors reach the caller as ApplicationErrorException carrying the gateway's message,
    // here "no guild".
    assertTrue(assertThrows(ApplicationErrorException.class, () -> leader.renameGuild("None").block()).getMessage().contains("no guild"));
    Guild guild = leader.createGuild("Stars", "STR").block();
    leader.sendGuildInvite(recruitId).block();
    recruit.declineGuildInvite(guild.id()).block();
    // Declining used up the invite, so accepting now fails with "no invite".
    assertTrue(assertThrows(ApplicationErrorException.class, () -> recruit.acceptGuildInvite(guild.id()).block()).getMessage().contains("no invite"));
    leader.sendGuildInvite(recruitId).block();
    recruit.acceptGuildInvite(guild.id()).block();
    // The recruit joined on the second invite, so the kick has a member to remove.
    leader.kickGuildMember(recruitId).block();
    assertEquals(List.of(leader.user().id()), leader.getGuildMembers(guild.id()).map(GuildMember::userId).collectList().block());
  }

  @Test
  void interfaceForwardsToOneServiceEach() throws Exception {
    GameClientService service = client("Proxied");
    // Rocket adapts the current service, which client() just set to this one.
    GameClientInterface adapted = Rocket.gameClientInterface().orElseThrow();

    // Adapting the same service again must give the identical adapter.
    assertSame(adapted, GameClientInterfaces.adapt(service));
    assertEquals(service.user(), adapted.user());
    ObjectId statId = new ObjectId();
    // A new stat starts at 0, so one increment through the adapter gives 1.
    assertEquals(1, adapted.incrementStatValue(statId).block());
    assertEquals(1, adapted.getStatValue(statId).block());
    // Null arguments throw at call time, without needing block.
    assertThrows(NullPointerException.class, () -> adapted.getUser((ObjectId) null));
    assertThrows(NullPointerException.class, () -> GameClientInterfaces.adapt(null));
  }
}
