package com.jalnotor.tta.common.jndi.provider.prefs;

import com.jalnotor.jndi.provider.file.HierarchicalFileArchiveModel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public class PrefFileArchiveModel extends HierarchicalFileArchiveModel {

  private static final long serialVersionUID = -8093805125735196506L;

  public PrefFileArchiveModel(File f) {
    super(f);
  }
  
  /**
   * A custom write model that makes sure the last modified date
   * on the file moves forward after a write, by adding a random
   * offset of up to a second if the write didn't advance it
   */

  protected void writeModel(OutputStream os, Hashtable env) throws IOException {
    // The time is read before writing so the write can be checked for a change in modification
    // time.
    File f = getAssociatedFile();
    
    long timeBeforeWrite = f.lastModified();
    
    super.writeModel(os,env);
    
    // Coarse file-system clocks can leave this at zero, or even negative, after a quick rewrite.
    long sinceWrite = f.lastModified() - timeBeforeWrite;
    
    if (sinceWrite > 0) { 
      // No further doing
      return;
    }
    
    // Set the lastModified accordingly
    int addTime = (int)(Math.random() * 1000) + 1;
    
    // The offset is 1 to 1000 ms. For example, with a pre-write time of 5000 and a draw of 0.4219,
    // addTime is 422 and the new time is 5422. The result of setLastModified is not checked.
    f.setLastModified(timeBeforeWrite + addTime);
  }

}
