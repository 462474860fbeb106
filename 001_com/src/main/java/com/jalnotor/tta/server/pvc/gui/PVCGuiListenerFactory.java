package com.jalnotor.tta.server.pvc.gui;

import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.cid.pvc.gui.PVCGuiListener;
import com.jalnotor.tta.server.pvc.PVCAsadFactory;
import com.jalnotor.tta.server.pvc.PVCListenerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A factory to implement the listener for the Asad service.
 */
public class PVCGuiListenerFactory implements PVCListenerFactory {

  /** 
	 * Create the listener.  The listener is named "Asad", followed by
	 * "@" and the local host name when that can be resolved.
	 * @return the new listener 
	 */
  public PVCListener getListener() {
    String host = "Asad";
    try {
      host += "@" + InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e) {
    }

    	  // 8388608 and 16777216 are 8 MiB and 16 MiB. If the local host name cannot be resolved,
    	  // the listener is named plain "Asad".
    	  return new PVCGuiListener(new PVCAsadFactory(), host, 8388608, 16777216);
  }
}
