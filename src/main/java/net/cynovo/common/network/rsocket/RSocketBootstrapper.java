/*
 * Turns an RSocket client connect into a Mono of the Connection built during setup.
 */
package net.cynovo.common.network.rsocket;

import io.rsocket.core.RSocketConnector;
import io.rsocket.transport.ClientTransport;

import java.util.function.Supplier;

import net.cynovo.common.network.Connection;

import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

public final class RSocketBootstrapper {

  private RSocketBootstrapper() {
  }

  /**
   * The Connection wraps the requester and also answers the gateway's requests as the responder.
   */
  public static Mono<Connection> connect(Supplier<RSocketConnector> connector, ClientTransport transport) {
    // The acceptor runs inside connect, so a one-shot sink carries its Connection out; the Mono
    // emits only after connect completes.
    Sinks.One<Connection> connection = Sinks.one();
    return connector.get()
        .acceptor((setup, requester) -> {
          Connection responder = new Connection(requester);
          connection.tryEmitValue(responder);
          // Returned as the responder socket, so gateway requests reach Connection.requestStream.
          return Mono.just(responder);
        })
        .connect(transport)
        .then(connection.asMono());
  }
}
