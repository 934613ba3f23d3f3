/*
 * Game client login identity; the example derives the UUID from the name.
 */
package net.cynovo.common.network.protocol.v1.login;

import java.io.Serializable;
import java.util.UUID;

public record LoginMessage(UUID minecraftId, String minecraftName) implements Serializable {
}
