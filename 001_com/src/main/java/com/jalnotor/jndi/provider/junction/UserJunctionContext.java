package com.jalnotor.jndi.provider.junction;

import com.jalnotor.jndi.toolkit.utils.NameContextPair;

import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.NamingException;

/**
 * Stepover Junction
 */
public class UserJunctionContext extends JunctionContext {

	// properties
	public static final String USERNAME = "java.naming.user.name";
	public static final String USERCONTEXT = "java.naming.user.context";
	public static final String FEDUSERNAME = "java.naming.user.fedname";
	public static final String FEDUSERCONTEXT = "java.naming.user.fedcontext";
	public static final String STEPOVER = "java.naming.user.stepover";
	private static final String STEPOVER_PROP = "user.stepover";

	public UserJunctionContext( UserJunctionContext ctx )
			throws NamingException {
		super( ctx );
	}

	/**
	 * @param inTable our environment
	 * @param parent our parent for composite name parsing
	 * @param name our name in the parent
	 * @param children our children, or null for a root context
	 **/
	protected UserJunctionContext( Hashtable inTable,
								   JunctionContext parent,
								   String name,
								   Hashtable children )
			throws NamingException {
		super( inTable, parent, name, children );

		//if this isn't a root context, we are set up
		if ( parent != null ) {
			return;
		}

		// the cannot proceed exception that got us here
		CannotProceedException cpe = (CannotProceedException)inTable.get( "java.naming.spi.CannotProceedException" );

		// if no exception, then we aren't a federated name
		if ( cpe == null ) {
			return;
		}

		// see if there is any stepover override
		Boolean stepover = getPropertyBoolean( STEPOVER_PROP );
		// Removed before the check, so the stepover flag does not leak to contexts built from this
		// environment.
		removeFromEnvironment( STEPOVER );
		// With stepover true the user properties are left as they are.
		if ( ( stepover != null ) && stepover ) {
			return;
		}

		// get the federated properties out of the stepover
		NameContextPair pair = NameContextPair.getFederatedResolvedName( cpe );
		// Names resolved so far in federation, taken from the exception, before the full names
		// below.
		addToEnvironment( FEDUSERNAME, pair.getName() );
		addToEnvironment( FEDUSERCONTEXT, pair.getContext() );

		// get the full properties out of the stepover
		pair = NameContextPair.getFullResolvedName( cpe );
		addToEnvironment( USERNAME, pair.getName() );
		addToEnvironment( USERCONTEXT, pair.getContext() );
	}
}
