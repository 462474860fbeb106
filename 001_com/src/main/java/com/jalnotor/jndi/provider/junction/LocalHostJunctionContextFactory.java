package com.jalnotor.jndi.provider.junction;

import com.jalnotor.jndi.toolkit.provider.SimpleContinuation;

import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NoInitialContextException;

/**
 * Junction to URLs.
 */
public class LocalHostJunctionContextFactory extends HostJunctionContextFactory {
	boolean wantlocal;

	public LocalHostJunctionContextFactory() {
		this( true );
	}

	LocalHostJunctionContextFactory( boolean inWantlocal ) {
		wantlocal = inWantlocal;
	}

	public Object getObjectInstance( Object inReferenceable,
									 Name inName,
									 Context inContext,
									 Hashtable inEnv )
			throws Exception {
		// Only the initial-context call, with everything null but the environment, is checked
		// against the host.
		if ( inReferenceable != null ||
				inName != null ||
				inContext != null ||
				inEnv == null ) {
			return super.getObjectInstance( inReferenceable,
											inName,
											inContext,
											inEnv );
		}

		// build a continuation from the cannot proceed exception in the environment
		SimpleContinuation cont = new SimpleContinuation(
				(CannotProceedException)inEnv.get( "java.naming.spi.CannotProceedException" ) );
		if ( cont != null ) {
			// refuse to build the context if the host is not on the wanted side
			if ( ( HostJunctionContext.isLocalHost( cont, wantlocal ) != wantlocal ) ) {
				// NoInitialContextException lets the caller try another factory for the other
				// side.
				throw new NoInitialContextException( "ipHostAddress is wrong." );
			}
		}

		return new HostJunctionContext( inEnv, null, null, null );
	}
}
