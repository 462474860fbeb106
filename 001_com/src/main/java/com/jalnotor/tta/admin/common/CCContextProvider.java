/*
 * Hands out JNDI directory contexts and looked-up objects for admin code, built on a TFN root
 * context made from the server policy's TFN properties. Each lookup is wrapped in an AuthJNDIOp
 * whose execute stores a result, which is read back after CCToolkit.runAuthenticatedJNDIOp
 * returns. The shared static state is the context cache keyed by name (TFN_CONTEXT for the root),
 * the TFN environment loaded on first use, the flag that makes policy initialisation happen once,
 * and a lazily built worker pool. getTFNContextEnvironment depends on getBasicServerPolicy, which
 * publishes the substitutor and auth agent as system properties before it initialises the policy.
 */
package com.jalnotor.tta.admin.common;

import com.jalnotor.cid.common.ApplicationError;
import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.common.ITaskRunner;
import com.jalnotor.cid.common.WorkerPool;
import com.jalnotor.jndi.extensions.CancelledNamingException;
import com.jalnotor.tta.admin.authentication.AdminAuth;
import com.jalnotor.tta.admin.authentication.AdminSoapCredentials;
import com.jalnotor.tta.admin.authentication.AuthJNDIOp;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.config.JndiServerConfig;
import com.jalnotor.tta.common.connection.josi.JosiAuthenticator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.InterruptedNamingException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class CCContextProvider {
	//
	// JNDI NameSpace access methods
	//
	private static Hashtable initialContextCache = new Hashtable();
	/**
	 * Set once the policy is initialised or server mode is seen, and never reset, so
	 * initialisation runs at most once per successful attempt.
	 */
	private static boolean initialisedBasicServerPolicy = false;
	private static final String TFN_CONTEXT = "com.jalnotor.tfncontext";
	/**
	 * Volatile so the unlocked read in getEnsName sees a fully built name.
	 */
	private static volatile Name ENS_NAME = null;
	private volatile static WorkerPool workerPool = null;


	/**
	 * Cached result of getTFNContextEnvironment; clearContextCache rebuilds the TFN context only
	 * when this has been loaded.
	 */
	private static Hashtable defaultContextEnvironment = null;

	/**
	 * Double-checked locking builds the name once; if CompositeName rejected the string, the field
	 * stays null and null is returned.
	 */
	public static Name getEnsName() {
		if (ENS_NAME != null) {
			return ENS_NAME;
		}

			synchronized (CCContextProvider.class) {
				if (ENS_NAME == null) {
					try {
						ENS_NAME = new CompositeName(".../_ens/");
					} catch (InvalidNameException e) {
						/* can't happen on a correctly configured system */
					}
				}
			}

		return ENS_NAME;
	}
	/**
	 * Drops every cached context, then, if the TFN environment was loaded before, builds and
	 * caches a fresh TFN root at once instead of waiting for getTFN.
	 */
	public static synchronized void clearContextCache() throws NamingException {
		initialContextCache = new Hashtable();

		// now re-add the tfn context to the cache

		if (defaultContextEnvironment != null) {
			// Cloned so the refresh and flavour keys do not leak into the shared environment that
			// getTFN reuses.
			Hashtable tfnEnv = (Hashtable)getTFNContextEnvironment().clone();
			if (!isJServer()) {
				tfnEnv.put("java.naming.tfn.refresh", "true");
			}
			// Hashtable rejects null values, so the flavour key is only set when the
			// java.naming.tfn.flavour property is set.
			String flavour = System.getProperty("java.naming.tfn.flavour");
			if (flavour != null) {
				tfnEnv.put("java.naming.tfn.flavour", flavour);
			}
			DirContext tfnContext = makeContext(tfnEnv);
			String uid = System.getProperty("java.naming.tfn.diskds.uid");
			String gid = System.getProperty("java.naming.tfn.diskds.gid");
			if (uid != null ) {
				tfnContext.addToEnvironment("java.naming.tfn.diskds.uid", uid);
			}
			if (gid != null) {
				tfnContext.addToEnvironment("java.naming.tfn.diskds.gid", gid);
			}
			// This lookup runs before caching, so if it throws, the cache is left without a TFN
			// entry and the next getTFN rebuilds from the unmodified environment.
			tfnContext.lookup(BasicServerPolicy.getBasicServerPolicy().getTFNLocalServiceRoot(""));
			initialContextCache.put(TFN_CONTEXT, tfnContext);
		}
	}
	public static int getDefaultPort() {
		try {
			// A peer port that does not parse as a number gives 0.
			return BootstrapValues.instance().getPeerPort();
		}
		catch (NumberFormatException nfe)
		 {
			return 0;
		}
	}
	public static synchronized DirContext resolveToContextInTFN(final String resolveToName)
													throws NamingException {
		return resolveToContextInTFN(resolveToName, null);
	}
	/**
	 * lookup("") on the root returns a new context instance, so hints added here change only this
	 * copy and not the cached TFN root.
	 */
	public static synchronized DirContext resolveToContextInTFN(final String resolveToName,
			   Hashtable hints) throws NamingException {
		final DirContext finalCtx = (DirContext)getTFN().lookup("");
		if (hints != null) {
			Enumeration keys = hints.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				finalCtx.addToEnvironment(key, hints.get(key));
			}
		}
		AuthJNDIOp ajo = new AuthJNDIOp() {

			@Override
			public String toString() {
				return getClass().getName() + " - get context for :" + resolveToName;
			}


			@Override
			public DirContext getContext() {
				return finalCtx;
			}

			@Override
			public void execute() throws Exception {
				// The cache is keyed by name alone, so hints take effect only on the first lookup
				// of a name; later calls reuse that context whatever hints they pass.
				DirContext ctx = (DirContext)initialContextCache.get(resolveToName);
				if (ctx == null) {
					ctx = (DirContext) getContext().lookup(resolveToName);
					initialContextCache.put(resolveToName, ctx);
				}
				// lookup("") hands each caller its own instance, so a caller changing its
				// environment does not alter the cached context.
				setResult(ctx.lookup(""));
			}
		};
		try {
			CCToolkit.runAuthenticatedJNDIOp(ajo);
		} catch (Exception e) {
			NamingException ne = new InterruptedNamingException("Couldn't lookup copy of :" + resolveToName);
			ne.setRootCause(e);
			throw ne;
		}
		return (DirContext)ajo.getResult();
	}

	protected static synchronized DirContext getTFN()
													throws NamingException {
		// The root is created on first use and then reused until clearContextCache replaces the
		// table.
		DirContext ctx = (DirContext)initialContextCache.get(TFN_CONTEXT);
		if (ctx == null) {
			Hashtable tfnEnv = getTFNContextEnvironment();
			// getTFNContextEnvironment throws ApplicationError when loading fails, so null here
			// only means the server config returned no TFN properties.
			if (tfnEnv == null) {
				throw new NoInitialContextException("Cannot create TFN .. no TFN environment!");
			}
			ctx = makeContext(tfnEnv);
			initialContextCache.put(TFN_CONTEXT, ctx);
		}
		return ctx;
	}

	public static synchronized DirContext getDefaultContext()
								throws NamingException {

		/* need lookup to be able to give nice error messages */


		final Object ctx = null;
		try {
			// On failure the error handler reports the ENS lookup, then the same exception is
			// rethrown to the caller.
			return resolveToContextInTFN(".../_ens/");
		} catch (NamingException ne) {
			AdminErrorHandler.instance().ensLookupFailed(ne);
			throw ne;
		}

	}

	public static synchronized DirContext getDnsContext() throws NamingException {
		// Resolved and cached the same way as the ENS context.
		return resolveToContextInTFN(".../_dns/");
	}

	public static synchronized Hashtable getTFNContextEnvironment() {
		if (defaultContextEnvironment != null) {
			return defaultContextEnvironment;
		}

		try {
			// Loading goes through getBasicServerPolicy, so the first call may initialise the
			// policy; the returned table is the cached one itself, and callers that add keys clone
			// it first.
			defaultContextEnvironment = CCContextProvider.getBasicServerPolicy().getServerConfig().getTFNProperties();
		} catch (Exception e) {
			throw new ApplicationError("Problem getting TFN environment",e);
		}
		return defaultContextEnvironment;
	}

	public static synchronized DirContext makeContext(Hashtable hashtable) throws NamingException {
		InitialDirContext ctx = null;
		try {
			ctx = new InitialDirContext(hashtable);
		} catch (NamingException ne) {
			throw ne;
		} catch (Exception e) {
			throw new NamingException(e.getMessage());
		}

		if (ctx == null) {
			throw new NullPointerException("ROOT == null");
		}
		return ctx;
	}

	/**
	 * When lorranix.config.access is "server", the existing policy is used as is. Otherwise the
	 * policy is initialised once, using system properties plus the keystore that
	 * addAuthenticationKey adds.
	 */
	public static synchronized IBasicServerPolicy getBasicServerPolicy() throws NamingException {
		IBasicServerPolicy policy = null;
		if (!initialisedBasicServerPolicy) {
			// In server mode the flag is set without calling initialise, and this call and later
			// ones return the existing policy.
			String tconfigAccess = (String) System.getProperties().get("lorranix.config.access");
			if ((tconfigAccess != null) && tconfigAccess.equals("server")) {
				initialisedBasicServerPolicy = true;
				return BasicServerPolicy.getBasicServerPolicy();
			}
			BootstrapValues bootstrap = BootstrapValues.instance();
			String spec = BasicServerPolicy.getServerConfigSpec(bootstrap);
			try {
				// Both values go into live system properties before the clone, so the config sees
				// them and later clones made in resolveToObjectWithURLWithCreds inherit the
				// substitutor.
				System.getProperties().put("java.naming.config.substitutor", bootstrap);
				System.getProperties().put("java.naming.auth.agent", AdminAuth.instance().getAuthAgent());
				Hashtable props = (Hashtable) System.getProperties().clone();
				// The keystore is added only to this copy, not to the system properties.
				addAuthenticationKey(props);
				BasicServerPolicy.initialise(bootstrap,
									new JndiServerConfig(spec, props),
									"user",
									null);
				initialisedBasicServerPolicy = true;
			}
			catch (ConfigException e) {
				// The flag stays false, so the next call retries the whole initialisation.
				throw new CancelledNamingException();
			}
		}
		// policy is still null on every path that reaches here, so the result always comes from
		// BasicServerPolicy.getBasicServerPolicy.
		if (policy == null) {
			policy = BasicServerPolicy.getBasicServerPolicy();
		}
		return policy;
	}
	/**
	 * Loads install/var/info/server.keys into the provider's "fks" keystore with no password and
	 * puts it in props; if the keystore holds the "tta.server.peer" key, a process-wide default
	 * Authenticator is installed whose password is the Base64 of that key's encoding. Security and
	 * IO errors are ignored, leaving props without the keystore and no authenticator set.
	 */
	public static void addAuthenticationKey(Hashtable props) {
		BootstrapValues bootstrapValues = BootstrapValues.instance();
		FileInputStream fis = null;
		try {
			KeyStore ks = KeyStore.getInstance("fks", "Lorranix");
			fis = new FileInputStream(bootstrapValues.getInstallDir() + File.separator + "var" + File.separator + "info" + File.separator + "server.keys");
			ks.load(fis, null);
			props.put("java.naming.asad.keystore", ks);
			/*
			 *  set up authentication in case server asks for it.
			 */
			Key k = ks.getKey("tta.server.peer", null);
			if (k != null) {
				String keyPassWord = Base64.encode(k.getEncoded());
				Authenticator.setDefault(new JosiAuthenticator(new PasswordAuthentication("tta.server.peer", keyPassWord.toCharArray())));
			}
		} catch (GeneralSecurityException gse) {
		} catch (IOException e) {
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ie) {
			}
		}
	}

	public static Object resolveToObjectInTFN(final String resolveToName) throws NamingException {
		return resolveToObjectInTFN(resolveToName, null);
	}

	/**
	 * Unlike resolveToContextInTFN, nothing is cached and a NamingException from the operation
	 * passes through unwrapped; other failures are wrapped with the cause attached.
	 */
	public static Object resolveToObjectInTFN(final String resolveToName, Hashtable hints) throws NamingException {
		final DirContext ctx = (DirContext)getTFN().lookup("");
		if (hints != null) {
			Enumeration keys = hints.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				ctx.addToEnvironment(key, hints.get(key));
			}
		}
		AuthJNDIOp ajo = new AuthJNDIOp() {
			@Override
						public DirContext getContext() {
			                    return ctx;
                        }
			@Override
			public void execute()  throws Exception{
					setResult(ctx.lookup(resolveToName));
			}
		};
		try {
			CCToolkit.runAuthenticatedJNDIOp(ajo);
		} catch (NamingException ne) {
			throw ne;
		} catch (Exception e) {
			NamingException ne = new InterruptedNamingException("Couldn't lookup :" + resolveToName);
			ne.setRootCause(e);
			throw ne;
		}
		return ajo.getResult();
	}

	public static Object resolveToObjectWithURLWithCreds(final String resolveToURL, AdminSoapCredentials soapCredentials) throws NamingException {
		return resolveToObjectWithURLWithCreds(resolveToURL, null, soapCredentials);
	}

	public static Object resolveToObjectWithURL(final String resolveToURL, Hashtable properties) throws NamingException {
		return resolveToObjectWithURLWithCreds(resolveToURL, properties, null);
	}
	/**
	 * Builds a new environment from the system properties on each call and closes the context in
	 * finally, so the result is read after the context is closed.
	 */
	public static Object resolveToObjectWithURLWithCreds(final String resolveToURL, Hashtable properties, AdminSoapCredentials soapCredentials) throws NamingException {
		Hashtable env = (Hashtable)System.getProperties().clone();
		// Before getBasicServerPolicy has published it (a shell's first command), the bootstrap
		// values are the substitutor of the %%NAME%% values in the naming flavour.
		if (!env.containsKey("java.naming.config.substitutor")) {
			env.put("java.naming.config.substitutor", BootstrapValues.instance());
		}
		String prompt = (String)env.get("com.jalnotor.tta.admin.authentication.prompt");
		// An unset prompt or "always" in any case (for example "ALWAYS") becomes "sometimes"; any
		// other value, such as "never", is kept.
		if (prompt == null ||  prompt.equalsIgnoreCase("always")) {
			env.put("com.jalnotor.tta.admin.authentication.prompt", "sometimes");
		}
		if (properties != null) {
			Enumeration keys = properties.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				env.put(key, properties.get(key));
			}
		}
		// Set after the caller's properties are copied, so a caller cannot override the auth
		// agent.
		env.put("java.naming.auth.agent", AdminAuth.instance().getAuthAgent(soapCredentials));
		final InitialDirContext ctx = new InitialDirContext(env);
		AuthJNDIOp ajo = new AuthJNDIOp() {
			@Override
			public DirContext getContext() {
				return ctx;
			}

			@Override
			public void execute()  throws Exception{
				setResult(((DirContext)ctx).lookup(resolveToURL));
			}
		};
		try {
			CCToolkit.runAuthenticatedJNDIOp(ajo);
		} catch (NamingException ne) {
			throw ne;
		} catch (Exception e) {
			NamingException ne = new InterruptedNamingException("Couldn't lookup :" + resolveToURL);
			ne.setRootCause(e);
			throw ne;
		} finally {
			ctx.close();
		}
		return ajo.getResult();
	}
	public static ITaskRunner getTaskRunner() {
		synchronized(CCContextProvider.class) {
			// One pool is created on first call and shared by every later caller; the final read
			// outside the lock relies on the field being volatile.
			if (workerPool  == null) {
				workerPool = new WorkerPool(3, 25, "Main admin Worker Pool");
			}
		}
		return workerPool;
	}

	/**
	 * True only when lorranix.config.access is exactly "server".
	 */
	public static boolean isJServer() {
		String tconfigAccess = (String) System.getProperties().get("lorranix.config.access");
		if ((tconfigAccess != null) && tconfigAccess.equals("server"))
		{
			return true;
		}
		return false;
	}

}
