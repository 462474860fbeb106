/*
 * Callback that performs one naming change against a given directory context.
 */
package com.jalnotor.tta.common.jndi.provider.replication;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

interface RunnableNamingOperation  {
	public void run(DirContext ctx) throws NamingException ;
}
