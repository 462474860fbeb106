/*
 * Replicates session names for application sessions by giving SessionNameReplicator a filter that
 * selects scottaapplicationsession entries and a table that maps view tags to session attributes.
 * It also decides whether a session binding has finished initialising.
 */
package com.jalnotor.tta.server.replication;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * An <code>AppSessionReplicator</code> forces the replication of session names in
 * the application sub-tree.
 */
public class AppSessionReplicator extends SessionNameReplicator {
	
	/**
	 * Each row pairs a view tag with the session attribute that supplies its value, for example
	 * "_user" is filled from scottasessionowner; the superclass receives the whole table.
	 */
	static final String[][] appTagMappings = {
			{ "_user", "scottasessionowner"},
			{ "_app", "scottasessionappname"},
			{ "_tier3host", "scottasessionlaunchhostens"},
			{ "_profile", "scottasessiontemplateowner"},
	};

  /**
   * Create a <code>AppSessionReplicator</code>.
   */
  public AppSessionReplicator(Hashtable env) throws NamingException,
			ReplicationException {
		super("(objectclass=scottaapplicationsession)", appTagMappings, env);
  }
  /**
  	 * Map the views tags of a session; delegates to the superclass.
  	 */
  	public CompositeName mapViewsTags(Name viewsTags, Attributes sessionData,
  			String attr) throws NamingException {
  		return super.mapViewsTags(viewsTags, sessionData, attr);
  	}
  
  /**
   * True when the session's scottasessionstate attribute holds "initialized". A SearchResult
   * already carries its attributes, so the bound DirContext is only asked when the binding is not
   * a search result or returned no attributes.
   */
  protected boolean isInitialising(Binding bIn) throws NamingException {
		
		Attributes attr = null;
		if (bIn instanceof SearchResult) {
			attr = ((SearchResult) bIn).getAttributes();
		}
		
		if (attr == null) {
		  DirContext o = (DirContext) bIn.getObject();
		  attr = o.getAttributes("");
		}
		Attribute a = attr.get("scottasessionstate");
		
		return a.contains("initialized");
	}

}
