package net.cynovo.sdk;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import net.cynovo.example.RocketExample;
import net.cynovo.sdk.network.ConnectionManager;
import net.cynovo.sdk.network.LoginHandler;
import net.cynovo.sdk.service.GameClientService;
import net.cynovo.sdk.service.GameServerService;
import net.cynovo.sdk.util.ServiceRecord;
import net.cynovo.stubs.RocketGateway;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the stand-in gateway on a free port, and dnsmasq on another serving the gateway's SRV
 * record, for each test class.
 */
public abstract class GatewayFixture {

  protected static final String SERVICE_NAME = "_rocket._tcp.rocket.test";

  private static int gatewayPort;
  private static Process gateway;
  private static Process dnsmasq;

  @BeforeAll
  static void startGateway() throws Exception {
    gatewayPort = freePort();
    int dnsPort = freePort();
    restartGateway();
    dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--port=" + dnsPort, "--listen-address=127.0.0.1",
        "--bind-interfaces", "--no-resolv", "--no-hosts", "--pid-file=", "--srv-host=" + SERVICE_NAME + ",localhost," + gatewayPort)
        .inheritIO()
        .start();
    System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + dnsPort);
    await(() -> ServiceRecord.resolve(SERVICE_NAME).isPresent());
  }

  @AfterAll
  static void stopGateway() {
    gateway.destroy();
    dnsmasq.destroy();
  }

  /**
   * Kills the gateway process, which drops every connection, and starts a new one on the same port.
   */
  protected static void restartGateway() throws Exception {
    if (gateway != null) {
      gateway.destroy();
      gateway.waitFor();
    }
    gateway = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), RocketGateway.class.getName(), String.valueOf(gatewayPort))
        .inheritIO()
        .start();
    await(() -> {
      try (Socket socket = new Socket("localhost", gatewayPort)) {
        return true;
      } catch (IOException e) {
        return false;
      }
    });
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  protected static void await(Callable<Boolean> condition) throws Exception {
    for (int attempt = 0; !condition.call(); attempt++) {
      if (attempt == 100) {
        throw new IllegalStateException("Timed out");
      }
      Thread.sleep(100);
    }
  }

  /**
   * A manager that has connected and logged in, as a mod's init leaves it.
   */
  protected static ConnectionManager connect(LoginHandler login) throws Exception {
    ConnectionManager connectionManager = new ConnectionManager(() -> SERVICE_NAME, login::login);
    connectionManager.init();
    await(() -> connectionManager.getConnection().isPresent());
    return connectionManager;
  }

  /**
   * Connects a game client as a mod does, and gives Rocket's service for it.
   */
  protected static GameClientService client(String minecraftName) throws Exception {
    Rocket.setConnectionManager(connect(RocketExample.clientLogin(minecraftName)));
    return Rocket.gameClientService().orElseThrow();
  }

  protected static GameServerService server() throws Exception {
    Rocket.setConnectionManager(connect(RocketExample.serverLogin()));
    return Rocket.gameServerService().orElseThrow();
  }
}
