package net.cynovo.sdk.interf;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;

import net.cynovo.sdk.service.GameClientService;

public final class GameClientInterfaces {

  /**
   * Keyed by service identity, giving one proxy per service. Keys and values are held weakly, so an
   * entry goes once neither the service nor its proxy is in use, as after a reconnect.
   */
  private static final Cache<GameClientService, GameClientInterface> CACHE = Caffeine.newBuilder()
      .weakKeys()
      .weakValues()
      .build();

  private GameClientInterfaces() {
  }

  public static GameClientInterface adapt(GameClientService service) {
    Objects.requireNonNull(service, "service");
    return CACHE.get(service, GameClientInterfaces::createProxy);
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
