/*
 * Carries no fields: the guild is the sender's own.
 */
package net.cynovo.common.network.protocol.v1.gameclient;

import java.io.Serializable;

public record DeleteGuildMessage() implements Serializable {
}
