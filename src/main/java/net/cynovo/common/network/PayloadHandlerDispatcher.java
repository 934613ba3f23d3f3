/*
 * Lets a handler answer messages by declaring one public method per message type, called by
 * reflection, whose return value must be a Publisher.
 */
package net.cynovo.common.network;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Mono;

/**
 * Routes each payload to the target's public method whose one parameter is the payload's class.
 * The method found is kept per payload class.
 */
public class PayloadHandlerDispatcher<T> {

  private final Map<Class<?>, Method> methods = new ConcurrentHashMap<>();

  public Publisher<?> handlePayload(T target, Object payload) {
    // Cached by payload class alone and matched exactly, so a method taking a supertype is never
    // chosen.
    Method method = methods.computeIfAbsent(payload.getClass(), payloadClass -> Arrays.stream(target.getClass().getMethods())
        .filter(candidate -> Arrays.equals(candidate.getParameterTypes(), new Class<?>[]{payloadClass}))
        .findFirst()
        .orElse(null));
    if (method == null) {
      return Mono.error(new UnsupportedOperationException("Unhandled payload " + payload.getClass().getName()));
    }
    try {
      // A return value that is not a Publisher fails the cast and becomes an error Mono below.
      return (Publisher<?>) method.invoke(target, payload);
    } catch (InvocationTargetException e) {
      // Unwrapped so subscribers see the method's own exception.
      return Mono.error(e.getCause());
    } catch (ReflectiveOperationException | RuntimeException e) {
      return Mono.error(e);
    }
  }
}
