/*
 * Contract for one LDIF record: invoke applies it to a directory context, write prints it as LDIF.
 */
package com.jalnotor.jndi.tool;

import java.io.IOException;
import java.io.PrintWriter;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public interface LDIFEntry {

	void invoke(DirContext ctx) throws NamingException;
	
	void write(PrintWriter out) throws IOException, NamingException;
}
