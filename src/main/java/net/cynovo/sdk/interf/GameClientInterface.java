/*
 * Adds no members to GameClientService, giving adapted game client proxies a type of their own.
 */
package net.cynovo.sdk.interf;

import net.cynovo.sdk.service.GameClientService;

public interface GameClientInterface extends GameClientService {
}
