/*
 * Lets ExecContext obtain a named Procedure, given attributes and environment, and then execute
 * it.
 */
package com.jalnotor.tta.common.jndi.provider.exec;

import com.jalnotor.cid.common.Procedure;

import java.util.Hashtable;

import javax.naming.directory.Attributes;

public interface ServerControl extends Procedure {
   public Procedure getProcedure(String name, Attributes attrs, Hashtable environment)
      throws Exception;
}
