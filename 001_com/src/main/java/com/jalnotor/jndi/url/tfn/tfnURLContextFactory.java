/*
 * Inherits getObjectInstance unchanged, so tfn URLs get the same AsadContextFactory-backed context
 * as asad URLs.
 */
package com.jalnotor.jndi.url.tfn;

import com.jalnotor.jndi.url.asad.asadURLContextFactory;

public class tfnURLContextFactory extends asadURLContextFactory {
}
