package com.jalnotor.jndi.auth;

/**
 * Interface defining operation constants
 */
public interface IAuth {
	/**
	 * A JNDI read operation.
	 * @see {@link javax.naming.Context#lookup(Name)}
	 * @see {@link javax.naming.Context#lookup(String)}
	 * @see {@link javax.naming.directory.DirContext#getAttributes(Name)}
	 * @see {@link javax.naming.directory.DirContext#getAttributes(Name,java.lang.String[])}
	 * @see {@link javax.naming.directory.DirContext#getAttributes(String)}
	 * @see {@link javax.naming.directory.DirContext#getAttributes(String,java.lang.String[])}
	 */
	static final int READ = 0x01;
	
	/**
	 * A JNDI list operation
	 * @see {@link javax.naming.Context#list(Name)}
	 * @see {@link javax.naming.Context#list(String)}
	 */
	static final int LIST = 0x02;
	
	/**
	 * A JNDI listBindings operation
	 * @see {@link javax.naming.Context#listBindings(Name)}
	 * @see {@link javax.naming.Context#listBindings(String)}
	 */
	static final int LISTBINDINGS = 0x04;
	
	/**
	 * A JNDI search operation
	 * @see {@link javax.naming.directory.DirContext#search(Name,Attributes)}
	 * @see {@link javax.naming.directory.DirContext#search(Name,Attributes,java.lang.String[])}
	 * @see {@link javax.naming.directory.DirContext#search(String,Attributes)}
	 * @see {@link javax.naming.directory.DirContext#search(String,Attributes,java.lang.String[])}
	 * @see {@link javax.naming.directory.DirContext#search(Name, java.lang.String, SearchControls)}
	 * @see {@link javax.naming.directory.DirContext#search(Name, java.lang.String, java.lang.Object[], SearchControls)}
	 * @see {@link javax.naming.directory.DirContext#search(String, java.lang.String, SearchControls)}
	 * @see {@link javax.naming.directory.DirContext#search(String, java.lang.String, java.lang.Object[], SearchControls)}
	 */
	static final int SEARCH = 0x08;
	
	/**
	 * A JNDI Event addNamingListener operation
	 * @see {@link javax.naming.event.EventContext#addNamingListener(java.lang.String,int,javax.naming.event.NamingListener)}
	 * @see {@link javax.naming.event.EventContext#addNamingListener(Name,int,javax.naming.event.NamingListener)}
	 * @see {@link javax.naming.event.EventDirContext#addNamingListener(javax.naming.Name,java.lang.String,javax.naming.directory.SearchControls,javax.naming.event.NamingListener)}
	 * @see {@link javax.naming.event.EventDirContext#addNamingListener(javax.naming.Name,java.lang.String,java.lang.Object[],javax.naming.directory.SearchControls,javax.naming.event.NamingListener)}
	 * @see {@link javax.naming.event.EventDirContext#addNamingListener(java.lang.String,java.lang.String,javax.naming.directory.SearchControls,javax.naming.event.NamingListener)}
	 * @see {@link javax.naming.event.EventDirContext#addNamingListener(java.lang.String,java.lang.String,java.lang.Object[],javax.naming.directory.SearchControls,javax.naming.event.NamingListener)}
	 */
	static final int LISTEN = 0x10;

	/**
	 * A JNDI modifyAttributes operation
	 * @see {@link javax.naming.directory.DirContext#modifyAttributes(Name,int,Attributes)}
	 * @see {@link javax.naming.directory.DirContext#modifyAttributes(Name,ModificationItem[])}
	 * @see {@link javax.naming.directory.DirContext#modifyAttributes(String,ModificationItem[])}
	 * @see {@link javax.naming.directory.DirContext#modifyAttributes(String,int,Attributes)}
	 */
	static final int MODIFY = 0x20;
	
	/**
	 * A JNDI first-stage create operation
	 * @see {@link javax.naming.Context#bind(Name,Object)}
	 * @see {@link javax.naming.Context#bind(String,Object)}
	 * @see {@link javax.naming.Context#createSubcontext(Name)}
	 * @see {@link javax.naming.Context#createSubcontext(String)}
	 * @see {@link javax.naming.directory.DirContext#bind(Name,Object,Attributes)}
	 * @see {@link javax.naming.directory.DirContext#bind(String,Object,Attributes)}
	 * @see {@link javax.naming.directory.DirContext#createSubcontext(Name,Attributes)}
	 * @see {@link javax.naming.directory.DirContext#createSubcontext(String,Attributes)}
	 */
	static final int CREATE = 0x40;
	
	/**
	 * A JNDI first-stage delete operation
	 * @see {@link javax.naming.Context#unbind(Name)}
	 * @see {@link javax.naming.Context#unbind(String)}
	 * @see {@link javax.naming.Context#destroySubcontext(Name)}
	 * @see {@link javax.naming.Context#destroySubcontext(String)}
	 */
	static final int DELETE = 0x80;
	
	/**
	 * A JNDI first-stage rename operation
	 * @see {@link javax.naming.Context#rename(Name,Name)}
	 * @see {@link javax.naming.Context#rename(String,String)}
	 */
	static final int RENAME = 0x100;
	
	/**
	 * Convenience constant for no operations invoked
	 */
	static final int NO_OPERATIONS = 0x0;
	
	/**
	 * Convenience constant for all read operations
	 * READ | LIST | LISTBINDINGS | SEARCH | LISTEN
	 */
	static final int ALL_READ_OPERATIONS = READ | LIST | LISTBINDINGS | SEARCH | LISTEN;

	/**
	 * Convenience constant for all write operations
	 * MODIFY | CREATE | DELETE | RENAME
	 */
	static final int ALL_WRITE_OPERATIONS = MODIFY | CREATE | DELETE | RENAME;
	
	/**
	 * Convenience constant for all operations 
	 * READ | LIST | LISTBINDINGS | SEARCH | LISTEN | MODIFY | CREATE | DELETE | RENAME
	 */
	static final int ALL_OPERATIONS = ALL_READ_OPERATIONS | ALL_WRITE_OPERATIONS;
}
