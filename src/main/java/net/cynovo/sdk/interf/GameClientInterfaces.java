package net.cynovo.sdk.interf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.cynovo.sdk.service.GameClientService;

public final class GameClientInterfaces {

  /**
   * Keyed by the service's equals/hashCode, giving one proxy per service. Nothing here ever
   * removes an entry.
   */
  private static final ConcurrentMap<GameClientService, GameClientInterface> CACHE = new ConcurrentHashMap<>();

  private GameClientInterfaces() {
  }

  public static GameClientInterface adapt(GameClientService service) {
    Objects.requireNonNull(service, "service");
    return CACHE.computeIfAbsent(service, GameClientInterfaces::createProxy);
  }

  private static GameClientInterface createProxy(GameClientService service) {
    // JDK dynamic proxy implementing only GameClientInterface. Every call, including equals,
    // hashCode and toString, is forwarded to the wrapped service.
    return (GameClientInterface) Proxy.newProxyInstance(
        GameClientInterface.class.getClassLoader(),
        new Class[]{GameClientInterface.class},
        (proxy, method, args) -> invokeDelegate(service, method, args)
    );
  }

  private static Object invokeDelegate(GameClientService service, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(service, args);
    } catch (InvocationTargetException e) {
      // Unwraps reflection's wrapper, so callers see the service's own exception rather than
      // InvocationTargetException.
      throw e.getCause();
    }
  }
}
