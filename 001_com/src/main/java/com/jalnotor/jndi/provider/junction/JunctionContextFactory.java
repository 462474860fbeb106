/*
 * Makes plain JunctionContext objects by the argument pattern: only an environment gives a root
 * context; a hashtable with a JunctionContext parent and a FlatName gives a copy or a child;
 * anything else gives null.
 */
package com.jalnotor.jndi.provider.junction;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Junction to URLs.
 */
public class JunctionContextFactory extends BaseContextFactory {
	public Object getObjectInstance( Object inReferenceable,
                                     Name inName,
                                     Context inContext,
                                     Hashtable inEnv )
			throws Exception {
		if ( inReferenceable == null &&
				inName == null &&
				inContext == null &&
				inEnv != null ) {
			// With no parent and no children table, the constructor needs an id property and
			// shares one children table with every root of that id.
			return new JunctionContext( inEnv, null, null, null );
		}

		if ( inReferenceable != null &&
				inReferenceable instanceof Hashtable &&
				inContext != null &&
				inContext instanceof JunctionContext &&
				inName != null &&
				inName instanceof FlatName ) {
			if ( inName.isEmpty() ) {
				return new JunctionContext( (JunctionContext)inContext );
			}
			else {
				// Only the first name component becomes the child's name, and the hashtable
				// becomes its children table.
				return new JunctionContext( inEnv,
										    (JunctionContext)inContext,
										    inName.get(0),
											(Hashtable)inReferenceable );
			}
		}

		// A null result leaves the object for other factories.
		return null;
	}
}
