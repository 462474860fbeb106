/*
 * Creates the listener that receives captured packet traffic.
 */
package com.jalnotor.tta.server.pvc;

import com.jalnotor.cid.pvc.PVCListener;

public interface PVCListenerFactory {

  public PVCListener getListener();
}
