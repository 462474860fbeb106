package com.jalnotor.jndi.toolkit.provider;

/**
 *
 * A marker interface for terminal contexts.
 */

public interface TerminalContext { }
