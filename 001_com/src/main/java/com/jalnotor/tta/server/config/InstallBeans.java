package com.jalnotor.tta.server.config;

import com.jalnotor.cid.common.Procedure;
import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.JndiServerConfig;
import com.jalnotor.tta.server.common.ServerBean;

import java.beans.Beans;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * This procedure iterates through the supplied bean descriptions to instantiate each
 * bean, and then saves the beans to a default location, and creates a link in
 * the default location to the saved bean.  It then searches for
 * any beans with a out of date version and saves those beans again with a new version.
 */
public class InstallBeans implements Procedure
{
	static final String defaultPrefix = "";
	static final Object NOARGS[] = {};

	Context ctx;
	Name beansName;
	Name defaultLocationName;
	String[] beans;

	public static void main (String[] args) throws Exception
	{
		System.err.println("WARNING: This installation mechanism is deprecated.");
		System.err.println("Please use 'lorranix install_beans' instead");
		Procedure prop = null;
		BootstrapValues values = BootstrapValues.instance(args);
		System.getProperties().put("java.naming.config.substitutor", values);
		BasicServerPolicy.initialise(values,
			new JndiServerConfig(BasicServerPolicy.getServerConfigSpec(values)), defaultPrefix, null);
		Context initialTFNContext = 
			BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext();

		prop = new InstallBeans(".../_service/sco/tta/config/beans", Install.defaultBeans, initialTFNContext);
		try {
			prop.execute();
		} catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof Exception) {
				throw (Exception)e.getTargetException();
			}
			throw e;
		}
	}

	public InstallBeans (String[] beans) throws NamingException
	{
		this((String)null, beans);
	}

	public InstallBeans (String defaultLocation, String[] beans) throws NamingException
	{
		this(defaultLocation, beans, (Context)null);
	}

    public InstallBeans (String defaultLocation, String[] beans, Context ctx) throws NamingException
    {
        this.beans = beans;
        this.beansName = new CompositeName(".../_beans");
        this.defaultLocationName = new CompositeName(defaultLocation != null ? defaultLocation : ".../_service/sco/tta/config/beans");
        this.ctx = ctx != null ? 
            ctx : 
            CCContextProvider.resolveToContextInTFN(defaultPrefix);
    }

	public String[] getBeans ()
	{
		return beans;
	}

	public Context getContext ()
	{
		return ctx;
	}

	public Name getDefaultLocation ()
	{
		return defaultLocationName;
	}

    public Object execute() throws Exception
    {
		// The table holds pairs of class name and link name, so its length must be even or beans[i
		// + 1] throws out of bounds.
		for (int i = 0;i < beans.length;i += 2)
		{
			Object bean = Beans.instantiate(null, beans[i]);
			saveBean(beans[i], bean, false);
			// A null second entry means the bean is saved with no short link name.
			if (beans[i + 1] != null)
			{
				String to = "./" + beans[i];
				if (! to.endsWith(".properties")) to += ".properties";

				try {
					// The link is made only once; an existing binding is left alone, so an admin's
					// re-pointed link survives a reinstall.
					ctx.bind(makeDefaultName(beans[i + 1]), new LinkRef(to));
				}
				catch (NameAlreadyBoundException ignore) {}
			}
		}

		// search for any beans that need to be upgraded
		String filter = "(&(javaclassnames={0})(!(javareferenceaddress=*#version#"+"5.60.514"+")))";   
		Object[] filterList = {ServerBean.class.getName()};

		InstallLogPolicy.POLICY.startingBeanSearch(filter, filterList);
		DirContext ctx = (DirContext)this.ctx.lookup(".../_service/sco/tta/config/beans");
		NamingEnumeration rawBeans = ctx.search("", filter, filterList, null);
		// update any out of date beans
		while (rawBeans.hasMore()) {
			SearchResult bean = (SearchResult)rawBeans.next();
			ServerBean dirBean = (ServerBean)ctx.lookup(bean.getName());

			InstallLogPolicy.POLICY.foundOldBean(dirBean);
			// The search already excludes beans carrying this version string; this check also
			// skips beans whose stored version already equals their build version.
			if (dirBean.getVersion().equals(dirBean.getBuildVersion()))
				continue;
			dirBean.setVersion(dirBean.getBuildVersion());
			saveBean(bean.getName(), dirBean, true);
		}

		return null;
	}

	Name makeDefaultName (String beanName) throws NamingException
	{
		// The concatenation turns a null bean name into "null" rather than throwing.
		String beanPath = beanName+"";
		if (! beanPath.endsWith(".properties")) 
			beanPath += ".properties";
		// Clones the name so that add does not change the shared default location.
		Name defaultName = (Name)defaultLocationName.clone();
		defaultName.add(beanPath+"");
		return defaultName;
	}

/**
 * Saves the supplied bean, then stores any NamedBean or NamedBean[] bean
 * properties in the default bean store. Then stores the updated bean into
 * the default bean location.
 */
	public void saveBean (String path, Object bean, boolean rebind) throws Exception
	{
		saveBean(makeDefaultName(path), bean, rebind);
	}

	public void saveBean (Name beanName, Object bean, boolean rebind) throws Exception
	{
		try  {
			// With rebind false, an existing bean is never overwritten: the early return keeps the
			// stored copy and does not touch its nested beans.
			if (rebind) ctx.rebind(beanName, bean);
			else ctx.bind(beanName, bean);

		}
		catch (NameAlreadyBoundException ignore) { return; }

		PropertyDescriptor[] props = Introspector.getBeanInfo(bean.getClass())
				.getPropertyDescriptors();
		/*
 		* Only change the propertes if necessary. So check and see if we
		* need to rebind.
		*/
		boolean changed = false;

		for (int i = 0;i < props.length;i++) {
			Method getter = props[i].getReadMethod();
			Method setter = props[i].getWriteMethod();
			if (getter == null || setter == null)
				continue;
			
			if (NamedBean.class == props[i].getPropertyType()) {
				// update the property and file it away in the default location
				NamedBean nb = (NamedBean)getter.invoke(bean, NOARGS);
				// Moves each nested bean into the default location and rewrites its name to the
				// relative "./" form, so the parent now refers to the copy.
				updateNamedBean(nb);  // update the name and file away
				setter.invoke(bean, nb);
				changed = true;
			} 
			else if (NamedBean[].class == props[i].getPropertyType())
			{
				NamedBean[] nbs = (NamedBean[])getter.invoke(bean, NOARGS);
				// A null array from the getter would throw here; an empty array just rebinds the
				// bean.
				for (int j = 0;j < nbs.length;j++)
				{
					 updateNamedBean(nbs[j]);  // update the name and file away
				}
				setter.invoke(bean, new Object[] { nbs });
				changed = true;
			}
		}

		try {
			// don't go and rebind a bean
			// unless we actually changed the top-level bean
			if (changed) {
				ctx.rebind(beanName, bean);
			}
		} 
		catch (NameAlreadyBoundException ignore) {}

		InstallLogPolicy.POLICY.savedBean(bean);
	}

	void updateNamedBean(NamedBean nb) throws Exception
	{
		Name beanName = new CompositeName(nb.getName());
		Object bean = nb.getBean();

		// Only names under ".../_beans" are copied out; for example ".../_beans/Foo" becomes
		// "./Foo.properties" in the default location.
		if (beanName.startsWith(beansName))
		{
			if (bean == null) bean = ctx.lookup(beanName);
			String item = beanName.get(beanName.size() - 1);
			Name defaultName = makeDefaultName(item);

			try 
			{
				saveBean(defaultName, bean, false);
				String newName = "./" + item;
				if (! newName.endsWith(".properties")) 
					newName += ".properties";

				nb.setName(newName);
			}
			catch (OperationNotSupportedException e) {
				System.out.println("Warning: unable to save bean, will use ../_beans: " + defaultName);
			}
       }
    	else if (nb.getName().startsWith("./"))
		{
			// Strips "./" and saves relative to the default location; a null bean here would fail
			// at getClass in saveBean after binding.
			saveBean(nb.getName().substring(2), bean, false);
		}
		else if (bean != null)
		{
			saveBean(beanName, bean, false);
		}
	}
}
