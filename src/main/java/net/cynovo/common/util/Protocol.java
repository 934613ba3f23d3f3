package net.cynovo.common.util;

/**
 * Marks the protocol that a connection handler speaks.
 */
public interface Protocol {
}
