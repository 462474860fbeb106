package com.jalnotor.tta.server.pvc;

import com.jalnotor.cid.pvc.PVCFileListener;
import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.File;

/**
 * Records SOAP traffic to files, one a connection, in var/pvc/soap under the install directory:
 * beside the ASAD recordings of PVCFileListenerFactory, as they are played back with another
 * packet factory (PVCSOAPFactory).
 */
public class PVCSOAPFileListenerFactory implements PVCListenerFactory {
  public PVCListener getListener() {
    File file = new File(ServerPolicy.getServerPolicy().getBootstrapValues().getInstallDir()
                         + File.separator + "var" + File.separator + "pvc", "soap");
    if (!file.exists() && !file.mkdirs()) {
      throw new IllegalArgumentException("Couldn't create " + file);
    }
    System.out.println("Recording SOAP traffic to " + file);
    return new PVCFileListener(file);
  }
}
