/*
 * Exposes SimpleNamingListener's empty handlers under the NamespaceChangeListener type.
 */
package com.jalnotor.jndi.util.event;

import javax.naming.event.NamespaceChangeListener;

public class SimpleNamespaceChangeListener
    extends SimpleNamingListener
    implements NamespaceChangeListener {
}
