/*
 * Ranks within a guild; tests see OWNER after an ownership transfer.
 */
package net.cynovo.common;

public enum GuildRank {
  MEMBER, OFFICER, OWNER
}
