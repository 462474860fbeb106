package com.jalnotor.tta.common.jndi.provider.prefs;

import com.jalnotor.jndi.provider.file.FileArchiveContext;
import com.jalnotor.jndi.provider.file.FileArchiveContextFactory;
import com.jalnotor.jndi.provider.file.FileArchiveModel;
import com.jalnotor.jndi.provider.file.FileContext;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.io.File;
import java.util.Hashtable;

/**
 * Factory that swaps in preference-specific models and contexts; the superclass decides when each
 * hook is called.
 */
public class PrefContextFactory extends FileArchiveContextFactory {

  /**
   * Overrides the method in FileArchiveContextFactory to return
   * the appropriate model, in this case a PrefFileArchiveModel
   */
  protected FileArchiveModel makeFileArchiveModel(Hashtable env, File file) throws Exception {
    // The environment is ignored; the model depends only on the archive file.
    return new PrefFileArchiveModel(file);
  }


  /**
   * Overrides the method in FileArchiveContextFactory to return
   * the appropriate Context implementation, in this case a PrefContext
   */
  protected FileArchiveContext makeFileArchiveContext(Hashtable env,
						      SimplePartialCompositeContext parent,
						      String myName,
						      FileArchiveModel arm)
    throws Exception {
    // Every archive context this factory builds is a PrefContext, so the preferences admin role
    // applies throughout.
    return new PrefContext(env, parent, myName, arm);
  }

  /**
   * Overrides the method in FileArchiveContextFactory to return
   * the appropriate DirContext implementation, in this case a PrefDirContext
   */
  protected FileContext makeFileContext(Hashtable env, FileContext parent, String myName, File file)
    throws Exception {
      
    // Plain directories get a PrefDirContext, which enforces the same admin policy as the
    // archives.
    return new PrefDirContext(env, parent, myName, file);
  }

}
