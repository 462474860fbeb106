/*
 * Lets one listener be registered for both namespace and object change events, with
 * SimpleNamingListener's empty handlers as defaults.
 */
package com.jalnotor.jndi.util.event;

import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.ObjectChangeListener;

public class SimpleNamespaceAndObjectChangeListener
    extends SimpleNamingListener
    implements NamespaceChangeListener, ObjectChangeListener {
}
