/*
 * Exposes SimpleNamingListener's empty handlers under the ObjectChangeListener type.
 */
package com.jalnotor.jndi.util.event;

import javax.naming.event.ObjectChangeListener;

public class SimpleObjectChangeListener
    extends SimpleNamingListener
    implements ObjectChangeListener {
}
