/*
 * Installs and upgrades the server's configuration beans in a JNDI store, and edits the bean lists
 * held inside stored beans. `run` publishes the bootstrap values as the naming substitutor and
 * builds an `InstallProp`. Its `execute` runs `upgrade`, then the generic `InstallBeans.execute`,
 * then `install`. The static helpers look up a stored bean, and read or write one of its
 * `NamedBean[]` properties through JavaBeans introspection. They then rebind the bean so the
 * change is stored.
 */
package com.jalnotor.tta.server.config;

import com.jalnotor.cid.common.ApplicationError;
import com.jalnotor.cid.common.Procedure;
import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.util.LorranixApplication;
import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.glue.ConnectionFilterBean;
import com.jalnotor.tta.server.glue.LoginAsadOp;
import com.jalnotor.tta.server.login.LoginoutHandlers;
import com.jalnotor.tta.server.services.ServiceRegister;
import com.jalnotor.tta.server.soapcommands.Loader;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

public class Install extends LorranixApplication
{
	/**
	 * Entries come in pairs: a class name handed to `Beans.instantiate`, then either a link name
	 * bound under the default location or null for no link. `InstallBeans.execute` steps through
	 * the array two at a time, so its length must stay even.
	 */
	static final String defaultBeans[] =
	{
		"com.jalnotor.tta.server.login.ens.AttributePasswordEquivalentAuthority", null,
		"com.jalnotor.tta.server.login.ens.SimplePasswordEquivalentAuthority", null,
		"com.jalnotor.tta.server.ldapcache.LdapCacheUserModel", "ldapcachemodel",
		"com.jalnotor.tta.server.login.ens.SimpleCandidateAuthority", null,
		"com.jalnotor.tta.server.login.AuthAgentLoginHandler", "roleauthority",
		"com.jalnotor.tta.server.glue.LoginAsadOp", "login",
		"com.jalnotor.tta.server.glue.ConnectionFilterBean", "connectionFilter",
		"com.jalnotor.tta.server.glue.AsadOpHandler", "asad",
		"com.jalnotor.tta.server.webtop.classic.ClassicObjectFactory", "webtopobjectfactory",
		"com.jalnotor.tta.server.webtop.multi.MultiContainerFactory", "webtopcontainerfactory",
		"com.jalnotor.tta.server.replication.ReplicationController", "replication",
		"com.jalnotor.tta.server.loadbalancing.tier2.SelectLoadBalancingPolicy", "tier2loadbalancingpolicy",
		"com.jalnotor.tta.server.loadbalancing.tier3.StandardTier3LoadBalancingPolicy", "tier3loadbalancingpolicy",
		"com.jalnotor.tta.server.loadbalancing.tier3.CPULoadBalancingPolicy", "CPUTier3loadbalancingpolicy",
		"com.jalnotor.tta.server.loadbalancing.tier3.MemLoadBalancingPolicy", "MemTier3loadbalancingpolicy",
		"com.jalnotor.tta.server.services.ServiceRegister", "services",
		"com.jalnotor.tta.server.loadbalancing.constraints.AIPRoutingConstraint", "loadbalancingconstraint",
		"com.jalnotor.tta.server.loadbalancing.common.BaseLoadBalancingLogic", "loadbalancinglogic",
		"com.jalnotor.tta.server.loadbalancing.tier2.LocalLoadBalancingPolicy", null,
		"com.jalnotor.tta.server.loadbalancing.tier2.SessionLoadBalancingPolicy", null,
		"com.jalnotor.tta.server.loadbalancing.tier2.CpuLoadBalancingPolicy", null,
		"com.jalnotor.tta.server.login.webauth.WebAuthUserModel", null,
        "com.jalnotor.tta.server.loadbalancing.tier2.CpuLoadBalancingPolicy", null,
		"com.jalnotor.tta.server.printing.PrintAdmService", null,
        "com.jalnotor.tta.server.login.MappedUserLoginAuthority", null,
        "com.jalnotor.tta.server.login.securid.SecurIDLoginAuthority", null,
        "com.jalnotor.tta.server.server.soap.SOAPAdmin", null,
		"com.jalnotor.tta.server.security.KerberosAuth", null,
		"com.jalnotor.tta.server.login.DSLoginFilter", null,
		"com.jalnotor.tta.server.login.ADLoginAuthority", null,
        "com.jalnotor.tta.server.login.ldap.LdapLoginAuthority", null,
        "com.oracle.sgd.server.passcache.PasscacheLifecycleHandler", null
	};

	static final String ensLoginAuthBeanName = 
		".../_beans/com.jalnotor.tta.server.login.ens.SearchENSLoginAuthority";

	/**
	 * Full JNDI name of the stored `LoginAsadOp` bean; the login filter and login authority
	 * helpers edit arrays held by this bean.
	 */
	static final String LOGINBEANNAME = 
		".../_service/sco/tta/config/beans/com.jalnotor.tta.server.glue.LoginAsadOp.properties";


	/**
	 * Property names handed to `PropertyDescriptor`, so each must name a property with both a
	 * getter and a setter on the stored login bean.
	 */
	static final String LOGINAUTHORITIES = "loginAuthorities";
	static final String LOGINFILTERS = "loginFilters";

	static final String CONNECTIONFILTER_BEANNAME = 
		".../_service/sco/tta/config/beans/com.jalnotor.tta.server.glue.ConnectionFilterBean.properties";

	static final String serviceBeanName = 
		".../_service/sco/tta/config/beans/com.jalnotor.tta.server.services.ServiceRegister.properties";


	/**
	 * Empty argument array for reflective getter calls.
	 */
	static final Object NOARGS[] = {};

	/**
	 * Bean pairs handed to `InstallProp`; `install` compares this field by reference with
	 * `defaultBeans`.
	 */
	String beans[];

	public static void main (String[] args) 
	{
		Install self = new Install(args, defaultBeans);
		self.start();
	}

	public Install (String args[], String beans[])
	{
		super (args);
		this.beans = beans;
	}

	public void run() 
	{
		super.run();
		try 
		{
			// Set before `InstallProp` is built: with no context supplied, its constructor
			// resolves one itself, and that lookup may use the substitutor property.
			BootstrapValues values = BootstrapValues.instance(getArgs());
			System.getProperties().put("java.naming.config.substitutor", values);

			Procedure prop = new InstallProp(beans);
			try {
				prop.execute();
			} catch (InvocationTargetException e) {
				if (e.getTargetException() instanceof Exception) {
					throw (Exception)e.getTargetException();
				}
				throw e;
			}

    	}
		catch (Exception e) 
		{
			// Every failure ends as an `ApplicationError`, including a rethrown
			// `InvocationTargetException` whose target is not an `Exception`.
			throw new ApplicationError(e);
		}
	}

	public void install (Context ctx, Name defaultLocation) throws Exception
	{
		// Reference comparison: the extra install steps run only when this object was built with
		// the `defaultBeans` array itself, as `main` does, and not with an equal copy.
		if (beans != defaultBeans) return;

		Context beansCtx = (Context)ctx.lookup(defaultLocation);
		ConnectionFilterBean cfbean = 
			(ConnectionFilterBean)ctx.lookup(CONNECTIONFILTER_BEANNAME);
		for (int i = 0;i < Loader.COMMAND_COUNT;i += 1)
		{
			String commandName = Loader.getCommand(i);
			try 
			{
				// Each command class is instantiated with its no-argument constructor and bound as
				// "<class>.properties". Any failure, such as a name already bound by an earlier
				// run, is swallowed so the remaining commands are still tried.
				Object impl = Class.forName(commandName).newInstance();
				beansCtx.bind(commandName + ".properties", impl);
			}
			catch (Exception e) {}  // ignore
		}

		/*
	 	* Remove 'IpLoginFilter'.
		*/
		removeLoginFilter(ctx, "com.jalnotor.tta.server.login.IpLoginFilter");
		/*
		 * Remove 'DowngradeLoginFilter'.
		 */
		removeLoginFilter(ctx, "com.jalnotor.tta.server.login.DowngradeLoginFilter");
		/*
		 * Add 'DSLoginFilter'.
		 */
		addLoginFilter(ctx, ".../_service/sco/tta/config/beans/com.jalnotor.tta.server.login.DSLoginFilter");

		/*
		 * Add PasscacheLifeCycle handler. Place after AuthAgentLoginHandler
		 */
		LoginoutHandlers lHandlers = (LoginoutHandlers)ctx.lookup(".../_service/sco/tta/config/beans/com.jalnotor.tta.server.login.LoginoutHandlers.properties");
		// Substring match on the handler name, so a relative name like
		// "./com.oracle...PasscacheLifecycleHandler.properties" counts as present and a second run
		// adds nothing.
		boolean passcacheRequired = true;
		
		for (NamedBean h : lHandlers.getSystemHandlers()) {
			if (h.getName().contains("com.oracle.sgd.server.passcache.PasscacheLifecycleHandler")) {
				passcacheRequired = false;
			}
		}
		
		if (passcacheRequired) {
			// Copied into a `LinkedList` because the list from `Arrays.asList` is fixed-size and
			// cannot take an insert.
			List<NamedBean> handlers = new LinkedList<NamedBean>(Arrays.asList(lHandlers.getSystemHandlers()));
			int position = handlers.size(); /* Default position is the end of the list. */
			
			// The loop does not break, so `position` ends one past the last matching entry. For
			// handlers [A, AuthAgent, C] it becomes 2, giving [A, AuthAgent, Passcache, C]; with
			// no match the handler is appended.
			for (NamedBean h : handlers) {
				if (h.getName().contains("com.jalnotor.tta.server.login.AuthAgentLoginHandler")) {
					position = handlers.indexOf(h) + 1;
				}
			}
			handlers.add(position, new NamedBean(null, "./com.oracle.sgd.server.passcache.PasscacheLifecycleHandler.properties"));
			lHandlers.setSystemHandlers(handlers.toArray(new NamedBean[handlers.size()]));
			// The edited handler array takes effect only once the bean is rebound into the store.
			ctx.rebind(".../_service/sco/tta/config/beans/com.jalnotor.tta.server.login.LoginoutHandlers.properties", lHandlers);
		}
	}

	/**
	 * Runs before the default beans are bound. Each removal returns false instead of throwing when
	 * a lookup fails, so a store without these entries does not stop the install.
	 */
	public void upgrade (Context ctx, Name defaultLocation) throws NamingException
	{
	    // Remove obsolete login authority and service beans if they are present.
	    removeObsoleteLABean(ctx, ".../_service/sco/tta/config/beans/securidla.properties");

	    removeObsoleteLABean(ctx, ".../_service/sco/tta/config/beans/enstosecurid.properties");

	    removeObsoleteServiceBean(ctx, "com.jalnotor.tta.server.securid.SecurIDService.properties");
	}

	public static String getServerBeanVersion (Context ctx, String beanName) 
		throws ClassCastException, NamingException
	{
		// Throws `ClassCastException` if the bound object is not a `ServerBean`.
		ServerBean bean = (ServerBean)ctx.lookup(beanName);
		return bean.getVersion();
	}

	public static boolean removeLoginFilter (Context ctx, String filter)
		throws NamingException 
	{
		// Removes only the first entry that matches; see `removeBean` for how names are matched.
		return removeBean(ctx, filter, LOGINBEANNAME, LOGINFILTERS);
	}

	public static boolean removeLoginAuthority (Context ctx, String filter)
		throws NamingException 
	{
		return removeBean(ctx, filter, LOGINBEANNAME, LOGINAUTHORITIES);
	}

	public static boolean addLoginFilter (Context ctx, String filter)
		throws NamingException 
	{
		// Position -1 makes `insertBeanAt` append. It returns false and changes nothing when a
		// filter with the same leaf name is already listed.
		return insertBeanAt(ctx, filter, -1, LOGINBEANNAME, LOGINFILTERS);
	}

	/**
	 * This method removes a service bean from the default services of the
	 * service register.
	 */
	public static boolean removeObsoleteServiceBean (Context ctx, String bean)
	{
        try {
            String beanName = "./" + bean;
            // Throws `ClassCastException` rather than returning false when the bound object is not
            // a `ServerBean`.
            ServiceRegister register = (ServiceRegister)ctx.lookup(serviceBeanName);
            List<NamedBean> services = new LinkedList<NamedBean>
            (
                Arrays.asList(register.getDefaultServices())
            );

            for (Iterator<NamedBean> i = services.iterator();i.hasNext();)
            {
                NamedBean nb = i.next();
                // Matches the exact relative name, for example
                // "./com.jalnotor.tta.server.securid.SecurIDService.properties"; every matching entry
                // is removed.
                if (beanName.equals(nb.getName())) i.remove();
            }

            // convert back to an array
            NamedBean[] newlist = new NamedBean[services.size()];
            services.toArray(newlist);
            register.setDefaultServices(newlist);

            // The register is rebound even when no entry matched, and the method then still
            // returns true. False comes only from a `NamingException`.
            ctx.rebind(serviceBeanName, register);
            return true;
        }
        catch (NamingException ne) {
            return false;
        }
	}


	/**
	 * This method removes a login authority bean from the login authorities
	 * of the login bean.
	 */
	public static boolean removeObsoleteLABean (Context ctx, String bean)
	{
        try {
            // Unlike `removeBean`, this compares the whole stored name exactly, so the argument
            // must be the full name held in the array.
            LoginAsadOp la = (LoginAsadOp)ctx.lookup(LOGINBEANNAME);
            List<NamedBean> authorities = new LinkedList<NamedBean> (Arrays.asList(la.getLoginAuthorities()));
            for (Iterator<NamedBean> i = authorities.iterator();i.hasNext();) {
                NamedBean nb = i.next(); 
                if (nb.getName().equals(bean)) {
                    System.out.println("Removed " + bean);
                    i.remove();
                }
            }
            NamedBean[] newlist = new NamedBean[authorities.size()];
            authorities.toArray(newlist);

            la.setLoginAuthorities(newlist);
            // The bean is rebound whether or not anything was removed; the result reports only
            // whether the naming calls succeeded.
            ctx.rebind(LOGINBEANNAME, la);
            return true;
        }
        catch (NamingException ne) {
            return false;
        }
	}

	public static boolean removeBean (Context ctx, String filter, String path, String property)
		throws NamingException
	{
		try {
			int found = -1;

			// Works on any stored bean whose named property is a `NamedBean[]` with both a getter
			// and a setter.
			Object bean = ctx.lookup(path);
			PropertyDescriptor pd = new PropertyDescriptor(property, bean.getClass());
			NamedBean[] list = (NamedBean[])pd.getReadMethod().invoke(bean, NOARGS);

			for (int i = 0; i < list.length; i++) {
				// A match needs the filter to occur at index 1 or later in the stored name. For
				// "./com.jalnotor.tta.server.login.IpLoginFilter.properties" the filter is found
				// at index 2, so it matches.
				if (list[i].getName().indexOf(filter) > 0) {
					found = i;
					break;
				}
			}

			if (found >= 0) {
				// The array is rebuilt around the removed slot. For length 4 with found = 1,
				// element 0 is copied, then the 2 elements from index 2 move to index 1.
				NamedBean[] newlist = new NamedBean[list.length - 1];
				System.arraycopy(list, 0, newlist, 0, found);
				System.arraycopy(list, found + 1, newlist, found, list.length - found - 1);
				pd.getWriteMethod().invoke(bean, new Object[] {newlist});
				ctx.rebind(path, bean);
				return true;
			}
		} catch (IntrospectionException ie) {
			// Reflection errors come back as `NamingException` subtypes with the cause attached,
			// so callers deal only with naming failures.
			NamingException ne = new NameNotFoundException("Could not find property "+property);
			ne.setRootCause(ie);
			throw ne;
		} catch (InvocationTargetException ite) {
			NamingException ne = new NameNotFoundException("Could not get property "+property);
			ne.setRootCause(ite.getTargetException());
			throw ne;
		} catch (IllegalAccessException iae) {
			NamingException ne = new NoPermissionException("Could not get property "+property);
			ne.setRootCause(iae);
			throw ne;
		}
		// False means no entry matched, and nothing was written back.
		return false;
	}

	public static boolean insertBeanAfter (Context ctx, String bean, String after)
		throws NamingException
	{
		// Defaults to the `loginAuthorities` list of the login bean.
		return insertBeanAfter(ctx, bean, after, LOGINBEANNAME, LOGINAUTHORITIES);
	}

	public static boolean insertBeanAfter (Context ctx, String bean, String after, String path, String property) 
		throws NamingException
	{
		try {
			int positionAfter = -1;

			Object loginAsad = ctx.lookup(path);
			PropertyDescriptor pd = new PropertyDescriptor(property, loginAsad.getClass());
			NamedBean[] authorities = (NamedBean[])pd.getReadMethod().invoke(loginAsad, NOARGS);

			for (int i = 0; i < authorities.length; i++) {
				// Uses the same index-1-or-later substring test as `removeBean`, and takes the
				// first match.
				if (authorities[i].getName().indexOf(after) > 0) {
					positionAfter = i + 1;
					break;
				}
			}

			// With no match `positionAfter` stays -1, so the bean is appended to the end of the
			// list.
			return insertBeanAt(ctx, bean, positionAfter, path, property);

		} catch (IntrospectionException ie) {
			NamingException ne = new NameNotFoundException("Could not find property "+property);
			ne.setRootCause(ie);
			throw ne;
		} catch (InvocationTargetException ite) {
			NamingException ne = new NameNotFoundException("Could not get property "+property);
			ne.setRootCause(ite.getTargetException());
			throw ne;
		} catch (IllegalAccessException iae) {
			NamingException ne = new NoPermissionException("Could not get property "+property);
			ne.setRootCause(iae);
			throw ne;
		}
	}

	public static boolean insertBeanAt (Context ctx, String bean, int at)
		throws NamingException
	{
		// Defaults to the `loginAuthorities` list of the login bean.
		return insertBeanAt(ctx, bean, at, LOGINBEANNAME, LOGINAUTHORITIES);
	}

	public static boolean insertBeanAt (Context ctx, String bean, int at, String path, String property) 
		throws NamingException
	{
		try {
			Object loginAsad = ctx.lookup(path);
			PropertyDescriptor pd = new PropertyDescriptor(property, loginAsad.getClass());
			NamedBean[] authorities = (NamedBean[])pd.getReadMethod().invoke(loginAsad, NOARGS);

			// make sure we have a .properties extension
			String beanName = bean;
			// Stored entries carry the ".properties" suffix, so it is added here to make the leaf
			// comparison below line up.
			if (! beanName.endsWith(".properties")) {
				beanName += ".properties";
			}

			// get the leaf name of the bean
			Name beanNameName = new CompositeName(beanName);
			// `CompositeName` splits on "/". ".../_service/sco/tta/config/beans/X.properties"
			// gives the leaf "X.properties", which is compared with the last component of each
			// existing entry.
			String beanLeaf = beanNameName.get(beanNameName.size() - 1);

			// see if the bean is already there
			for (int i = 0; i < authorities.length; i++) {
				Name itemName = new CompositeName(authorities[i].getName());
				// Already present under any path with the same leaf: the method returns false
				// without rebinding.
				if (itemName.get(itemName.size() - 1).equals(beanLeaf)) {
					// found - we are done
					return false;
				}
			}

			NamedBean[] newlist = new NamedBean[authorities.length + 1];

			// An index of -1, or one past the end, appends. For length 3 with at = 1: element 0 is
			// copied, the new entry goes into slot 1, and the old elements 1 and 2 shift to slots
			// 2 and 3.
			if (at != -1 && at <= authorities.length) {
				// insert it at a specified location
				System.arraycopy(authorities, 0, newlist, 0, at);
				// The stored name keeps the caller's path prefix, for example
				// ".../_service/.../X.properties", with a null bean object.
				newlist[at] = new NamedBean(null, beanName);
				System.arraycopy(authorities, at, newlist, at+1,  authorities.length - at);

			} else {
				// append it to the end of the list
				System.arraycopy(authorities, 0, newlist, 0, authorities.length);
				newlist[authorities.length] = new NamedBean(null, beanName);
			}

			pd.getWriteMethod().invoke(loginAsad, new Object[] {newlist});
			ctx.rebind(path, loginAsad);

		} catch (IntrospectionException ie) {
			NamingException ne = new NameNotFoundException("Could not find property "+property);
			ne.setRootCause(ie);
			throw ne;
		} catch (InvocationTargetException ite) {
			NamingException ne = new NameNotFoundException("Could not get property "+property);
			ne.setRootCause(ite.getTargetException());
			throw ne;
		} catch (IllegalAccessException iae) {
			NamingException ne = new NoPermissionException("Could not get property "+property);
			ne.setRootCause(iae);
			throw ne;
		}
		// True means the list was extended and rebound.
		return true;
	}

	public void uncaughtException(Thread thread, Throwable throwable) 
	{
		// ThreadDeath keeps the default handling so thread stops behave normally; any other
		// failure is reported to the install log policy, and the installer exits with 1 once
		// the log is written: the event threads write it (they may have taken it from the queue
		// already, out of reach of exit's flush), then exit flushes the logs.
		if (throwable instanceof ThreadDeath) 
		{
			super.uncaughtException(thread, throwable);
		}
		else 
		{
			InstallLogPolicy.POLICY.failure(throwable);
			try {
				// The one-second pause gives the event threads time to write the failure before
				// `exit` flushes the logs; an interrupt just cuts the wait short.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			exit(1);
		}
	}

	/*
	 * The default install iterates through a beans List constructed of pairs objects,
	 * raw object and suggested name.  The beans are instantiated (defaults), saved 
	 * back out to the underlying jndi store, and a link is created for each pair.
	 * Then it searches for beans that have a version that isn't the
	 * current build version, and upgrades the named beans if any are found.
	 */
	class InstallProp extends InstallBeans 
	{
		/**
		 * Resolves its context through the `InstallBeans` constructor, using the default beans
		 * location.
		 */
		public InstallProp (String[] beans) throws NamingException
		{
			super (beans);
		}

		public Object execute() throws Exception
		{
			// The order matters. `upgrade` edits beans already in the store, the base `execute`
			// then binds defaults without overwriting existing ones and refreshes old versions,
			// and `install` comes last because it looks up beans such as the `LoginoutHandlers`
			// bean, which may exist only after that step.
			upgrade(super.getContext(), super.getDefaultLocation());
			Object result = super.execute();
			install(super.getContext(), super.getDefaultLocation());
			return result;
		}
	}

}
