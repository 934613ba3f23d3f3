package net.cynovo.example;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import net.cynovo.common.User;
import net.cynovo.common.network.protocol.v1.login.LoginMessage;
import net.cynovo.sdk.Rocket;
import net.cynovo.sdk.network.ConnectionManager;
import net.cynovo.sdk.network.LoginHandler;
import net.cynovo.sdk.network.protocol.gameclient.GameClientConnectionHandler;
import net.cynovo.sdk.network.protocol.gameserver.GameServerConnectionHandler;
import net.cynovo.sdk.service.GameServerService;

import reactor.core.publisher.Mono;

/**
 * Does the part of a game client mod or a game server plug-in that embeds the SDK:
 * {@code RocketExample <service-name> client|server <minecraft-name>}.
 */
public class RocketExample {

  public static void main(String[] args) {
    String serviceName = args[0];
    String minecraftName = args[2];
    boolean client = args[1].equals("client");
    ConnectionManager connectionManager = new ConnectionManager(() -> serviceName,
        (client ? clientLogin(minecraftName) : serverLogin())::login);
    connectionManager.init();
    Rocket.setConnectionManager(connectionManager);
    if (client) {
      User user = Rocket.gameClientServiceFeed().blockFirst(Duration.ofMinutes(1)).user();
      System.out.println("Signed in as " + user);
    } else {
      GameServerService service = Rocket.gameServerServiceFeed().blockFirst(Duration.ofMinutes(1));
      System.out.println(service.getUser(minecraftName).map(user -> "Found " + user)
          .defaultIfEmpty("No user named " + minecraftName).block());
    }
    System.exit(0);
  }

  /**
   * Logs the player in with a UUID made from its name, and serves the user that the gateway
   * returns.
   */
  public static LoginHandler clientLogin(String minecraftName) {
    UUID minecraftId = UUID.nameUUIDFromBytes(minecraftName.getBytes(StandardCharsets.UTF_8));
    return connection -> connection.send(new LoginMessage(minecraftId, minecraftName))
        .cast(User.class)
        .next()
        .doOnNext(user -> connection.loadConnectionHandler(() -> new GameClientConnectionHandler(connection, user)))
        .then();
  }

  /**
   * A game server sends no login message.
   */
  public static LoginHandler serverLogin() {
    return connection -> Mono.fromRunnable(() -> connection.loadConnectionHandler(() -> new GameServerConnectionHandler(connection)));
  }
}
