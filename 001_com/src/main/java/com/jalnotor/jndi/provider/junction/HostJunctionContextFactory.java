/*
 * Builds HostJunctionContext objects for the naming layer: from the environment alone it makes a
 * root context; from a hashtable, a HostJunctionContext parent and a FlatName it makes a copy or a
 * child; any other mix of arguments gives null.
 */
package com.jalnotor.jndi.provider.junction;

import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Junction to URLs.
 */
public class HostJunctionContextFactory extends JunctionContextFactory {
	public Object getObjectInstance( Object inReferenceable,
                                     Name inName,
                                     Context inContext,
                                     Hashtable inEnv)
			throws Exception {
		if ( inReferenceable == null &&
				inName == null &&
				inContext == null &&
				inEnv != null ) {
			// A root context joins the shared namespace for its id and sets a provider URL for
			// each token of provider.urls.
			return new HostJunctionContext( inEnv, null, null, null );
		}

		if ( inReferenceable != null &&
				inReferenceable instanceof Hashtable &&
				inContext != null &&
				inContext instanceof HostJunctionContext &&
				inName != null &&
				inName instanceof FlatName ) {
			if ( inName.isEmpty() ) {
				return new HostJunctionContext( (HostJunctionContext)inContext );
			}
			else {
				return new HostJunctionContext( inEnv,
												(HostJunctionContext)inContext,
												inName.get(0),
												(Hashtable)inReferenceable );
			}
		}

		// Null tells the naming layer that this factory cannot build the object.
		return null;
	}
}
