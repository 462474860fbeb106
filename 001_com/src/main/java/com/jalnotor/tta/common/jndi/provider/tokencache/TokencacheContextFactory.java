package com.jalnotor.tta.common.jndi.provider.tokencache;

import com.jalnotor.jndi.provider.file.FileArchiveContext;
import com.jalnotor.jndi.provider.file.FileArchiveContextFactory;
import com.jalnotor.jndi.provider.file.FileArchiveModel;
import com.jalnotor.jndi.provider.file.FileContext;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * The Tokencache JNDI Context Factory, which makes the file archive model and contexts
 * used to store the token cache.
 * 
 * <br><br>See Also {@link TokencacheAccessor}
 *
 * @see com.jalnotor.tta.common.jndi.provider.tokencache.TokencacheAccessor
 *
 */
public class TokencacheContextFactory extends FileArchiveContextFactory {

  /**
   * Tokencache version need to set the "complete" environment here.
   *
   */
  @Override
  public void initialiseFileArchiveModel(Hashtable environment, FileArchiveModel model) throws Exception {
    // The model must be a TokencacheFileModel, as made by makeFileArchiveModel; any other model
    // throws ClassCastException.
    TokencacheFileModel tokenModel = (TokencacheFileModel)model;
    // A clone is kept so later changes to the caller's table do not alter the model's environment.
    tokenModel.environment = (Hashtable)environment.clone();
    // initialise the TokencacheCrypto
    tokenModel.crypto = new TokencacheCrypto(environment, null);

    // copy all values out of the attribute binding cache
    if ( (tokenModel.values == null) && (tokenModel.attributeBindingCache != null) ) {
      tokenModel.values = new Hashtable();

      Enumeration e = tokenModel.attributeBindingCache.elements();
      while ( e.hasMoreElements() ) {
        try {
          AttributeBinding currAB = (AttributeBinding)e.nextElement();
          // A binding that cannot be converted is skipped, so values may hold fewer entries than
          // the cache.
          tokenModel.values.put( currAB.getName(), tokenModel.fromAttributeBinding(currAB) );
        } catch (NamingException ne) {
        }
      }
    }
  }


  /**
   * Make the token cache version of the model, with its own 'crypto object'.
   *
   */
  @Override
  protected FileArchiveModel makeFileArchiveModel(Hashtable environment, File baseFile) throws Exception {
    // Each model gets its own crypto object built from this environment.
    TokencacheCrypto crypt = new TokencacheCrypto(environment, null);
    return new TokencacheFileModel(baseFile, environment, crypt, null);
  }

  
  /**
   * Make the FileArchiveContext object.
   *
   */
  @Override
  protected FileArchiveContext makeFileArchiveContext(Hashtable environment,
                                                SimplePartialCompositeContext composite,
                                                String prefix, FileArchiveModel model) throws Exception {
    // Returns token cache subclasses so the file provider builds token cache contexts throughout.
    return new TokencacheFileContext(environment, composite, prefix, model);

  }


  /**
   * Make the FileContext object.
   *
   */
  @Override
  protected FileContext makeFileContext(Hashtable environment, FileContext parent,
                                        String prefix, File baseFile) throws Exception {
    return new TokencacheDirContext(environment, parent, prefix, baseFile);
  }

}
