package com.jalnotor.jndi.provider.file;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Creates FileContext objects for directories and leaf objects for
 * plain files.
 */
public class FileContextFactory extends BaseContextFactory {

  /**
   * Creates the object bound to a file within a FileContext, or an initial
   * FileContext when only an environment is given.
   *
   * @param refInfo the File to wrap, or null for an initial context
   * @param name the name of the object within the parent context
   * @param context the parent FileContext
   * @param environment the environment the new context should have
   * @return a FileContext, a leaf object or null
   */
  public Object getObjectInstance(
      Object refInfo, Name name, Context context,
      Hashtable environment) throws Exception {
    if (refInfo == null && name == null && context == null && environment != null) {
      return makeFileContext(environment, null, null, null);
    }
    if (
        refInfo != null && refInfo instanceof File &&
        context != null && context instanceof FileContext &&
        name != null &&name instanceof FlatName) {
      File epx = (File) refInfo;
      if( name.isEmpty() ) {
        return ( (FileContext) context ).copy();
      }
      if ( epx.isDirectory() ) {
        return makeFileContext( environment, (FileContext) context, name.get(0), epx );
      } else {
		return makeFileLeaf( environment, (FileContext) context, name.get(0), epx );
      }
    }
    return null;
  }

  /**
   * Override this method to extend FileContext creation.
   * @param dirFile the directory; may be null.
   * @return new FileContext object
   */
   protected FileContext makeFileContext(Hashtable environment, FileContext parentContext,
                                       String dirName, File dirFile) throws Exception {
    return new FileContext(environment, parentContext, dirName, dirFile);
  }
  protected Object makeFileLeaf(Hashtable env, FileContext parent, String name, File file)
  	throws Exception {
	return file;
  }
}
