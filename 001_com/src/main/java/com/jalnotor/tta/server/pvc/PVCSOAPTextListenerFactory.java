/*
 * Creates a text listener whose packets are built and described as SOAP packets.
 */
package com.jalnotor.tta.server.pvc;

import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.cid.pvc.PVCTextListener;

public class PVCSOAPTextListenerFactory implements PVCListenerFactory {
  public PVCListener getListener() {
    return new PVCTextListener(new PVCSOAPFactory());
  }
}
