package net.cynovo.common.network;

import net.cynovo.common.util.Protocol;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Mono;

/**
 * Answers the requests that the other side sends on a connection.
 */
public interface ConnectionHandler {

  Protocol getProtocol();

  default <T> Publisher<?> handlePayload(Connection connection, T payload) {
    return Mono.error(new UnsupportedOperationException("Unhandled payload " + payload.getClass().getName()));
  }
}
