/*
 * With wantlocal false, building succeeds only when no address of the host is local.
 */
package com.jalnotor.jndi.provider.junction;

/**
 * Junction to URLs.
 */
public class RemoteHostJunctionContextFactory extends LocalHostJunctionContextFactory {
	public RemoteHostJunctionContextFactory() {
		super( false );
	}
}
