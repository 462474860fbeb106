package com.jalnotor.tta.common.jndi.provider.config;

import com.jalnotor.cid.common.Lockable;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.Attributisable;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.common.jndi.auth.GlobalAdminPolicy;
import com.jalnotor.tta.common.jndi.replication.SynchronisableContext;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class InitialGlobalConfigContext extends GlobalConfigContext implements SynchronisableContext {

	private static final Vector partialCache = new Vector();
	/**
	 * Reads on entries whose objectClass contains directory are always allowed; every other check
	 * goes to the global admin policy.
	 */
	static final IAuthPolicy readableDirAuthPolicy = new IAuthPolicy() {
		public boolean mayPerform(int perm, ILazyNameClassPair path,
				ILazyNameClassPair orgPath, IAuthAgent agent, Hashtable map)
				throws NamingException {

			// Permission 1 (read) is always granted on directory entries.
			if (perm == 1) {
				SearchResult result = (SearchResult) path.getNameClassPair();

				Attributes attributes = result.getAttributes();
				if (attributes.get("objectClass").contains("directory"))
					return true;
			}
			return GlobalAdminPolicy.GLOBALADMIN_POLICY.mayPerform(perm, path,
					orgPath, agent, map);
		}
	};

	/**
	 * Runs the task while holding the namespace lock, the same lock used by loadConfig and
	 * synchroniseIn.
	 */
	Lockable lockable = new Lockable() {
		public void runWithLock(Runnable runner) {
			synchronized (namespaceLock()) {
				runner.run();
			}
		}
	};

	protected InitialGlobalConfigContext(Hashtable env)
			throws NamingException {
		super(env, null, null, null);
	}

	public InitialGlobalConfigContext(InitialGlobalConfigContext other)
			throws NamingException {
		super(other);
	}

	protected Attributes f_getAttributes(FlatName resourceName,
			String[] attrIDs, Continuation c) throws NamingException {
		Attributes attrs = super.f_getAttributes(resourceName, attrIDs, c);
		// The data version is added only for the root name and only when asked for; the cached
		// attributes are cloned first so the serial is not stored back.
		if (isEmpty(resourceName)) {
			boolean dataVersion = false;
			for (int i = 0; attrIDs != null && i < attrIDs.length; i++)
				if (attrIDs[i].equalsIgnoreCase("dataversion"))
					dataVersion = true;
			if (dataVersion) {
				attrs = (Attributes) attrs.clone();
				attrs.put("dataversion", Long.valueOf(serial("")));
			}
		}
		return attrs;
	}

	public NamingEnumeration listReplicaNames() throws NamingException {

		Enumeration enm = loadConfig().getAuthorities();
		return new BaseListEnumerator() {
			public boolean hasMore() {
				return enm.hasMoreElements();
			}

			public Object next() {
				return enm.nextElement();
			}

		};
	}

	protected IAuthPolicy getAuthPolicy() throws NamingException {
		return readableDirAuthPolicy;
	}

	public Lockable lock() throws NamingException {
		return lockable;
	}

	/**
	 * Returns once no other thread holds the namespace lock.
	 */
	public void flush() throws NamingException {
		// Only waits for the namespace lock.

		synchronized (namespaceLock()) {
		}
	}

	public long serial(String name) throws NamingException {
		try {
			return loadConfig().serial(name);
		} catch (IOException ioe) {
			throw namingException(CommunicationException.class, ioe, null);
		}
	}

	public long incrementSerial(String name, long timeStampGranule)
			throws NamingException {
		return incrementSerial(name, timeStampGranule, getArrayAuthority());
	}

	private long incrementSerial(String name, long timeStampGranule,
			IArrayAuthority auth) throws NamingException {
		try {
			String[] masters = auth.getMasters();
			String authority = auth.getPeerName();
			// Serials are incremented under the first master's name when there are masters,
			// otherwise under this peer.
			if (masters != null && masters.length > 0)
				authority = masters[0];
			return loadConfig(auth).incrementSerial(name, authority,
					timeStampGranule);
		} catch (IOException ioe) {
			throw namingException(CommunicationException.class, ioe, null);
		}
	}

	/**
	 * The loaded Config is sent out as the serialised state of this context.
	 */
	public synchronized Serializable synchroniseOut() throws NamingException {
		return loadConfig();
	}

	/**
	 * Merges an incoming Config into this node under the namespace lock and returns a task, to run
	 * outside that lock, that writes create or delete deltas for the leftover local authoritative
	 * objects. Fails if the array has no master.
	 */
	public Runnable synchroniseIn(Object incomingRaw, boolean doDelta)
			throws NamingException {
		IArrayAuthority arrayAuth = getArrayAuthority();

		String[] masters = arrayAuth.getMasters();
		if (masters == null || masters.length < 1)
			throw new NamingException("Bad array configuration");
		final String parent = masters[0];
		final String localhost = arrayAuth.getPeerName();

		// Two lists of all config objects to update in other nodes, or to
		// remove.

		final List outLocalObjects;
		final List inLocalObjects;
		synchronized (namespaceLock()) {
			if (!(incomingRaw instanceof Config))
				throw new NamingException("Bad object: "
						+ incomingRaw.getClass());

			// Clear cache: this forces the objects to be reloaded.

			objectCache = null;

			Config ourConfig = loadConfig(arrayAuth);
			Config incomingConfig = (Config) incomingRaw;

			if (ConfigLogPolicy.POLICY.synchroniseInEvent().test()) {
				ConfigLogPolicy.POLICY.synchroniseIn(String.valueOf(ourConfig),
						String.valueOf(incomingConfig));
			}

			outLocalObjects = ourConfig
					.getAuthorititiveObjects(localhost, parent);
			inLocalObjects = incomingConfig.getAuthorititiveObjects(localhost,
					parent);

			// Objects found on both lists are dropped from both; the rest is
			// used by the returned task.

			for (Iterator it = outLocalObjects.iterator(); it.hasNext();) {
				ConfigObject o = (ConfigObject) it.next();
				if (inLocalObjects.remove(o))
					it.remove();
			}

			boolean perfectMatch = false;
			DirContext ctx = (DirContext) lookup("");

			ctx.addToEnvironment("java.naming.useSilentOperations", "true");

			Attributes tmp = new BasicAttributes();
			tmp.put(AttributeNames.LCOBJECTCLASS, "file");

			List create = new ArrayList();
			List remove = new ArrayList();
			List update = new ArrayList();

			// Handle differences between nodes

			if (ourConfig.containsSameFiles(incomingConfig, create, remove,
					update)) {
				// We have exact same objects, just check timestamps on files.

				perfectMatch = true;
				// Any file whose timestamp cannot be set drops the perfect match, and the update,
				// remove and create lists below are then applied instead.
				for (Enumeration i = incomingConfig.elements(); i
						.hasMoreElements();) {
					ConfigObject newObject = (ConfigObject) i.nextElement();

					if (!updateConfigObject(newObject, parent, incomingConfig,
							ourConfig, tmp, ctx, localhost)) {
						perfectMatch = false;
						break;
					}

				}
			}

			// If the host object of this node has been removed, this node
			// is turned into a standalone host.

			for (Iterator it = remove.iterator(); it.hasNext();) {
				ConfigObject ob = (ConfigObject) it.next();
				if (ob.name.toString().equalsIgnoreCase(
						localhost + ".properties")) {
					// Send log message
					ConfigLogPolicy.POLICY.hostObjectDeleted();
					ArrayAdminUtil.remasterHostToStandalone(localhost);
					throw new NamingException("Unbind of local host object");
				}
			}

			if (!perfectMatch) {

				for (Iterator i = update.iterator(); i.hasNext();) {
					ConfigObject newObject = (ConfigObject) i.next();

					updateConfigObject(newObject, parent, incomingConfig,
							ourConfig, tmp, ctx, localhost);
				}

				for (Iterator i = remove.iterator(); i.hasNext();) {
					ConfigObject o = (ConfigObject) i.next();
					try {
						// We don't need to fail for this.

						ctx.unbind(o.name);
					} catch (Exception e) {
					}
				}

				for (Iterator i = create.iterator(); i.hasNext();) {
					ConfigObject newObject = (ConfigObject) i.next();
					try {
						// Create the config objects.

						createConfig(newObject, localhost, parent, true,
								incomingConfig);
					} catch (IOException ioex) {
						// Ignored.
					}
				}
			} // end !perfectMatch

		}
		final DirContext dctx = (DirContext) getInitialFederationDirContext(
				getEnvironment()).lookup(
				ServerPolicy.getServerPolicy().getTFNLocalServiceRoot("delta")
						.add(getNameSpaceID()));

		return new Runnable() {
			public void run() {
				try {
					for (Iterator i = outLocalObjects.iterator(); i.hasNext();) {
						ConfigObject o = (ConfigObject) i.next();
						try {
							replicateDelta(dctx, o.name, o.assoc, "create",
									localhost);
						} catch (NamingException nx) {
							// This delta is skipped; the others still run.
						}
						// An object replicated as created is taken off the delete list, so the
						// same name never gets both a create and a delete.
						for (int j = inLocalObjects.size() - 1; j >= 0; j--) {
							ConfigObject in = (ConfigObject) inLocalObjects
									.get(j);
							if (in.name.equals(o.name)) {
								inLocalObjects.remove(j);
								break;
							}
						}
					}
					// Names left here were authoritative only in the incoming config and are sent
					// as deletes.
					for (Iterator i = inLocalObjects.iterator(); i.hasNext();) {
						ConfigObject o = (ConfigObject) i.next();
						try {
							replicateDelta(dctx, o.name, null, "delete", localhost);
						} catch (NamingException nx) {
							// This delta is skipped; the others still run.
						}
					}
				} catch (Exception e) {
					// Do nothing.
				}
			}
		};
	}

	/**
	 * Returns false when the timestamp could not be set or the rebind failed; every exception is
	 * swallowed into that result.
	 */
	private boolean updateConfigObject(ConfigObject newObject,
			String authoritativeSource, Config newConfig, Config ourConfig,
			Attributes attributes, DirContext ctx, String localPeer) {
		boolean updated = true;

		String newAuthority = newObject.getAuthority(authoritativeSource);
		try {
			long serial = newConfig.serial(newAuthority);

			// 1) If we have an object that is the same, or it is our own
			// object, only the timestamp of its file is moved.
			// 2) Otherwise the object is bound again.

			ConfigObject oldev = (ConfigObject) ourConfig.objects
					.get(newObject.name);
			if (newObject.equals(oldev)
					|| newAuthority.equalsIgnoreCase(localPeer)) {
				// Only the file time moves when the objects are equal or this peer is the
				// authority, so the file takes the authority's serial.
				oldev.assoc.getAssociatedFile().setLastModified(serial);

			} else {
				// It's not the same update or objects -> bind new.
				attributes.put("fileModifiedTime", Long.valueOf(serial));
				// The shared attributes are changed in place here, so every later rebind reuses
				// the last fileModifiedTime put.
				ctx.rebind(newObject.name, newObject.assoc, attributes);
			}

		} catch (NamingException ne) {
			updated = false;
		} catch (Exception ie) {
			updated = false;
		}

		return updated;
	}

	private void replicateDelta(DirContext ctx, String name, Object value,
			String delta, String authoritative) throws NamingException {

		Attributes a;
		if (value instanceof Attributisable) {
			a = (Attributes) ((Attributisable) value).toAttributes(null)
					.clone();
		} else {
			a = new BasicAttributes(true);
		}

		// The delta entry carries its action, the authoritative peer and a unique dataversion;
		// fileModifiedTime is always zero.
		a.put("scottaaction", delta);
		a.put("scottaauthoritativesource", authoritative);
		a.put("dataversion", Long.toString(getUniqueTimeStamp(0)));

		a.put("fileModifiedTime",Long.valueOf(0L));

		ctx.bind(name, null, a);
	}

	private static long lastTimeStamp = 0;
	private static final Object timeStampLock = new Object();

	/**
	 * Returns a stamp that is a multiple of 1000, never earlier than timeStampGranule, and
	 * strictly greater than any stamp handed out before in this JVM; guarded by a static lock, so
	 * it holds across instances.
	 */
	final static long getUniqueTimeStamp(long timeStampGranule) {
		long result;
		synchronized (timeStampLock) {

			// Time stamps are floored to whole seconds.

			long timeGranule = 1000;
			long now = System.currentTimeMillis();

			// Get our new timestamp.

			if (timeStampGranule > now)
				now = timeStampGranule;
			// Floors to whole seconds, e.g. 1699999999999 becomes 1699999999000; a granule later
			// than the clock is used in place of the clock first.
			now = timeGranule * (now / timeGranule);

			// If it is not newer than the last one, step past the last one.

			if (now <= lastTimeStamp)
				now = lastTimeStamp + timeGranule;

			lastTimeStamp = now;
			result = lastTimeStamp;
		}
		return result;
	}

	private void createConfig(ConfigObject obj, String peer, String parent,
			boolean deep, Config cfg) throws IOException {
		boolean isLocal = obj.isAuthority(peer, parent);

		// With deep true only non-local objects are created; with deep false only local ones.
		if (deep == isLocal) {
			// The object is local and we asked for local objects.
			// Or the object is non-local and we asked for only non-local
			// objects. Do nothing.

			return;
		}

		// Only the file is created and given the authority's serial as its
		// modification time.

		File f = new File(getAssociatedFile(), obj.name.toString());
		// Parent directories must exist before the file path can be used.
		new java.io.File(f.getParent()).mkdirs();

		obj.assoc.setAssociatedFile(f);
		f.setLastModified(cfg.serial(obj.getAuthority(parent)));

	}

	/**
	 * Config is keyed to the first master when one exists, otherwise to this peer.
	 */
	private Config loadConfig() throws NamingException {
		return loadConfig(getArrayAuthority());
	}

	private Config loadConfig(IArrayAuthority auth) throws NamingException {

		String[] mast = auth.getMasters();
		String peer = auth.getPeerName();
		if (mast != null && mast.length > 0)
			peer = mast[0];

		synchronized (namespaceLock()) {

			// Fill the caches if the object cache is empty.

			if (objectCache == null) {
				// Both caches are always refilled together, so partialCache matches the
				// objectCache just built.
				partialCache.clear();

				// The searches run with useRFC713 switched off.

				Vector target = new Vector();
				// The previous value is kept so the finally block can put it back, or remove the
				// key if it was unset.
				Object old = addToEnvironment("java.naming.provider.useRFC713", "false");
				try {
					SearchControls sc = new SearchControls(
							SearchControls.SUBTREE_SCOPE, 0, 0, new String[0],
							true, false);

					NamingEnumeration e = search("",
							"(!(objectclass=directory))", sc);

					while (e.hasMore()) {
						SearchResult o = (SearchResult) e.next();
						target.addElement(o);
					}
					// Init partial lookup to be reused below for delta
					// lookups.

					e = search("", "(objectclass=scottaconfig)", sc);
					while (e.hasMore()) {
						SearchResult o = (SearchResult) e.next();
						partialCache.addElement(o);
					}
					// The object cache is set only after both searches finish, so a failed
					// search leaves it null and the next call searches again.
					objectCache = target;

				} finally {
					// Restore the previous setting.

					if (old == null)
						removeFromEnvironment("java.naming.provider.useRFC713");
					else
						addToEnvironment("java.naming.provider.useRFC713",
								old);
				}

			}

			// A delta lookup only sees the scottaconfig objects.

			if (getEnvironment().get("lorranix.config.delta") == null) {
				return new Config(peer, objectCache.elements());
			} else {
				return new Config(peer, partialCache.elements());
			}

		}

	}

}
