/*
 * Supplies a listener that records traffic to a pvc folder under the install directory's var
 * folder, creating pvc when missing. An IllegalArgumentException is thrown if var is absent or pvc
 * cannot be created, and the chosen path is printed to standard output.
 */
package com.jalnotor.tta.server.pvc;

import com.jalnotor.cid.pvc.PVCFileListener;
import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.File;

public class PVCFileListenerFactory implements PVCListenerFactory {
  public PVCListener getListener() {
    com.jalnotor.tta.server.config.IServerPolicy sp = ServerPolicy.getServerPolicy();
    File file = new File(sp.getBootstrapValues().getInstallDir() + File.separator + "var");
    if (!file.exists()) {
      throw new IllegalArgumentException("No var dir under install dir");
    }
    file = new File(file, "pvc");
    if (!file.exists()) {
      file.mkdir();
    }
    if (!file.exists()) {
      throw new IllegalArgumentException("Couldn't create " + file);
    }
    System.out.println("Recording traffic to " + file);
    return new PVCFileListener(file);
  }
}
