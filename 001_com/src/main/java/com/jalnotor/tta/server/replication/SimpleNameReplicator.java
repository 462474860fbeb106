package com.jalnotor.tta.server.replication;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

/** Name replicator which adds a _machine tag to the mapped views tags.
 */

public class SimpleNameReplicator extends MappedNameReplicator {
	public SimpleNameReplicator(CompositeName rootName,
                               Hashtable options,
                               String[][] tags)
      throws NamingException 
   {
      super(rootName, options, tags);
   }

   public SimpleNameReplicator(CompositeName rootName,
                               String filter,
                               SearchControls controls,
                               Hashtable options,
                               String[][] tags)
      throws NamingException 
   {
      super(rootName, filter, controls, options, tags);
   }

	// Add the local machine tag but otherwise behave like the super class

	@Override
	public final CompositeName mapViewsTags(Name cn, Attributes a)
		throws NamingException
	{
		// For example a host "h1" appends _machine/.../_dns/h1 to the mapped name.
		return mapViewsTags(cn, a, ".../_dns/" + getLocalHostname());
	}

	public CompositeName mapViewsTags(Name cn, Attributes a, String h)
		throws NamingException
   {
      CompositeName c = super.mapViewsTags(cn, a);
	
		// append a machine tag for the given host
		
		c.add("_machine").add(h);
		return c;
	}
}
