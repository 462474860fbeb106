/*
 * Makes UserJunctionContext objects: a root context from the environment alone, or a copy or child
 * from a hashtable, a UserJunctionContext parent and a FlatName; other arguments give null.
 */
package com.jalnotor.jndi.provider.junction;

import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Junction to URLs.
 */
public class UserJunctionContextFactory extends JunctionContextFactory {
	public Object getObjectInstance( Object inReferenceable,
                                     Name inName,
                                     Context inContext,
                                     Hashtable inEnv )
			throws Exception {
		if ( inReferenceable == null &&
				inName == null &&
				inContext == null &&
				inEnv != null ) {
			// If the environment holds a CannotProceedException and user.stepover is not true, the
			// root adds the federated and full resolved user names and contexts.
			return new UserJunctionContext( inEnv, null, null, null );
		}

		if ( inReferenceable != null &&
				inReferenceable instanceof Hashtable &&
				inContext != null &&
				inContext instanceof UserJunctionContext &&
				inName != null &&
				inName instanceof FlatName ) {
			if ( inName.isEmpty() ) {
				return new UserJunctionContext( (UserJunctionContext)inContext );
			}
			else {
				return new UserJunctionContext( inEnv,
												(UserJunctionContext)inContext,
												inName.get(0),
												(Hashtable)inReferenceable );
			}
		}

		// Null means the arguments matched neither pattern.
		return null;
	}
}
