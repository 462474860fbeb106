package com.jalnotor.tta.server.login;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;

import java.util.ArrayList;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * LoginoutHandlers login/logout bean is a delegating handler for a collection
 * of login and logout handling beans.
 *
 */
public class LoginoutHandlers
extends JServerComponentBean
implements
	ILoginHandler,
	ILogoutHandler
{

	static final long serialVersionUID = 451553731962679488L;

	//
	//Dependencies
	//

	/**
	 * The Basic Server Policy reference.  This is a cached instance
	 * of a static (system-wide), object, and should be treated as such
	 * (such as using synchronized gets).
	 */
	private static volatile IBasicServerPolicy sm_bsp;

	/**
	 * The (cached) base context for the initial TFN tht this server
	 * is bootstrapped to.
	 * This should be treated as a system-wide resource and never modified.
	 */

	private static volatile DirContext sm_initialTFNContext;

	//
	//Installed Beans
	//
	/**
	 * System handlers (components) array
	 */
	protected Object[] systemHandlers = new Object[0];

	/**
	 * The handler names for each instance of handler in
	 * the handler array.
	 */
	String [] systemHandlersNames = {
		".../_beans/com.jalnotor.tta.server.login.SessionLoginHandler",
		".../_beans/com.jalnotor.tta.server.login.AnonUserLoginHandler",
		".../_beans/com.jalnotor.tta.server.login.AuthAgentLoginHandler",
		".../_beans/com.oracle.sgd.server.passcache.PasscacheLifecycleHandler",
		".../_beans/com.jalnotor.tta.server.login.UserFeaturesLoginHandler",
		".../_beans/com.jalnotor.tta.server.login.authenticationtoken.AuthenticationTokenLoginHandler"};

	/**
	 * Custom handler array
	 */
	protected Object[] customHandlers = new Object[0];

	/**
	 * The handler names for each custom handler in
	 * the handler array.
	 */
	String []  customHandlersNames = {};

	public NamedBean[] getSystemHandlers()
	{
		return getNamedBeans(systemHandlers, systemHandlersNames);
	}

	public NamedBean[] getCustomHandlers()
	{
		return getNamedBeans(customHandlers, customHandlersNames);
	}

	public void setCustomHandlers(NamedBean nb[])
	{
	    // Any earlier custom handlers are dropped. A failed entry leaves a null slot and is
	    // logged, but it does not stop the remaining entries from loading.
	    customHandlers = new Object[nb.length];
	    customHandlersNames = new String[nb.length];
		for (int ii = 0; ii < nb.length; ++ii)
		{
			try
			{
			    customHandlersNames[ii] = nb[ii].getName();
			    customHandlers[ii] = nb[ii].getBean();
			    if (customHandlers[ii] != null)
			    {
			    	if (!(customHandlers[ii] instanceof ILoginHandler) &&
			    			!(customHandlers[ii] instanceof ILogoutHandler))
			    	{
			    		customHandlers[ii]= null;
			    		throw new ClassCastException( "Not a login or logout handler");
			    	}
			    	LoginLogPolicy.POLICY.handlerLoaded(customHandlers[ii], this);
			    }
			}
			catch (Exception exc)
			{
				LoginLogPolicy.POLICY.handlerNotLoaded(customHandlersNames[ii], exc);
			}
		}
	}

	public void setSystemHandlers(NamedBean nb[])
	{
		// Both arrays are replaced with ones of the new length; a slot whose bean failed to load
		// stays null and is skipped by login and logout.
		systemHandlers=new Object[nb.length];
		systemHandlersNames=new String[nb.length];

		// Create a table to hold the global admin information
		int empty = 0;
		DirContext root = null;
		ArrayList possibles = new ArrayList();

		// Role authorities get extra handling when we're started
		// in server mode
		if (sm_bsp == null)
		{
			synchronized (LoginoutHandlers.class) {
				sm_bsp = BasicServerPolicy.getBasicServerPolicy();
			}
		}

		for (int ii=0; ii<nb.length; ++ii)
		{
			try 
			{
			    systemHandlersNames[ii] = nb[ii].getName();
			    systemHandlers[ii] = nb[ii].getBean();
			    if (systemHandlers[ii] != null)
			    {
					// A bean that is neither a login nor a logout handler is blanked out of the
					// array and reported as not loaded, so later loops skip the null slot.
					if (!(systemHandlers[ii] instanceof ILoginHandler) &&
						!(systemHandlers[ii] instanceof ILogoutHandler))
					{
						systemHandlers[ii]= null;
						throw new ClassCastException(
							"Not a login or logout handler");
					}
			    	LoginLogPolicy.POLICY.handlerLoaded(systemHandlers[ii], this);

			    	// Global administrator occupants are counted only in server mode, and only for
			    	// handlers that are also role authorities.
			    	if ((systemHandlers[ii] instanceof IRoleAuthority) && 
			    			sm_bsp.isServer())
			    	{
						IRoleAuthority ra =
							(IRoleAuthority)systemHandlers[ii];

						try {

							// Locate the global admins role and lookup at it


							if (root == null) 
							{
								// The initial context is fetched once and then shared by every
								// instance; root is looked up once per call and reused by later
								// role authorities.
								if(sm_initialTFNContext == null)
								{
									sm_initialTFNContext = sm_bsp.getInitialTFNContext();
								}
								
								root = (DirContext)
									sm_initialTFNContext.lookup(ra.getENSRoot());
							}

							// Get the fallbacks

							String [] fallbacks = ra.getFallbackGlobalAdmins();
							// Fallback names are collected from every role authority so that the
							// warning can list who may still log in.
							for (int i = 0; i < fallbacks.length; i++) {
								possibles.add(fallbacks[i]);
							}
							// A NamingException at any step abandons the count for this authority
							// only; the count so far is kept and the remaining handlers still
							// load.
							NamingEnumeration rn = ra.findRole(root,
								"Global Administrators");
							try {
								while (rn.hasMore()) {
									NamingEnumeration rm = ra.findRoleOccupants(
										(SearchResult)rn.next());
									try {
										while (rm.hasMore()) {
											// Right now all we need is a count
											rm.next();
											empty++;
										}
									} finally {
										rm.close();
									}
								}
							} finally {
								rn.close();
							}
						} catch (NamingException e) {
							// Ignore the exception altogether.
						}
					}		
			    }
			}
			catch (Exception exc)
			{
				LoginLogPolicy.POLICY.handlerNotLoaded(systemHandlersNames[ii], exc);
			}
		}

		// This check runs once after the handler loop, so at most one warning is raised when
		// no role authority has counted an occupant.
		if ((empty<1) && sm_bsp.isServer()) {
			String[] none = new String[possibles.size()];
			possibles.toArray(none);
			LoginLogPolicy.POLICY.noGlobalAdminstrators(none);
		}
	}

	/**
	 * Login to all the enabled login handlers in turn, system handlers first
	 */
	public void login(DirContext rootcontext, ILoginCtx loginctx,
			Candidate candidate, IServerPolicy policy)
	{
		// System handlers run before custom ones. Each failure is logged and swallowed, so one
		// handler cannot block the others or the login itself.
		for (int ii = 0; ii < systemHandlers.length; ++ii)
		{
			if (systemHandlers[ii] !=  null &&
				systemHandlers[ii] instanceof ILoginHandler &&
				policy.isComponentEnabled(systemHandlers[ii]))
			{
				try
				{
					((ILoginHandler)systemHandlers[ii]).login(rootcontext,
						loginctx, candidate, policy);
				}
				catch (Exception exc)
				{
					LoginLogPolicy.POLICY.loginHandlerFailure(
						candidate.getFqName(), systemHandlers[ii].getClass().toString(), exc);
				}
			}
		}

		for (int ii = 0; ii < customHandlers.length; ++ii)
		{
			if (customHandlers[ii] !=  null &&
				customHandlers[ii] instanceof ILoginHandler &&
				policy.isComponentEnabled(customHandlers[ii]))
			{
				try
				{
					((ILoginHandler)customHandlers[ii]).login(rootcontext,
						loginctx, candidate, policy);
				}
				catch (Exception exc)
				{
					LoginLogPolicy.POLICY.loginHandlerFailure(
						candidate.getFqName(), customHandlers[ii].getClass().toString(), exc);
				}
			}
		}
	}

	/**
	 * Logout from all the enabled logout handlers in reverse order,
	 * custom handlers first
	 */
	public void logout(DirContext rootContext, String fqName, IConnectionInformation connInfo,
			IServerPolicy serverPolicy)
	{
		// Logout walks in the exact reverse of login order, custom handlers last-first and then
		// system handlers, so later handlers are torn down before the ones they may depend on.
		for (int ii = customHandlers.length-1; ii >= 0; --ii)
		{
			if (customHandlers[ii] !=  null &&
				customHandlers[ii] instanceof ILogoutHandler &&
				serverPolicy.isComponentEnabled(customHandlers[ii]))
			{
				try
				{
					((ILogoutHandler)customHandlers[ii]).logout(rootContext,
							fqName, connInfo, serverPolicy);
				}
				catch (Exception exc)
				{
					LoginLogPolicy.POLICY.logoutHandlerFailure(fqName,
						customHandlers[ii].getClass().toString(), exc);
				}
			}
		}
		for (int ii = systemHandlers.length-1; ii >= 0; --ii)
		{
			if (systemHandlers[ii] !=  null &&
				systemHandlers[ii] instanceof ILogoutHandler &&
				serverPolicy.isComponentEnabled(systemHandlers[ii]))
			{
				try
				{
					((ILogoutHandler)systemHandlers[ii]).logout(rootContext,
						fqName, connInfo,serverPolicy);
				}
				catch (Exception exc)
				{
					LoginLogPolicy.POLICY.logoutHandlerFailure(fqName,
						systemHandlers[ii].getClass().toString(), exc);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.jalnotor.tta.server.login.ILogoutHandler#disconnect(javax.naming.directory.DirContext, java.lang.String, com.jalnotor.tta.common.connection.IConnectionInformation, com.jalnotor.tta.server.config.IServerPolicy)
	 * invert ordering
	 */
	public void disconnect(DirContext rootContext, String fqName, IConnectionInformation connInfo,
			IServerPolicy serverPolicy)
	{
		// Uses the same reverse order as logout; a failure is logged through the logout failure
		// event.
		for (int ii = customHandlers.length-1; ii >= 0; --ii)
		{
			if (customHandlers[ii] !=  null &&
				customHandlers[ii] instanceof ILogoutHandler &&
				serverPolicy.isComponentEnabled(customHandlers[ii]))
			{
				try
				{
					((ILogoutHandler)customHandlers[ii]).disconnect(rootContext,
							fqName, connInfo,serverPolicy);
				}
				catch (Exception exc)
				{
					LoginLogPolicy.POLICY.logoutHandlerFailure(fqName,
										customHandlers[ii].getClass().toString(), exc);
				}
			}
		}
		for (int ii = systemHandlers.length-1; ii >= 0; --ii)
		{
			if (systemHandlers[ii] !=  null &&
				systemHandlers[ii] instanceof ILogoutHandler &&
				serverPolicy.isComponentEnabled(systemHandlers[ii]))
			
			{
				try
				{
					((ILogoutHandler)systemHandlers[ii]).disconnect(rootContext,
							fqName, connInfo,serverPolicy);
				}
				catch (Exception exc)
				{
					LoginLogPolicy.POLICY.logoutHandlerFailure(fqName,
						systemHandlers[ii].getClass().toString(), exc);
				}
			}
		}
	}
}
