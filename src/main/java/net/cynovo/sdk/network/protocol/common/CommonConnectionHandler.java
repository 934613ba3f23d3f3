/*
 * Answers user, presence, profile, role and stat queries for one connection by sending request
 * messages and caching the replies. One-shot lookups go through Caffeine async caches that expire
 * five minutes after last access. Live feeds are shared per ID: each new subscriber gets the
 * latest value replayed, and a feed stays connected five minutes after its last subscriber leaves.
 * Subclasses use the protected connection, and onClose completes when that connection closes.
 */
package net.cynovo.sdk.network.protocol.common;

import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.cynovo.common.GameProfile;
import net.cynovo.common.Role;
import net.cynovo.common.SocialProfile;
import net.cynovo.common.User;
import net.cynovo.common.UserPresence;
import net.cynovo.common.network.Connection;
import net.cynovo.common.network.ConnectionHandler;
import net.cynovo.common.network.protocol.v1.common.GetRoleFeedMessage;
import net.cynovo.common.network.protocol.v1.common.GetSocialProfileFeedMessage;
import net.cynovo.common.network.protocol.v1.common.GetStatValueMessage;
import net.cynovo.common.network.protocol.v1.common.GetUserIdByMinecraftIdMessage;
import net.cynovo.common.network.protocol.v1.common.GetUserIdByMinecraftNameMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GetUserMessage;
import net.cynovo.common.network.protocol.v1.gameclient.GetUserPresenceFeedMessage;
import net.cynovo.common.network.protocol.v1.gameserver.GetGameProfileFeed;
import net.cynovo.sdk.service.GatewayService;

import org.bson.types.ObjectId;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

public abstract class CommonConnectionHandler implements ConnectionHandler, GatewayService {

  /**
   * Serves both as the idle expiry of the lookup caches and as the grace period a shared feed
   * stays connected with no subscribers.
   */
  public static final Duration CACHE_LIFETIME = Duration.ofMinutes(5);

  protected final Connection connection;

  private final AsyncLoadingCache<String, ObjectId> userIdByMinecraftNameCache;
  private final AsyncLoadingCache<UUID, ObjectId> userIdByMinecraftIdCache;
  private final AsyncLoadingCache<ObjectId, User> userByIdCache;
  /**
   * An entry lives until its feed is cancelled upstream, which happens when the grace period ends,
   * or until clearUserCaches drops it.
   */
  private final Map<ObjectId, Flux<UserPresence>> userPresenceCache = new ConcurrentHashMap<>();
  private final Map<ObjectId, Flux<SocialProfile>> socialProfileCache = new ConcurrentHashMap<>();
  private final Map<ObjectId, Flux<GameProfile>> gameProfileCache = new ConcurrentHashMap<>();
  private final Map<ObjectId, Flux<Role>> roleCache = new ConcurrentHashMap<>();

  protected CommonConnectionHandler(Connection connection) {
    this.connection = connection;
    // Each loader sends one request, takes the first reply and casts it, running on Caffeine's
    // executor. An empty reply completes the future with null, which Caffeine does not keep, so
    // the getter yields an empty Mono and the next call asks again. A failed future is likewise
    // not kept.
    this.userByIdCache = Caffeine.newBuilder()
        .expireAfterAccess(CACHE_LIFETIME)
        .buildAsync((key, executor) -> Mono.from(connection.send(new GetUserMessage(key)))
            .cast(User.class)
            .subscribeOn(Schedulers.fromExecutor(executor))
            .toFuture());
    this.userIdByMinecraftNameCache = Caffeine.newBuilder()
        .expireAfterAccess(CACHE_LIFETIME)
        .buildAsync((key, executor) -> Mono.from(connection.send(new GetUserIdByMinecraftNameMessage(key)))
            .cast(ObjectId.class)
            .subscribeOn(Schedulers.fromExecutor(executor))
            .toFuture());
    this.userIdByMinecraftIdCache = Caffeine.newBuilder()
        .expireAfterAccess(CACHE_LIFETIME)
        .buildAsync((key, executor) -> Mono.from(connection.send(new GetUserIdByMinecraftIdMessage(key)))
            .cast(ObjectId.class)
            .subscribeOn(Schedulers.fromExecutor(executor))
            .toFuture());
  }

  /**
   * Drops only the social and game profile feeds. Current subscribers keep their old Flux, and the
   * next call opens a new request.
   */
  public void clearUserCaches(ObjectId userId) {
    socialProfileCache.remove(userId);
    gameProfileCache.remove(userId);
  }

  @Override
  public Mono<User> getUser(ObjectId userId) {
    // Concurrent calls for the same ID share one in-flight request.
    return Mono.fromFuture(userByIdCache.get(userId));
  }

  @Override
  public Mono<ObjectId> getUserId(UUID minecraftId) {
    return Mono.fromFuture(userIdByMinecraftIdCache.get(minecraftId));
  }

  @Override
  public Mono<ObjectId> getUserId(String minecraftName) {
    return Mono.fromFuture(userIdByMinecraftNameCache.get(minecraftName));
  }

  @Override
  public Flux<UserPresence> getUserPresenceFeed(ObjectId userId) {
    // refCount(1, CACHE_LIFETIME) connects on the first subscriber. After the last one leaves, it
    // waits five minutes before cancelling, which fires doOnCancel and removes the entry. For
    // example, leaving at 0 and rejoining at 3 minutes reuses the upstream and replays the last
    // presence, while rejoining at 6 minutes builds a new request.
    return userPresenceCache.computeIfAbsent(userId, __ -> Flux.from(connection.send(new GetUserPresenceFeedMessage(userId)))
        .cast(UserPresence.class)
        .doOnCancel(() -> userPresenceCache.remove(userId))
        .replay(1)
        .refCount(1, CACHE_LIFETIME));
  }

  @Override
  public Flux<SocialProfile> getSocialProfileFeed(ObjectId userId) {
    return socialProfileCache.computeIfAbsent(userId, __ -> Flux.from(connection.send(new GetSocialProfileFeedMessage(userId)))
        .cast(SocialProfile.class)
        .doOnCancel(() -> socialProfileCache.remove(userId))
        .replay(1)
        .refCount(1, CACHE_LIFETIME));
  }

  @Override
  public Flux<GameProfile> getGameProfileFeed(ObjectId userId) {
    return gameProfileCache.computeIfAbsent(userId, __ -> Flux.from(connection.send(new GetGameProfileFeed(userId)))
        .cast(GameProfile.class)
        .doOnCancel(() -> gameProfileCache.remove(userId))
        .replay(1)
        .refCount(1, CACHE_LIFETIME));
  }

  @Override
  public Flux<Role> getRoleFeed(ObjectId roleId) {
    // Keyed by role ID rather than user ID, and never cleared by clearUserCaches.
    return roleCache.computeIfAbsent(roleId, __ -> Flux.from(connection.send(new GetRoleFeedMessage(roleId)))
        .cast(Role.class)
        .doOnCancel(() -> roleCache.remove(roleId))
        .replay(1)
        .refCount(1, CACHE_LIFETIME));
  }

  @Override
  public Mono<Integer> getStatValue(ObjectId statId, ObjectId userId) {
    // Not cached: every call sends a fresh request and expects an Integer reply.
    return Mono.from(connection.send(new GetStatValueMessage(statId, userId))).cast(Integer.class);
  }

  @Override
  public Mono<Void> onClose() {
    return connection.onClose();
  }
}
