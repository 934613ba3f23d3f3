/*
 * Address and game id one server publishes; gameId may be null.
 */
package net.cynovo.common;

import java.io.Serializable;

public record GameServerStatus(String host, int port, String gameId) implements Serializable {
}
