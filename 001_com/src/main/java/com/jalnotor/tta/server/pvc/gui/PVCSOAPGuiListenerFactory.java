package com.jalnotor.tta.server.pvc.gui;

import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.cid.pvc.gui.PVCGuiListener;
import com.jalnotor.tta.server.pvc.PVCListenerFactory;
import com.jalnotor.tta.server.pvc.PVCSOAPFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A factory to implement the listener for the SOAP service.
 */
public class PVCSOAPGuiListenerFactory implements PVCListenerFactory {

  /** 
	* Create the listener.  The listener is named "Soap", followed by
	* "@" and the local host name when that can be resolved.
	* @return the new listener 
	*/
  public PVCListener getListener() {
    String host = "Soap";
    try {
      host += "@" + InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e) {
    }

    // 8388608 and 16777216 are 8 MiB and 16 MiB, the same values as the Asad listener. If the host
    // cannot be resolved, the name stays plain "Soap".
    return new PVCGuiListener(new PVCSOAPFactory(), host, 8388608, 16777216);
  }
}
