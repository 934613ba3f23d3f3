/*
 * Resolves a service name to one host and port through JNDI's DNS provider, returning empty when
 * the lookup fails or finds nothing.
 */
package net.cynovo.sdk.util;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Optional;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * A DNS SRV target. The lookup asks the DNS server that the system property
 * java.naming.provider.url names, else the system's resolver.
 */
public record ServiceRecord(String host, int port) {

  public static Optional<ServiceRecord> resolve(String serviceName) {
    Hashtable<String, String> environment = new Hashtable<>();
    environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
    try {
      DirContext context = new InitialDirContext(environment);
      try {
        Attribute records = context.getAttributes(serviceName, new String[]{"SRV"}).get("SRV");
        // Otherwise the lowest priority wins and weight is ignored: "10 5 25565 a.test." and "0 5
        // 25566 b.test." give b.test:25566, with the trailing dot removed.
        if (records == null) {
          return Optional.empty();
        }
        // Each record reads "priority weight port target."
        return Collections.list(records.getAll()).stream()
            .map(record -> record.toString().split(" "))
            .min(Comparator.comparingInt(fields -> Integer.parseInt(fields[0])))
            .map(fields -> new ServiceRecord(fields[3].replaceFirst("\\.$", ""), Integer.parseInt(fields[2])));
      } finally {
        // Closed in finally, even when a malformed record makes parsing throw.
        context.close();
      }
    } catch (NamingException e) {
      // Any naming failure, including an unknown name, becomes empty rather than an exception.
      return Optional.empty();
    }
  }

  /**
   * Constructing InetSocketAddress resolves the host name at this point.
   */
  public InetSocketAddress toInetSocketAddress() {
    return new InetSocketAddress(host, port);
  }
}
