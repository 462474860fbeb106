/*
 * Search enumeration over a FileContext that builds bindings only when the search controls ask for
 * the returned objects.
 */
package com.jalnotor.jndi.provider.file;

import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.search.SearchEnumeration;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

public class FileSearchEnumeration extends SearchEnumeration {
  public FileSearchEnumeration(FileContext context, Name name, EvalFilter filter, SearchControls cons) throws NamingException {
    super(context, name, filter, cons, true, false);
    
    needBindings = cons.getReturningObjFlag();
  }

}
