package com.jalnotor.tta.common.jndi.provider.exec;

/**
 * Marks a ServerControl whose procedure results are returned as they are
 * rather than wrapped in a context.
 */
public interface ObjectServerControl extends ServerControl {
}
