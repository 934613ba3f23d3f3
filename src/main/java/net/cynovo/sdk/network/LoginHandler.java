/*
 * Single-method contract that runs the login exchange on a connection, completing when done.
 */
package net.cynovo.sdk.network;

import net.cynovo.common.network.Connection;

import reactor.core.publisher.Mono;

@FunctionalInterface
public interface LoginHandler {

  Mono<Void> login(Connection connection);
}
