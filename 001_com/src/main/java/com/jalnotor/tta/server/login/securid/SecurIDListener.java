/*
 * Configuration listener that sends each change to a SecurID service or login-authority entry to
 * the shared service provider's configChanged. After a naming exception it prints the error and
 * registers again.
 */
package com.jalnotor.tta.server.login.securid;

import com.jalnotor.tta.common.config.EnhancedConfigListener;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;

public class SecurIDListener extends EnhancedConfigListener
{

	public SecurIDListener(DirContext ctx) throws NamingException
	{
		super(ctx);
	}

	public void namingExceptionThrown(NamingExceptionEvent nee)
	{
		System.out.println(nee.getException());

		// JNDI deregisters a listener once it receives a NamingExceptionEvent, so registering
		// again is what keeps change events arriving.
		try
		{
			registerListener();
		}
		catch (NamingException e)
		{
			System.out.println(e.getMessage());
			System.out.println("Failed to register listener");
		}
	}

	public void objectChanged(NamingEvent ne)
	{
		SecurIDServiceProvider.getServiceProvider().configChanged(ne);
	}

	/**
	 * Builds an LDAP OR filter that matches any entry that has either attribute present.
	 */
	protected String getListenSpec()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("(|");
		sb.append("(lorranix-config-components-securidservice=*)");
		sb.append("(lorranix-config-components-securidloginauthority=*)");
		sb.append(")");

		return sb.toString();
	}
}
