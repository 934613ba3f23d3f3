/*
 * The four punishment kinds a PunishMessage can request.
 */
package net.cynovo.common;

public enum PunishmentType {
  WARN, KICK, MUTE, BAN
}
