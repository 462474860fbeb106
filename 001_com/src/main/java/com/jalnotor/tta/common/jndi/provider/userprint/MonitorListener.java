/*
 * Defines the callback through which a status monitor reports status changes.
 */
package com.jalnotor.tta.common.jndi.provider.userprint;

import javax.naming.directory.Attribute;

interface MonitorListener {
   void statusChanged(Attribute oldStatus, Attribute newStatus);
}
