/*
 * Wraps an RSocket so both sides exchange Java-serialized objects. Outgoing requests go through
 * send, which encodes the message, opens a request-stream on the wrapped socket and decodes each
 * reply. Incoming request-streams are decoded and handed to whichever ConnectionHandler is loaded
 * at that moment, and every object it emits is encoded back. Login code swaps the handler through
 * loadConnectionHandler, so what a connection answers depends on its stage.
 */
package net.cynovo.common.network;

import io.netty.buffer.ByteBufInputStream;
import io.rsocket.Payload;
import io.rsocket.RSocket;
import io.rsocket.util.DefaultPayload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.function.Supplier;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * One end of a gateway connection. Each message is one request-stream carrying a Java-serialized
 * object, and each reply is one payload of the stream.
 */
public class Connection implements RSocket {

  private final RSocket rSocket;
  /**
   * Volatile so a handler loaded on one thread is seen by requests answered on another.
   */
  private volatile ConnectionHandler connectionHandler;

  public Connection(RSocket rSocket) {
    this.rSocket = rSocket;
  }

  public ConnectionHandler getConnectionHandler() {
    return connectionHandler;
  }

  public void loadConnectionHandler(Supplier<? extends ConnectionHandler> connectionHandler) {
    // The supplier is called at once, and its handler replaces any earlier one.
    this.connectionHandler = connectionHandler.get();
  }

  public Flux<Object> send(Object message) {
    // Deferred so encoding and the request happen per subscription, not when send is called.
    return Flux.defer(() -> rSocket.requestStream(encode(message))).map(Connection::decode);
  }

  @Override
  public Flux<Payload> requestStream(Payload payload) {
    return Flux.defer(() -> Flux.from(connectionHandler.handlePayload(this, decode(payload)))).map(Connection::encode);
  }

  @Override
  public Mono<Void> onClose() {
    return rSocket.onClose();
  }

  @Override
  public void dispose() {
    rSocket.dispose();
  }

  private static Payload encode(Object object) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
      output.writeObject(object);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return DefaultPayload.create(bytes.toByteArray());
  }

  private static Object decode(Payload payload) {
    try (ObjectInputStream input = new ObjectInputStream(new ByteBufInputStream(payload.sliceData()))) {
      return input.readObject();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
