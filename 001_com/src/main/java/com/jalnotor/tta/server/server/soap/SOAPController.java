package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;

import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * Keeps a lower-cased name-to-bean table of SOAP processors, filled by reloadCache from the beans
 * context, and routes each call to its entry after a skid check.
 */
public class SOAPController
{
	volatile Map<String, SOAPControlledElement> table;
	private DirContext initialTFNContext;
	private IServerPolicy serverPolicy;
	DirContext ctx;

	int verbosefaults;

	public int getVerboseFaults()
	{
		return verbosefaults;
	}
	public void setVerboseFaults(int vf)
	{
		verbosefaults = vf;
	}

	public SOAPController()
	{
		// Sized at 64 with load factor 0.5, so the map does not rehash until it holds more than 32
		// processors.
		table = new HashMap<String, SOAPControlledElement>(64, 0.5f);
        
		serverPolicy = ServerPolicy.getServerPolicy();

		try
		{
			initialTFNContext = serverPolicy.getInitialTFNContext();
			// If this lookup fails, ctx stays null and the failure is logged only; reloadCache
			// will then fail on every attempt until it gives up.
			ctx = (DirContext) initialTFNContext.lookup(".../_service/sco/tta/config/beans/");
		}
		catch(Exception e)
		{
			SOAPLogPolicy.POLICY.setupFailure(".../_service/sco/tta/config/beans/", e);
		}

		verbosefaults = serverPolicy.getSOAPFaultDetails();
	}

	public void reloadLoginBeans() throws SOAPCallException
	{
		try
		{
			// Looks up the entry stored under "webtopsession"; if none was loaded, the null
			// dereference is caught and logged like any other failure.
			SOAPControlledElement s = table.get("webtopsession");
			s.bean.beenLoaded(serverPolicy, initialTFNContext);
		}
		catch (Exception e)
		{
			SOAPLogPolicy.POLICY.reloadLoginBeansFailed(e);
		}
	}

	/**
	 * Synchronized so that two reloads do not interleave their clear and put steps on the shared
	 * table.
	 */
	public synchronized void reloadCache()
	{
		int retryCount = 0;
		// The bean lookup is retried until it succeeds or until we have retried 10 times.
		for (;;)
		{
			// Starting a fresh table at the top of each pass means a retry after a partly read search
			// starts from an empty table, not a mix of old and new entries. It is published only
			// when the pass ends, so concurrent calls keep using the previous table until then.
			Map<String, SOAPControlledElement> newTable = new HashMap<String, SOAPControlledElement>(64, 0.5f);

			NamingEnumeration<SearchResult> result;

			try
			{
				result = ctx.search("", "(&(objectclass=*)(javaclassnames=*ISOAPBean*))", null);
			}
			catch (Exception e)
			{
				// The pre-increment gives ten retries after the first attempt: failure eleven logs
				// and returns, leaving the table empty.
				if (++retryCount > 10)
				{
					SOAPLogPolicy.POLICY.setupFailure(".../_service/sco/tta/config/beans/", e);
					table = newTable;
					return;
				}

				// An interrupt is swallowed here, so the retry still happens, only sooner.
				try { Thread.sleep(1000); } catch (InterruptedException ignore) {}
				continue;
			}

			try
			{
				boolean logLoaded = SOAPLogPolicy.POLICY.loadedBeanEvent().test();

				while (result.hasMore())
				{
					SearchResult sr = result.next();
					Object o = ctx.lookup(sr.getName());

					if (o != null && o instanceof ISOAPBean)
					{
						String beanName = sr.getName();
						// Example: "com.x.Launch.properties" loses its suffix, giving
						// "com.x.Launch", and then the key "launch".
						if (beanName.indexOf(".properties") > -1)
						{
							beanName = beanName.substring(0, beanName.length() - ".properties".length());
						}

						// The key is the lower-cased last dotted component of the name.
						String key = beanName.toLowerCase();
						int lastDot = key.lastIndexOf('.');
						if (lastDot > -1)
						{
							key = key.substring(lastDot + 1);
						}

						SOAPControlledElement element = new SOAPControlledElement();
						element.bean = (ISOAPBean) o;

						try
						{
							element.bean.beenLoaded(serverPolicy, initialTFNContext);
							element.loadCache(key);
							newTable.put(key, element);

							if (logLoaded)
							{
								SOAPLogPolicy.POLICY.loadedBean(key);
							}
						}
						catch (Exception e)
						{
							// A bean whose setup throws is logged and left out of the table; the
							// remaining search results are still loaded.
							SOAPLogPolicy.POLICY.failedToLoadBean(key, e);
						}
					}
				}
				table = newTable;
				return;
			}
			catch (Exception e)
			{
				if (++retryCount > 10)
				{
					SOAPLogPolicy.POLICY.setupFailure(".../_service/sco/tta/config/beans/", e);
					table = newTable;
					return;
				}
				
				try { Thread.sleep(1000); } catch (InterruptedException ignore) {}
			}
		}
	}

	public Object invoke(WebservicesConnectionInfo wtci, String className, String methodName, Object[] args, Class[] parameterTypes) throws Exception
	{
		return invoke(wtci, className, methodName, args, parameterTypes, null);
	}

	public Object invoke(WebservicesConnectionInfo wtci, String className, String methodName, Object[] args, Class[] parameterTypes, String userAgent) throws Exception
	{
		// Both names are lower-cased to match the keys built in reloadCache, so lookups are
		// case-insensitive.
		className = className.toLowerCase();
		methodName = methodName.toLowerCase();

		SOAPControlledElement s = table.get(className);

		if (s == null)
		{
			throw new SOAPCallException(new ClassNotFoundException(className), "Failed to locate SOAP processor: " + className + "->" + methodName + "()");
		}

		// The counter is static and not synchronized, so concurrent calls may share or skip
		// numbers; it is used only to pair start and finish log lines.
		int iCounter = count++;

		if (SOAPLogPolicy.POLICY.startedSOAPCallEvent().test())
		{
			SOAPLogPolicy.POLICY.startedSOAPCall(iCounter, className, methodName);
		}
	
		// Runs after the start is logged, so a refused call leaves a start entry with no matching
		// finish entry.
		checkPermission(wtci, className, methodName);
		
		Object o = s.invoke(wtci, className, methodName, args, parameterTypes, userAgent);
		
		if (SOAPLogPolicy.POLICY.finishedSOAPCallEvent().test())
		{
			SOAPLogPolicy.POLICY.finishedSOAPCall(iCounter, className, methodName);
		}

		return o;
	}

	private static int count = 0;

	// Pairs of (service, method) that are exceptions to the rule that the server's 'skid'
	// is mandatory. An empty method name matches every method of the service. All other
	// SOAP services require a skid other than the default.

	private String[] skidExceptions = {
		"skid",						"",
		"serveroutpost",			"",
		"launch",					"",
	};

	public void checkPermission(
		WebservicesConnectionInfo wtci,
		String className,
		String methodName) throws SOAPCallException
	{
		// The array must hold (service, method) pairs; an odd length stops every call, since each
		// i + 1 index needs a partner.
		if ((skidExceptions.length / 2) * 2 != skidExceptions.length)
		{
			throw new SOAPCallException("Malformed skidExceptions field");
		}

		for (int i = 0; i < skidExceptions.length; i += 2)
		{
			if (	skidExceptions[i    ].equals(className)
				&&	(	skidExceptions[i + 1].length() == 0
					 || skidExceptions[i + 1].equals(methodName)))
			{
				return;
			}
		}

		// The default behaviour.
		SOAPComponentBean.checkSkidStatus(wtci);
	}
}
