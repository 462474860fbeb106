package com.jalnotor.tta.common.jndi.provider.arrayadmin;

import com.jalnotor.cid.common.URLParser;
import com.jalnotor.cid.security.ssl.UntrustedCAException;
import com.jalnotor.jndi.provider.asadpeer.AsadContext;
import com.jalnotor.jndi.toolkit.provider.BaseContext;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.PartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.RDNAttributes;
import com.jalnotor.tta.admin.authentication.AdminAuthAgent;
import com.jalnotor.tta.admin.authentication.AdminSoapAuthAgent;
import com.jalnotor.tta.admin.authentication.AdminSoapCredentials;
import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;
import com.jalnotor.tta.admin.common.CannotTrustPeerException;
import com.jalnotor.tta.common.asadutils.WontPerformException;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.connection.asad.AsadAuthException;
import com.jalnotor.tta.common.jndi.provider.config.ConfigContext;
import com.jalnotor.tta.common.jndi.provider.gateway.GatewayAccessor;
import com.jalnotor.tta.security.key.KeyUtils;
import com.jalnotor.tta.server.array.failover.AcceptRecovery;
import com.jalnotor.tta.server.array.failover.NodeCleaner;
import com.jalnotor.tta.server.array.failover.RecoveryResponder;
import com.jalnotor.tta.server.array.failover.RepairResponder;
import com.jalnotor.tta.server.array.monitor.LocalArrayData;
import com.jalnotor.tta.server.array.monitor.OperatingMode;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.array.util.ArrayConstants;
import com.jalnotor.tta.server.controls.CommandConstraintsManager;
import com.jalnotor.tta.server.replication.AtomicSynchroniser;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.IOException;
import java.net.ConnectException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.InitialContext;
import javax.naming.InterruptedNamingException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.SSLHandshakeException;

/**
 * A namespace for managing failover array state and membership.
 * <p>
 * This is implemented as a regular directory context under the umbrella of a
 * composite context.
 */
public class ArrayAdminContext extends PartialCompositeContext implements
		ArrayConstants {

	private static final Logger LOG = Logger.getLogger(ArrayAdminContext.class
			.getName());

	static final public int FEDERATION_DEPTH = 1;

	static final public String FEDERATION_START_ATT = "sgd.arrayadmin.fedstart";

	static final public String DISK_ENS_ROOT = ".../_diskens";

	/**
	 * True if the Array Admin function should use peerssl connections to other
	 * array nodes.
	 */
	protected boolean usePeerSSL;

	protected HashMap<String, AdminSoapCredentials> adminAuthMap;

	protected HashMap<String, String> trustedPeerFingerprints;

	/**
	 * Map of authenticated contexts to other peers that we've setup so far.
	 */
	protected HashMap<String, DirContext> authedCtxMap;

	private static final Object resetMonitor = new Object();

	// --------------------------------------------------------------------//
	// Setup
	// --------------------------------------------------------------------//

	/**
	 * Constructor used to service a request based on a prior instance.
	 * 
	 * @param other
	 *            The prior instance.
	 */
	public ArrayAdminContext(ArrayAdminContext other) throws NamingException {
		super(other);
		init();
	}

	/**
	 * Constructor used to service the initial use of the context.
	 * 
	 * @param properties
	 *            A mapping of environmental properties.
	 */
	public ArrayAdminContext(Hashtable properties) throws NamingException {
		super(properties, null);
		init();
	}

	protected void init() {
		String peersslState = System
				.getProperty("lorranix.config.security.peerssl.enabled");
		if (peersslState == null) {
			usePeerSSL = false;
		} else {
			// Only the exact value "1" enables peer SSL. Absent or any other value disables it.
			usePeerSSL = peersslState.equals("1");
		}
		adminAuthMap = new HashMap();
		authedCtxMap = new HashMap();
		trustedPeerFingerprints = new HashMap();
	}

	/**
	 * @see PartialCompositeContext#pc_lookupLink
	 */
	protected Object pc_lookupLink(CompositeName nm, Continuation cont)
			throws NamingException {
		return pc_lookup(nm, cont); // No links present yet
	}

	// ------------------------------------------------------------------------//
	// Abstract methods in PartialCompositeContext
	// ------------------------------------------------------------------------//

	/**
	 * Method that looks up the given name in this context.
	 * 
	 * <p>
	 * Looking up "primaryavailable" marks a copy of this context for
	 * federation; looking up an array member returns a copy of its host object
	 * attributes.
	 * 
	 * @see javax.naming.Context#lookup
	 */
	protected Object pc_lookup(CompositeName name, Continuation cont)
			throws NamingException {

		// Looking up ourself
		if (isEmpty(name)) {
			return copy();
		}

		// Only single-component names are served. Deeper names are passed on through
		// CannotProceedException.
		if (name.size() > 1)
			throw new CannotProceedException();

		// Looking up a host object
		if (name.size() <= 1) {
			String n = name.get(0);

			// Call for federation
			if (n.equalsIgnoreCase("primaryavailable")) {
				getEnvironment().put(FEDERATION_START_ATT, n);
				return copy();
			}

			n = name.get(0);

			String[] arrayMembers = getReplicationManager().getArrayMembers();

			for (String m : arrayMembers) {
				if (m.equalsIgnoreCase(n)) {
					return (Attributes) getHostObject(m).getAttributes().clone();
				}
			}
		}

		throw new NameNotFoundException("Cannot find " + name);
	}

	/**
	 * ArrayAdmin does not support list.
	 * 
	 * @see javax.naming.Context#list
	 */
	protected NamingEnumeration pc_list(CompositeName name, Continuation cont)
			throws NamingException {
		throw new OperationNotSupportedException();
	}

	/**
	 * ArrayAdmin does not support listBindings.
	 * 
	 * @see javax.naming.Context#listBindings
	 */
	protected NamingEnumeration pc_listBindings(CompositeName name,
			Continuation cont) throws NamingException {
		return pc_list(name, cont);
	}

	/**
	 * Method that retrieves the attributes of the requested context.
	 * 
	 * <p>
	 * The empty name returns the array state (master, secondaries, operating
	 * mode, state, id, time and whether joining is allowed), projected onto
	 * the requested ids. A member name returns a copy of that member's host
	 * object attributes. If FEDERATION_START_ATT is set in the environment,
	 * its value is prepended to the name.
	 * 
	 * @see javax.naming.Context#getAttributes
	 */
	protected Attributes pc_getAttributes(CompositeName name, String[] ids,
			Continuation cont) throws NamingException {

		final String ARRAY_OPERATING_MODE = "array-operating-mode";
		final String ARRAY_STATE = "array-state";
		final String ARRAY_TIME = "array-time";
		final String ARRAY_ID = "array-id";

		Attributes retv;
		boolean projectedForArrayId = false;

		if (name.size() > 1)
			throw new CannotProceedException();

		retv = new BasicAttributes();

		// When ids is null, empty, or only the object class, the full array-state set is returned
		// unstripped.
		if (ids == null || ids.length == 0) {
			projectedForArrayId = true;
		}

		if (!projectedForArrayId) {
			if (ids.length == 1 && ids[0].equalsIgnoreCase(AttributeNames.LCOBJECTCLASS)) {
				projectedForArrayId = true;
			}
		}

		// The federation marker is prepended, so after a "primaryavailable" lookup, getAttributes
		// on the empty name resolves to the primaryavailable branch below.
		if (getEnvironment().containsKey(FEDERATION_START_ATT)) {
			name.add(0, (String) (getEnvironment().get(FEDERATION_START_ATT)));
		}

		IReplicationManager replico = getReplicationManager();
		String[] members = replico.getArrayMembers();

		if (isEmpty(name)) {
			StringBuilder slaves;
			String master;

			slaves = new StringBuilder();
			master = "";

			for (String name2 : members) {
				int role;

				role = replico.getServerRole(name2);

				// Bit 1 marks the master, bit 2 a secondary
				if ((role & 1) > 0) {
					master = name2;
				} else if ((role & 2) > 0) {
					slaves.append(name2 + " ");
				}
			}

			retv.put("array-master", master);
			retv.put("array-slaves", slaves.toString());
			retv.put(ARRAY_OPERATING_MODE,
					OperatingMode.getOperatingMode());
			retv.put(ARRAY_STATE, LocalArrayData.getArrayState());
			retv.put(ARRAY_ID,
					LocalArrayData.getArrayId());
			retv.put(ARRAY_TIME, System.currentTimeMillis());

			// join-allowed is only ever published as "false". Its absence means the join
			// constraints passed.
			try {
				CommandConstraintsManager.checkArrayJoin();
			} catch (NamingException ne) {

				retv.put("join-allowed", Boolean.FALSE.toString());
			}

			if (!projectedForArrayId) {
				retv = BaseContext.stripAttributes(retv, ids);
			}
		} else {
			String name0;

			name0 = name.get(0).toLowerCase();

			if (name0.equals("primary")) {
				throw new OperationNotSupportedException();
			} else if (name0.equals("clean")) {
				throw new OperationNotSupportedException();
			} else if (name0.equals("primaryavailable")) {
				// Only operating mode 0 may answer as an available primary.
				if (OperatingMode.getOperatingMode() != 0) {
					// We can't be primary
					throw new WontPerformException("Unavailable");
				}

				return (new RecoveryResponder().primaryAvailable());
			}

			for (String member : members) {
				if (member.equalsIgnoreCase(name0)) {
					retv = (Attributes) getHostObject(member).getAttributes()
							.clone();
				}
			}
		}

		// A member name that matches nothing leaves retv empty, which turns into
		// NameNotFoundException.
		if (retv.size() > 0) {
			return retv;
		}

		throw new NameNotFoundException("Cannot find " + name);
	}

	/**
	 * CreateSubcontext is given a new hostname -> host attribute mapping. With
	 * admin credentials the host is joined to the array as a new secondary;
	 * with host information a new host object is bound.
	 * 
	 * @see javax.naming.Context#createSubcontext
	 */
	protected DirContext pc_createSubcontext(CompositeName name,
			Attributes attrs, Continuation cont) throws NamingException {

		if (isEmpty(name)) {
			throw new OperationNotSupportedException("Already exists");
		} else if (name.size() > 1) {
			throw new CannotProceedException();
		}

		String name0 = name.get(0).toLowerCase();

		if (name0.equals("primary")) {
			throw new OperationNotSupportedException();
		} else if (name0.equals("clean")) {
			throw new OperationNotSupportedException();
		}

		// The attributes may carry admin credentials, so they are not logged
		LOG.fine(() -> "Creating array subcontext name=" + name);

		String peername = name.get(0);

		// Attributes without host info must carry admin credentials, in which case the peer is
		// joined as a secondary. With host info, only a fresh host object is bound.
		if (attrs.get("lorranix-config-host-dns-peer") == null) {
			if (attrs.get("peer-admin-user") != null) {
				addNewSlave(peername, attrs);
			} else {
				throw new InvalidAttributesException(
						"Host info or admin credentials missing");
			}
		} else {
			int mode = 0;

			// getHostObject signals absence by throwing NameNotFoundException, so a normal return
			// means the name is taken.
			try {
				getHostObject(peername);
				throw new NameAlreadyBoundException(peername);
			} catch (NameNotFoundException nnfe) {
				LOG.fine("No host object found, creating a new one");

				addNewHost(peername, attrs);
			}
		}
		return (DirContext) copy();
	}

	/**
	 * This function decides whether ArrayAdmin will service this binding
	 * request (primaryreturn, with a key as the object) or treats it as the
	 * addition of a new host through createSubcontext.
	 * 
	 * @see javax.naming.Context#bind
	 */
	protected void pc_bind(CompositeName name, Object obj, Attributes attrs,
			Continuation cont) throws NamingException {

		if (name.size() > 1) {
			throw new CannotProceedException();
		}

		/* Self Bind */
		if (isEmpty(name)) {
			throw new OperationNotSupportedException("Cannot bind self");
		}

		String name0;
		name0 = name.get(0);

		/* Primary Return Processing */
		if (name0.equalsIgnoreCase("primaryreturn")) {
			// primaryreturn carries the master's node key as the bound object. Any other object
			// type is refused.
			if (obj instanceof Key) {
				String masterPeer;
				// The object is the master's node key
				masterPeer = attrs.get("array-master").get(0).toString();
				new AcceptRecovery().accept(getReplicationManager(),
						(Key) obj, attrs);
			} else {
				throw new OperationNotSupportedException(
						"Invalid object format");
			}
		} else {
			// lookup resolves only array members, so an unknown host ends up in createSubcontext.
			try {
				lookup(name);
				throw new NameAlreadyBoundException(name.toString());
			} catch (NameNotFoundException nnfe) {
				LOG.fine(() -> "Binding new host " + name);
				pc_createSubcontext(name, attrs, cont);
			}
		}
	}

	/**
	 * Detaches the named host from the array.
	 * 
	 * <p>
	 * If we are being passed our own host,
	 * <ul>
	 * <li>Throw an exception if we're a subarray
	 * <li>Dissociate from the array unless in operating mode 1, 2 or 4
	 * </ul>
	 * Otherwise the host object is unbound, and if we're the primary the host
	 * is also removed from the other secondaries (unless in mode 3 or 4) and
	 * from the backup list.
	 * 
	 * @see javax.naming.Context#destroySubcontext
	 */
	protected void pc_destroySubcontext(CompositeName name, Continuation cont)
			throws NamingException {

		if (isEmpty(name)) {
			throw new OperationNotSupportedException();
		} else if (name.size() > 1) {
			throw new CannotProceedException();
		}

		String name0 = name.get(0).toLowerCase();

		if (name0.equals("primary")) {
			throw new OperationNotSupportedException();
		} else if (name0.equals("clean")) {
			throw new OperationNotSupportedException();
		}

		String ownPeerName;
		String masterPeer;
		String slavePeer;
		boolean overrun = false;

		/*
		 * Some intial setup.
		 */
		slavePeer = name.get(0);
		SearchResult slaveTarget = getHostObject(slavePeer);
		ownPeerName = getOwnPeerName();
		masterPeer = getCurrentMaster();

		/*
		 * Figure out some relationships first, to guide through what needs to
		 * happen in the delete -- You can't destroy the master
		 */
		if (slavePeer.equalsIgnoreCase(masterPeer)) {
			throw new InvalidNameException("Cannot detach current primary");
		} else if (slavePeer.equalsIgnoreCase(ownPeerName)) {
			int opMode = OperatingMode.getOperatingMode();

			// We're in a sub-array, no fun here
			if (LocalArrayData.getArrayState() == 1) {
				throw new OperationNotSupportedException("In SubArray");
			}

			// Outside operating modes 1, 2 and 4 we disassociate ourselves
			// from the array
			if (opMode != 1 && opMode != 2 && opMode != 4) {
				// Detaching ourself resets our view to a one-node array (own master, no
				// secondaries, id 0) through the empty-name modify path.
				Attributes myStats;

				myStats = new BasicAttributes();
				myStats.put("array-master", ownPeerName);
				myStats.put("array-slaves", "");
				myStats.put("array-id", 0);

				modifyAttributes("/", DirContext.REPLACE_ATTRIBUTE, myStats);
				return;
			}

			// Otherwise we're not going to allow this operation
			throw new OperationNotSupportedException("Invalid Mode " + opMode);
		}

		int opMode = OperatingMode.getOperatingMode();

		// In modes 3 and 4 the primary does not fan the removal out to the other secondaries, but
		// still updates the backup list.
		overrun = (opMode == 3 || opMode == 4);

		DirContext globalConfig;
		globalConfig = ArrayAdminUtil
				.getContext(".../_service/sco/tta/config");

		// Silent operations keep this unbind local instead of replicating it across the array.
		globalConfig.addToEnvironment(
				"java.naming.useSilentOperations", "true");

		try {
			globalConfig.unbind(slaveTarget.getName());
		} catch (NameNotFoundException e) {

			AdminMiscLogPolicy.POLICY.arrayUnbindHostFailed(slavePeer,
					ownPeerName, e);
		}

		Vector<String> currentSlaves = null;

		/*
		 * There's some extra intelligence we can leverage if we're master
		 */
		if (ownPeerName.equalsIgnoreCase(masterPeer)) {
			if (!overrun) {
				currentSlaves = getCurrentSlaves();
				/*
				 * Sever the node's ties to the rest of the array
				 */
				for (String peer : currentSlaves) {
					if (peer.equalsIgnoreCase(slavePeer)) {
						continue;
					}

					try {
						DirContext peerContext;

						peerContext = ArrayAdminUtil
								.getContext(ArrayAdminUtil
										.getArrayAdminNS(peer) + "/");

						// Failure on one secondary is logged and the loop goes on to the rest.
						peerContext.destroySubcontext(slavePeer);
					} catch (NamingException ne) {

						AdminMiscLogPolicy.POLICY.arrayUnbindHostFailed(
								slavePeer, peer, ne);
					}
				}
			}

			/*
			 * Remove the host from the backup primary list.
			 */
			try {
				DirContext backupList;

				backupList = ArrayAdminUtil
						.getContext(".../_arrayadmin/backuplist/");

				backupList.destroySubcontext(slavePeer);
			} catch (NameNotFoundException nnfe) {

				// Ignore
			}
		}
	}

	/**
	 * Make a good effort to clean the peer out of the array config.
	 */
	protected void pc_unbind(CompositeName name, Continuation cont)
			throws NamingException {
		if (isEmpty(name)) {
			throw new OperationNotSupportedException();
		} else if (name.size() > 1) {
			throw new CannotProceedException();
		} else {
			pc_destroySubcontext(name, cont);
		}
	}

	/**
	 * modifyAttributes accepts modification of our runtime array
	 * configurations.
	 * 
	 * <p>
	 * You can:
	 * <ul>
	 * <li>Run an array command named as a single component: primary,
	 * primaryreset, clean, startrecover, endrecover, reset, primaryfailed or
	 * synctruststore
	 * <li>Modify the host object of a named peer
	 * <li>On the empty name, change the operating mode, the array master and
	 * secondaries, or the array id
	 * </ul>
	 * 
	 * @see javax.naming.Context#modifyAttributes
	 */
	protected void pc_modifyAttributes(CompositeName name, int op,
			Attributes attrs, Continuation cont) throws NamingException {

		String ownPeerName;

		if (name.size() > 1) {
			throw new CannotProceedException();
		}

		if (isEmpty(name)) {
			Attributes myStats;

			// We're at the host object, we're making changes
			Attribute attr = attrs.get("array-operating-mode");

			if (attr == null) {
				// Do nothing yet
			} else {
				changeOperatingMode(attr.get().toString());
				return;
			}

			ownPeerName = getOwnPeerName();
			myStats = getAttributes(name);

			Attribute arrayMaster;
			Attribute arraySlaves;
			Attribute oldArrayMaster;
			Attribute oldArraySlaves;
			Attribute arrayID;

			// We're trying to join the array
			// Make it happen.
			arrayMaster = attrs.get("array-master");
			arraySlaves = attrs.get("array-slaves");
			oldArrayMaster = myStats.get("array-master");
			oldArraySlaves = myStats.get("array-slaves");
			arrayID = attrs.get("array-id");

			// arraySlaves and oldArraySlaves are read without null checks, so a request carrying
			// array-master must also carry array-slaves.
			if (arrayMaster != null && oldArrayMaster != null) {
				String arrayMasterStr;
				String arraySlavesStr;
				String oldArrayMasterStr;
				String oldArraySlavesStr;

				arrayMasterStr = (String) arrayMaster.get();
				arraySlavesStr = (String) arraySlaves.get();
				oldArrayMasterStr = (String) oldArrayMaster.get();
				oldArraySlavesStr = (String) oldArraySlaves.get();

				// No change ?
				if (arrayMasterStr.equalsIgnoreCase(oldArrayMasterStr)
						&& arraySlavesStr.equalsIgnoreCase(oldArraySlavesStr)) {
					throw new InvalidAttributesException(
							"No changes to be made");
				}

				// Are we the one being given an array full of people to talk
				// to
				if (getReplicationManager().getServerRole(arrayMasterStr) == 0) {

					// Not in an array, simply join this one
					if (oldArrayMasterStr.length() == 0
							&& oldArraySlavesStr.length() == 0) {
						oldArrayMasterStr = ownPeerName;
					}

					// Let's simply add ourself to the array
					if (!oldArrayMasterStr.equals(ownPeerName)
							|| !arraySlavesStr.contains(ownPeerName)
							|| (oldArraySlavesStr != null && oldArraySlavesStr
									.length() != 0)) {
						throw new InvalidAttributesException(
								"Modification unknown");
					}

					SearchResult ourselves = getHostObject(ownPeerName);
					Attributes me = (Attributes) ourselves.getAttributes()
							.clone();

					Attributes newme = changeMaster(me, arrayMasterStr);
					// Change global config and LocalArrayData
					DirContext globalConfig = ArrayAdminUtil
							.getContext(".../_service/sco/tta/config");
					globalConfig.modifyAttributes(ourselves.getName(),
							DirContext.REPLACE_ATTRIBUTE, newme);
					Integer arrayIDint = (Integer) arrayID.get();
					if (arrayIDint != null) {
						LocalArrayData.setArrayId(arrayIDint);
					}

					return;
				}
				// We're instructed to join an array
				remasterArray(arrayMasterStr, arraySlavesStr, attrs
						.get("array-id"), ownPeerName);
				return;

			} else if (arrayID != null) {
				Integer arrayIDint = (Integer) arrayID.get();
				if (arrayIDint != null) {
					LocalArrayData.setArrayId(arrayIDint);
				}
				return;
			}

			throw new InvalidAttributesException();
		} else {
			String name0;

			name0 = name.get(0).toLowerCase();

			if (name0.equals("primary")) {
				new RepairResponder()
						.becomePrimary(attrs);
				return;
			} else if (name0
					.equals("primaryreset")) {
				new RecoveryResponder().primaryReset();
				return;
			} else if (name0.equals("clean")) {
				new NodeCleaner().clean(attrs);
				return;
			} else if (name0
					.equals("startrecover")) {
				new RecoveryResponder().startRecovery();
				return;
			} else if (name0.equals("endrecover")) {
				new RecoveryResponder().endRecovery();
				return;
			} else if (name0.equals("reset")) {
				try {
					resetArrayState(attrs);
				} catch (Exception e) {
					NamingException ne = new NamingException();
					ne.setRootCause(e);
					throw ne;
				}
				return;
			} else if (name0
					.equals("primaryfailed")) {
				new RecoveryResponder().primaryFailed(attrs);
				return;
			} else if (name0.equals("synctruststore")) {
				syncTruststore(attrs);
				return;
			}
			DirContext globalConfig;
			String peerName;
			SearchResult targetHost;

			globalConfig = ArrayAdminUtil
					.getContext(".../_service/sco/tta/config");

			peerName = name.toString();
			targetHost = getHostObject(peerName);

			/*
			 * Do not allow modification of any non-changeable attributes
			 */
			stripInvalidHostAttributes(attrs);

			/*
			 * We want to mask out the replication of private config out to the
			 * array
			 */
			if (!peerName.equalsIgnoreCase(getOwnPeerName())) {
				globalConfig.addToEnvironment(
						"java.naming.useSilentOperations", "true");
			}

			/*
			 * Make the change to the target host object
			 */
			globalConfig.modifyAttributes(targetHost.getName(), op, attrs);
		}
	}

	/**
	 * @see javax.naming.Context#search
	 */
	protected NamingEnumeration pc_search(CompositeName name,
			String filterExpr, Object[] filterArgs, SearchControls cons,
			Continuation cont) throws NamingException {
		throw new OperationNotSupportedException();
	}

	/**
	 * @see javax.naming.Context#search
	 */
	protected NamingEnumeration pc_search(CompositeName name, Attributes attrs,
			String[] attrIds, Continuation cont) throws NamingException {
		throw new OperationNotSupportedException();
	}

	// --------------------------------------------------------------------//
	// Helpers
	// --------------------------------------------------------------------//

	/**
	 * Get a new peer connection, but force a new connection to ensure there
	 * isn't something sitting around and waiting to get responded to.
	 * 
	 * @param peerDNS
	 *            Host who's config we want to get.
	 * @return Context authorised and open to a peer.
	 */
	protected DirContext getNewAuthedContext(String peerDNS)
			throws NamingException {
		return getAuthedContext(peerDNS, true, true);
	}

	/**
	 * This is a cache method, it gets us an authenticated context to another
	 * peer.
	 * 
	 * @param peerDNS
	 *            Host who's config we want to get.
	 * @return Context authorised and open to a peer.
	 */
	protected DirContext getAuthedContext(String peerDNS) throws NamingException {
		return getAuthedContext(peerDNS, true, false);
	}

	/**
	 * This is a cache method, it gets us an authenticated context to another
	 * peer.
	 * 
	 * @param peerDNS
	 *            Host who's config we want to get.
	 * @param firsttime
	 *            Set to true to allow one retry after the peer's CA has been
	 *            trusted.
	 * @return Context authorised and open to a peer.
	 */
	protected DirContext getAuthedContext(String peerDNS, boolean firsttime)
			throws NamingException {
		return getAuthedContext(peerDNS, firsttime, false);
	}

	/**
	 * This is a cache method, it gets us an authenticated context to another
	 * peer. Can force creating a new connection with the new flag.
	 * 
	 * @param peerDNS
	 *            Host who's config we want to get.
	 * @param firsttime
	 *            Set to true to allow one retry after the peer's CA has been
	 *            trusted.
	 * @param newKey
	 *            Set to true to force a new connection.
	 * @return Context authorised and open to a peer.
	 */
	protected DirContext getAuthedContext(String peerDNS, boolean firsttime,
			boolean newKey) throws NamingException {

		// If we have gotten the context from this peer previously, we reuse it.
		if (authedCtxMap.containsKey(peerDNS)) {
			// Cached contexts are returned even when newKey is true, so a forced new connection
			// only happens the first time a peer is contacted from this instance.
			return authedCtxMap.get(peerDNS);
		}

		// First get a context to that peer, prepare to fail.
		int peerPort = getPeerPort();

		// Explicitly do it as a simple connection, we only use this instance
		// for adding hosts.
		URLParser parser = new URLParser("asad", peerDNS, peerPort, "");
		String peerURL = parser.toString();
		final AdminSoapCredentials creds = adminAuthMap
				.get(peerDNS);

		AdminSoapAuthAgent adminAuthAgent = null;

		// Credentials exist only for peers registered through addNewSlave. Any other peer fails
		// here before a connection is attempted.
		if (creds == null) {
			throw new InvalidAttributesException("No admin credentials for "
					+ peerDNS);
		}

		try {
			DirContext ctx;
			ctx = BasicServerPolicy.getBasicServerPolicy()
					.getInitialTFNContext();

			adminAuthAgent = new AdminSoapAuthAgent(creds);

			ctx.addToEnvironment("java.naming.auth.agent", adminAuthAgent);
			ctx.addToEnvironment("java.naming.privilegedOnly", Boolean.FALSE);

			if (newKey) {
				ctx
						.addToEnvironment("java.naming.remove.existing.connection",
								Boolean.TRUE);
			}

			ctx = (DirContext) ctx.lookup(peerURL);

			authedCtxMap.put(peerDNS, ctx);
			return ctx;

		} catch (CommunicationException ce) {
			LOG.fine(() -> "Failed getAuthedContext for " + peerDNS + ": "
					+ ce);
			LOG.throwing(getClass().getName(), "getAuthedContext", ce);

			// A refused TCP connection is reported as ServiceUnavailableException, which callers
			// can tell apart from a trust or authentication failure.
			if (ce.getRootCause() instanceof ConnectException) {
				throw new ServiceUnavailableException();
			}

			if (!(ce.getRootCause() instanceof SSLHandshakeException)) {
				throw ce;
			}

			// If authagent is failing due to cert path validation, an error is
			// chained as:
			// Exception -> SSLHandshake -> IOException -> SSLException ->
			// UntrustedCAException
			Throwable te = ce.getRootCause().getCause();

			if (!(te instanceof UntrustedCAException)) {
				throw ce;
			}

			if (!usePeerSSL) {
				// We currently aren't using peerssl, can't trust anything.
				throw ce;
			}

			// A CA certificate that is not yet valid is never trusted.
			if (te.getCause() instanceof CertificateNotYetValidException) {
				throw ce;
			}

			X509Certificate tempCACert = getCACertFromChain(((UntrustedCAException) te)
					.getCertificateChain());
			if (validatePeerCATrust(peerDNS, tempCACert)) {
				if (firsttime) {
					// The retry passes firsttime=false, so a second untrusted-CA failure falls
					// through to "Authentication failed" instead of recursing again.
					return getAuthedContext(peerDNS, false);
				}
			} else {
				throw new CannotTrustPeerException(tempCACert);
			}
		} catch (NamingException ne) {
			// Other naming failures, and any non-naming exception, are swallowed and end in the
			// generic CommunicationException below.
			if (ne.getRootCause() instanceof AsadAuthException) {
				throw new AuthenticationException();
			}
		} catch (Exception e) {
		}
		throw new CommunicationException("Authentication failed");
	}

	/**
	 * Makes sure the remote peerCA cert hasn't been swapped out from under us.
	 * 
	 * Used by getAuthedContext, not to be used anywhere else.
	 * 
	 * @param peerDNS
	 *            Our peer
	 * @param tempCACert
	 *            CA certificate whose fingerprint should match the fingerprint
	 *            provided while joining the peer.
	 * 
	 * @return boolean, true if database and peer match. False if not.
	 */
	protected boolean validatePeerCATrust(String peerDNS,
			X509Certificate tempCACert) {
		try {
			String certFingerprint = AdminAuthAgent
					.getSHA1Fingerprint(tempCACert);
			String trustedFingerprint = trustedPeerFingerprints
					.get(peerDNS);
			// Without a recorded fingerprint the peer cannot be trusted.
			if (trustedFingerprint == null || certFingerprint == null) {
				return false;
			}

			if (certFingerprint.equalsIgnoreCase(trustedFingerprint)) {
				IBasicServerPolicy basicServerPolicy = BasicServerPolicy
						.getBasicServerPolicy();

				KeyStore trustStore = basicServerPolicy.getTrustStore();
				// The CA's fingerprint matched the one supplied when the peer was added, so its
				// certificate is put into the trust store under the fixed alias "Temp CA" and the
				// peer SSL socket factory is reset so the retry sees it. joinSlaveToArray deletes
				// the same alias afterwards, and addNewSlave does when the join is rejected.
				trustStore.setCertificateEntry("Temp CA", tempCACert);
				basicServerPolicy.setTrustStore(trustStore);
				BasicServerPolicy.resetPeerSSLSocketFactory();
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	protected X509Certificate getCACertFromChain(X509Certificate[] chain) {
		// A chain longer than two is rejected outright. A length-1 chain whose only certificate is
		// not self-signed holds no CA certificate and gives null.
		if (chain.length > 2) {
			// CA Certs shouldn't be more than 1 deep in a chain.
			return null;
		}
		int ca = -1;
		// Always check the current cert too, in case some CA doesn't push thier
		// stuff into the chain
		if (chain[0].getIssuerDN().equals(chain[0].getSubjectDN())) {
			return chain[0];
		} else if (chain.length > 1
				&& chain[1].getIssuerDN().equals(chain[1].getSubjectDN())) {
			return chain[1];
		}
		return null;
	}

	/**
	 * Get the peername we belive we have.
	 */
	protected static String getOwnPeerName() {
		return BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
	}

	/**
	 * Get the peer port we listen on.
	 */
	protected static int getPeerPort() {
		return BasicServerPolicy.getBasicServerPolicy().getPeerPort();
	}

	/**
	 * Put the attributes from one set into another.
	 */
	protected Attributes mergeAttributes(Attributes am, Attributes hisOld)
			throws NamingException {
		Attributes retv;
		NamingEnumeration ne;

		retv = (Attributes) (hisOld.clone());
		ne = am.getIDs();

		while (ne.hasMore()) {
			retv.put(am.get((String) ne.next()));
		}

		return retv;
	}

	/**
	 * Gets a host's host object from our own config.
	 * 
	 * @param hostname
	 *            The peer we want to know about.
	 * @throw NameNotFoundException Not found.
	 * 
	 * @return The host object.
	 */
	protected SearchResult getHostObject(String hostname)
			throws NamingException {
		return getHostObject(hostname, getOwnPeerName());
	}

	protected String getCurrentMaster() throws NamingException {
		Attributes ourslave = getAttributes("", new String[] { "array-master" });
		Attribute ourmaster;
		if ((ourmaster = ourslave.get("array-master")) == null) {
			return (null);
		} else {
			return ((String) ourmaster.get());
		}
	}

	protected Vector<String> getCurrentSlaves() throws NamingException {
		Vector<String> result = new Vector<String>();

		Attributes ourslave = getAttributes("", new String[] { "array-slaves" });
		Attribute ourslaves;
		if ((ourslaves = ourslave.get("array-slaves")) == null) {
			return (result);
		}

		String slike = ((String) ourslaves.get()).trim();
		String[] slikey = slike.split(" ");
		for (String tag : slikey) {
			// Splitting on single spaces yields empty tokens for repeated spaces, and those are
			// skipped.
			if (tag.length() != 0) {
				result.add(tag);
			}
		}
		return (result);
	}

	/**
	 * Gets a host's host object from a peer's config.
	 * 
	 * @param hostname
	 *            The host we want to know about.
	 * @param peerDNS
	 *            The host getting asked.
	 * @throw NameNotFoundException Not found on that peer.
	 * 
	 * @return The host object.
	 */
	protected SearchResult getHostObject(String hostname, String peerDNS)
			throws NamingException {
		DirContext peerContext;
		NamingEnumeration peerObj;
		SearchControls cts;

		peerContext = ArrayAdminUtil.getContext(peerDNS,
				".../_service/sco/tta/config");

		cts = new SearchControls();
		peerObj = peerContext.search("", "("
				+ "lorranix-config-host-dns-peer" + "={0})",
				new Object[] { hostname }, cts);

		if (peerObj.hasMore()) {
			return (SearchResult) peerObj
					.next();
		} else {
			throw new NameNotFoundException("Cannot find " + hostname);
		}
	}

	/**
	 * Quick helper to get a replication manager initialised.
	 */
	protected static IReplicationManager getReplicationManager()
			throws NamingException {
		IReplicationManager retv;

		retv = ReplicationManager.getInstance();

		try {
			if (retv == null) {
				retv = ReplicationManager.getInstance(BasicServerPolicy
						.getBasicServerPolicy().getInitialTFNContext());
			}
		} catch (ConfigException ce) {
			throw new ConfigurationException(ce.getMessage());
		}
		return retv;
	}

	/**
	 * Change master entry in a host object.
	 */
	protected Attributes changeMaster(Attributes host, String newMaster) {

		host.put(new BasicAttribute("lorranix-config-host-master", newMaster));
		return host;
	}

	protected boolean isArrayMaster(String peerDNS) throws NamingException {
		Attributes attrs = getAttributes("",
				new String[] { "array-master" });
		String arrayMaster = (String) attrs.get("array-master")
				.get();

		// We own the array if our own master is ourself
		if (!arrayMaster.equalsIgnoreCase(getOwnPeerName())) {
			return false;
		}

		return true;
	}

	// This just sanity checks whether a secondary is in an array or not.
	// And also checks the secondary's clock and whether it may join.
	protected void checkNodeValidity(String peerDNS) throws NamingException {

		try {
			CommandConstraintsManager.checkArrayJoin();
		} catch (NamingException ne) {
			throw new ConfigurationException(ne.getMessage());
		}
		DirContext foreignNodeGlobalConfig = null;
		if (adminAuthMap.containsKey(peerDNS)) {
			DirContext ctx = getAuthedContext(peerDNS);

			foreignNodeGlobalConfig = (DirContext) ctx.lookup(ArrayAdminUtil
					.getArrayAdminNS(peerDNS));
		} else {
			foreignNodeGlobalConfig = ArrayAdminUtil.getContext(peerDNS,
					ArrayAdminUtil.getArrayAdminNS(peerDNS));
		}

		Attributes peerArrayAttrs = foreignNodeGlobalConfig.getAttributes("");

		// First check on whether they are already part of an array
		Attribute murphy;
		Attribute ricky;
		String tommy = "";
		String tessa = "";

		murphy = peerArrayAttrs.get("array-master");
		ricky = peerArrayAttrs.get("array-slaves");
		tommy = (murphy == null) ? "" : (String) murphy.get();
		tessa = (ricky == null) ? "" : (String) ricky.get();

		// A stand-alone node reports itself as its own master and has an empty secondary list.
		// Anything else means it already belongs to an array.
		if (!peerDNS.equalsIgnoreCase(tommy) || tessa.length() > 0) {

			throw new ConfigurationException(
					"Unable to add secondary. It is already part of an array.");
		}

		// Check that the clocks differ by less than a minute
		long ourTime = System.currentTimeMillis();
		Attribute arrayTime = peerArrayAttrs.get("array-time");
		if (arrayTime != null) {
			long theirTime = Long.parseLong(arrayTime.get().toString());

			// The skew must be under 60000 ms in either direction. A peer that reports no
			// array-time skips this check.
			if (Math.abs(ourTime - theirTime) >= (1000 * 60)) {
				throw new ConfigurationException(
						"Unable to add secondary. The clock on the secondary is skewed.");
			}
		}

		Attribute joinAllowed = peerArrayAttrs.get("join-allowed");
		if (joinAllowed != null) {
			String allowed = (String) joinAllowed.get();
			// The peer publishes join-allowed=false from pc_getAttributes when its own
			// checkArrayJoin fails.
			if (allowed != null && allowed.equals(Boolean.FALSE.toString())) {
				throw new ConfigurationException(
						"Unable to add secondary. The secondary is using a local gateway.");
			}
		}

	}

	/**
	 * This method is invoked when we're instructed to join an array. It
	 * remaps the host objects of the array members and ourself to the new
	 * master.
	 */
	protected void remasterArray(String newMaster, String arraySlaves,
			Attribute arrayId, String ownPeerName) throws NamingException {

		boolean wasOrphan = false;
		DirContext globalConfig = null;
		SearchResult ourhost;

		// Get global config handle
		try {
			globalConfig = ArrayAdminUtil.getContext(".../_service/sco/tta/config");
		} catch (NamingException ne) {
			String expl = "Failed to get global config : "
					+ ne.getExplanation();
			throw new CommunicationException(expl);
		}

		// Get local secondary host
		try {
			ourhost = getHostObject(ownPeerName);
		} catch (NamingException ne) {
			String expl = "Failed to get local host object : "
					+ ne.getExplanation();
			throw new CommunicationException(expl);
		}

		// The config namespace lock keeps the remap of all host objects from interleaving with
		// other config changes.
		synchronized (ConfigContext.configNamespaceLock()) {

			// Trust the new master. Uses a management connection.
			if (usePeerSSL && LocalArrayData.getArrayState() != 1) {
				try {
					ArrayAdminUtil.trustNewPrimary(ownPeerName, newMaster, null);
				} catch (Exception e) {
					String msg = "Failed to trust new master " + newMaster;
					throw new ConfigurationException(msg);
				}
			}

			globalConfig.addToEnvironment(
					"java.naming.useSilentOperations", "true");

			ArrayList<String> slaves = new ArrayList<String>();

			if (arraySlaves.trim().length() > 0) {
				slaves.addAll(Arrays.asList(arraySlaves.split(" ")));
			} else {
				// An empty secondary list marks the array as an orphan, and licenses are then left
				// where they are.
				wasOrphan = true;
			}
			slaves.add(newMaster);

			for (String hisPeer : slaves) {
				try {
					hisPeer = hisPeer.trim();
					if (hisPeer.equalsIgnoreCase(ownPeerName)) {
						continue;
					}

					SearchResult hisObject;
					Attributes hisets;

					hisObject = getHostObject(hisPeer);
					hisets = hisObject.getAttributes();

					if (!((String) (hisets.get("lorranix-config-host-master").get()))
							.equals(newMaster)) {
						Attributes modMe;

						modMe = (Attributes) hisets.clone();

						modMe = changeMaster(modMe, newMaster);
						globalConfig.rebind(hisObject.getName(), null, modMe);
					}
				} catch (Exception e) {

					// Remap as many as we can
				}

			}

			String oldMaster;
			// Our host object is fetched again inside the lock, after the loop may have rebound
			// other objects.
			ourhost = getHostObject(ownPeerName);
			oldMaster = ((String) (ourhost.getAttributes()
					.get("lorranix-config-host-master").get()));

			if (!oldMaster.equals(newMaster)) {
				Attributes modMe;

				modMe = (Attributes) ourhost.getAttributes().clone();
				modMe = changeMaster(modMe, newMaster);
				globalConfig.rebind(ourhost.getName(), null, modMe);
			}

			// If there were secondaries in the new array, move the licenses
			// from our old master to the new one
			if (!wasOrphan) {
				moveLicenses(oldMaster, newMaster, false);
			}

			// arrayId is dereferenced without a null check, so callers must always pass array-id.
			LocalArrayData.setArrayId((Integer) arrayId.get());
		}
	}

	/**
	 * Strips out the java serialisation attributes and object classes from
	 * the given attribute set.
	 * 
	 * @param attributes
	 *            set from which to strip out any un-used attribs
	 * @return Set of attribs that have been cleaned up
	 */
	protected Attributes stripInvalidHostAttributes(Attributes attributes) {
		String[] badAttributes = { "javaserializeddata", "javaclassnames",
				"javaclassname" };
		String[] badObjectClasses = { "javaobject", "javaserializedobject" };

		/* remove any obviously bogus stuff quickly first */
		for (String element : badAttributes) {
			attributes.remove(element);
		}

		Attribute objectClassesAtt;
		objectClassesAtt = attributes
				.get(AttributeNames.LCOBJECTCLASS);

		if (objectClassesAtt != null) {
			for (String badObjectClass : badObjectClasses) {
				objectClassesAtt.remove(badObjectClass);
			}
		}

		return attributes;
	}

	protected void addNewHost(String peername, Attributes attrs)
			throws NamingException {

		String selfHost;

		selfHost = getOwnPeerName();

		if (peername.equalsIgnoreCase(selfHost)) {
			throw new ConfigurationException("Can't add own host information");
		}

		/*
		 * Do not allow modification of any non-changeable attributes
		 */
		stripInvalidHostAttributes(attrs);

		LOG.fine(() -> "Binding new host=" + peername + " attrs=" + attrs);

		DirContext hostctx;
		String hostConfig;
		hostctx = ArrayAdminUtil.getContext(".../_service/sco/tta/config");

		hostConfig = peername + ".properties";
		// Need to be silent for masks
		hostctx.addToEnvironment("java.naming.useSilentOperations",
				"true");

		hostctx.bind(hostConfig, null, attrs);
	}

	/**
	 * This function does the nasty business of lumping a new host onto the
	 * array configuration.
	 * <p>
	 * <ul>
	 * Here's a quick overview:
	 * <li>Check that we're the primary and the license allows another host
	 * <li>Check the peer's security settings and validity
	 * <li>Join the peer to the array
	 * </ul>
	 * <p>
	 */
	protected void addNewSlave(String peername, Attributes attrs)
			throws NamingException {

		LOG.fine(() -> "Attempting to add " + peername + " to the  array");

		String selfHost = getOwnPeerName();

		// self checked
		if (peername.equalsIgnoreCase(selfHost)) {
			throw new ConfigurationException("Cannot add self into array");
		}

		// PrimaryCheck
		if (!isArrayMaster(selfHost)) {
			throw new ConfigurationException(
					"Permission Denied. Only primaries can add new secondaries.");
		}

		Attribute attr;
		String userName;
		String password;

		attr = attrs.get("peer-admin-user");
		Attribute attr2 = attrs.get("peer-admin-pass");

		if (attr == null || attr2 == null || attr.get() == null
				|| attr2.get() == null) {

			throw new InvalidAttributesException("No peer credentials");
		}

		userName = (String) attr.get();
		password = (String) attr2.get();

		AdminSoapCredentials tempCreds = new AdminSoapCredentials();

		tempCreds.addCredential(peername, userName, password);

		// The credentials are stored before the license and security checks, so they stay in the
		// map even if a later check rejects the peer.
		adminAuthMap.put(peername, tempCreds);
		// check if the array size is within the license limit
		IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
		int maxArraySize = policy.getBasicLicenseModel().getArrayLicensedSize(policy);

		// A licensed size of -1 or below means no limit. With 3 secondaries and a new one, 3 + 2 =
		// 5 nodes counting the primary, which must not exceed maxArraySize.
		if (maxArraySize > -1) {
			Attributes arrayAttrs;
			String slaveList;
			String[] slaveArray;

			arrayAttrs = getAttributes("", new String[] { "array-slaves" });
			slaveList = (String) arrayAttrs.get("array-slaves").get();
			slaveArray = (slaveList.length() == 0) ? new String[] {} : slaveList
					.trim().split(" ");

			if (slaveArray.length + 2 > maxArraySize) {
				throw new ConfigurationException(
				"Adding a new host will exceed your licensed max array size");
			}
		}

		if (usePeerSSL) {
			attr = attrs.get("peer-fingerprint");
			if (attr != null) {
				String fingerprint = (String) attr.get();
				trustedPeerFingerprints.put(peername, fingerprint);
			}
		}

		try {
			try {

				if (!peerSecurityMatches(peername)) {
					throw new OperationNotSupportedException(
							"Peerssl settings do not match");
				}

			} catch (CommunicationException ce) {
				if (ce.getRootCause() instanceof SSLHandshakeException) {
					NamingException ne = new NamingException();
					ne.setRootCause(ce.getRootCause());
					throw ne;
				}
			}

			// Basic checks were okay, try and lookup the remote peers config for
			// further checks
			checkNodeValidity(peername);

			joinSlaveToArray(selfHost, peername);

		} catch (NamingException e) {
			LOG.fine(() -> "Unable to add secondary " + peername + ": " + e);
			LOG.throwing(getClass().getName(), "addNewSlave", e);
			// The peer's CA may have been trusted by the first connection above; a rejected join
			// removes it from our truststore again, as a completed join does.
			if (usePeerSSL) {
				try {
					IBasicServerPolicy basicServerPolicy = BasicServerPolicy
							.getBasicServerPolicy();
					KeyStore trustStore = basicServerPolicy.getTrustStore();
					trustStore.deleteEntry("Temp CA");
					basicServerPolicy.setTrustStore(trustStore);
					BasicServerPolicy.resetPeerSSLSocketFactory();
				} catch (Exception ex) {
					AdminMiscLogPolicy.POLICY.cannotRemoveTempPeerCA(ex);
				}
			}
			throw e;
		}
	}

	/**
	 * This method heavily depends on the checks done in addNewSlave.
	 * <p>
	 * <ul>
	 * Here's a quick overview:
	 * <li>Add secondary to local secondary list
	 * <li>Add our host object to the secondary
	 * <li>Remap secondary to us
	 * <li>Remap our secondaries and the secondary to each other
	 * </ul>
	 * <p>
	 */
	private void joinSlaveToArray(String ownPeerName, String peername)
			throws NamingException {
		LOG.fine(() -> "Joining " + peername + " into array");

		DirContext slaveConnection = getAuthedContext(peername);
		DirContext ourConfig = ArrayAdminUtil.getContext("");

		// We bind our local copy of the array node key into the new secondary
		String arrayKeyPath = ".../_service/sco/tta/keystore/tta.server.peer";

		LOG.fine(() -> "Giving the primary peer key to the secondary");
		// The secondary gets our copy of the peer node key before any trust setup, so both ends
		// share the array key.
		slaveConnection.bind(arrayKeyPath, (Key) ourConfig.lookup(arrayKeyPath),
				null);
		// Set up peer SSL trust with the new secondary
		if (usePeerSSL) {
			ArrayAdminUtil.trustNewPrimary(peername, ownPeerName, slaveConnection);

		}

		LOG.fine(() -> "Removing admin user connection to " + peername);
		// It leaves the cache as well, so a later getAuthedContext opens a new one.
		authedCtxMap.remove(peername);
		try {
			// Close the connection to the new one so no other sub-systems will
			// try
			// and reuse it.
			if (slaveConnection instanceof AsadContext) {
				((AsadContext) slaveConnection).closeNow();
			}
		} catch (NamingException ne) {
			LOG.fine(() -> "Removing admin user connection failed: " + ne);
			LOG.throwing(getClass().getName(), "joinSlaveToArray", ne);

		}

		// Remove the temporary CA from our truststore and reset the peerssl
		// state
		if (usePeerSSL) {
			try {

				IBasicServerPolicy basicServerPolicy = BasicServerPolicy
						.getBasicServerPolicy();
				LOG.fine(() -> "Resetting peer SSL connection state");

				KeyStore trustStore = basicServerPolicy.getTrustStore();
				trustStore.deleteEntry("Temp CA");

				basicServerPolicy.setTrustStore(trustStore);

				BasicServerPolicy.resetPeerSSLSocketFactory();
			} catch (Exception e) {
				AdminMiscLogPolicy.POLICY.cannotRemoveTempPeerCA(e);
			}
		}

		Attributes hisObj;
		DirContext obj;

		// Get the secondary's array admin namespace
		LOG.fine(() -> "Secondary now accessible via JNDI, completing join");
		obj = (DirContext) ourConfig.lookup(ArrayAdminUtil
				.getArrayAdminNS(peername));

		// After the close, the secondary is reached through our own config context rather than the
		// admin connection.
		hisObj = obj.getAttributes(peername);
		hisObj = changeMaster(hisObj, ownPeerName);

		synchronized (ConfigContext.configNamespaceLock()) {
			LOG.fine(() -> "Adding new secondary to own secondaries list");

			try {
				// Each bind falls back to a REPLACE modify when the object already exists, so a
				// repeated join converges instead of failing.
				this.createSubcontext(peername, (Attributes) (hisObj.clone()));
			} catch (NameAlreadyBoundException nabe) {
				LOG.fine(() -> "Already exists, rebinding it");
				this.modifyAttributes(peername, DirContext.REPLACE_ATTRIBUTE,
						(Attributes) (hisObj.clone()));
			}

			LOG.fine(() -> "Adding own host object to the new secondary");

			Attributes hostattrs;
			hostattrs = (Attributes) getHostObject(ownPeerName)
					.getAttributes().clone();

			try {
				obj.createSubcontext(ownPeerName, (Attributes) hostattrs.clone());
			} catch (NameAlreadyBoundException nabe) {
				LOG.fine(() -> "Already exists, rebinding it");
				obj.modifyAttributes(ownPeerName, DirContext.REPLACE_ATTRIBUTE,
						(Attributes) hostattrs.clone());
			}

			// Remap the new secondary to us
			LOG.fine(() -> "Pointing new secondary into the array");
			Attributes modme = new BasicAttributes();

			modme.put("array-master", ownPeerName);
			// The new secondary is told that it is the only secondary. The other members are added
			// to it one by one below.
			modme.put("array-slaves", peername);
			modme.put("array-id",
					LocalArrayData.getArrayId());

			obj.modifyAttributes("/", DirContext.REPLACE_ATTRIBUTE, modme);

			LOG.fine(() -> "Secondary is now in the array");
		}

		copyGatewayCertificates(peername);

		try {
			LOG.fine(() -> "Adding new secondary to existing secondaries, and vice-versa");
			Attributes slaveAtts = getAttributes("",
					new String[] { "array-slaves" });

			Attribute slaves = slaveAtts.get("array-slaves");

			String[] slike = ((String) slaves.get()).trim().split(" ");

			// Cross-linking is best effort in both directions. A failure with one existing
			// secondary is logged and skipped.
			for (String hak : slike) {
				if (hak.length() == 0 || hak.equalsIgnoreCase(peername))
					continue;
				// connect everybody to peername
				try {

					LOG.fine(() -> "Adding " + peername + " to " + hak);

					DirContext iRemertnet;
					iRemertnet = (DirContext) ourConfig.lookup(ArrayAdminUtil
							.getArrayAdminNS(hak)
							+ "/");

					try {
						iRemertnet.createSubcontext(peername, (Attributes) (hisObj.clone()));
					} catch (NameAlreadyBoundException nabe) {
						LOG.fine(() -> "Already exists, modifying it");
						iRemertnet.modifyAttributes(peername,
								DirContext.REPLACE_ATTRIBUTE, (Attributes) (hisObj.clone()));
					}
				} catch (NamingException ne) {
					LOG.fine(() -> "Adding new secondary to secondary failed: "
							+ ne);
					LOG.throwing(getClass().getName(), "joinSlaveToArray", ne);
				}

				// Now attach i to peername
				try {

					LOG.fine(() -> "Adding " + hak + " to " + peername);

					DirContext peerRemertnet;
					peerRemertnet = (DirContext) ourConfig
							.lookup(ArrayAdminUtil.getArrayAdminNS(peername)
									+ "/");

					Attributes pProps;
					pProps = (Attributes) getHostObject(hak)
							.getAttributes().clone();

					try {
						peerRemertnet.createSubcontext(hak, pProps);
					} catch (NameAlreadyBoundException nabe) {
						LOG.fine(() -> "Already exists, modifying it");
						peerRemertnet.modifyAttributes(hak,
								DirContext.REPLACE_ATTRIBUTE, pProps);
					}
				} catch (NamingException ne) {
					LOG.fine(() -> "Adding secondary to new secondary failed: "
							+ ne);
					LOG.throwing(getClass().getName(), "joinSlaveToArray", ne);
				}

			}
			updateBackupPrimaryList(ourConfig, peername);
			copySlaveEnsObject(ownPeerName, peername);
		} catch (NamingException ne) {
			LOG.fine(() -> "Exception thrown during node sync stage " + ne);
			LOG.throwing(getClass().getName(), "joinSlaveToArray", ne);

		}

		AtomicSynchroniser s;
		try {
			s = (AtomicSynchroniser) getReplicationManager()
					.getSynchroniser(peername, "global-config");

			// We just added this secondary, need to force sync to get its
			// config
			if (s != null) {
				// A forced synchronise pulls the new secondary's global config right away.
				s.synchronise(true);
			}
		} catch (NamingException ne) {
			LOG.fine(() -> "Failed to force sync: " + ne);
			LOG.throwing(getClass().getName(), "joinSlaveToArray", ne);

		}
	}

	protected void updateBackupPrimaryList(DirContext ourConfig, String peername)
			throws NamingException {
		DirContext backupList = null;
		Attributes props;
		backupList = (DirContext) ourConfig
				.lookup(".../_arrayadmin/backuplist/");
		props = backupList.getAttributes("");
		props.put("new-backup-primary", peername);
		ourConfig.createSubcontext(".../_arrayadmin/backuplist/",
				props);
	}

	protected void copySlaveEnsObject(String ourPeername, String peername)
			throws NamingException {
		try {
			IBasicServerPolicy policy = BasicServerPolicy
					.getBasicServerPolicy();
			DirContext ens = (DirContext) policy.getInitialTFNContext().lookup(
					DISK_ENS_ROOT);
			String ensAuxHostFilter = "(&({0}={1})({2}={3}))";
			Object[] filterArgs = { "objectClass", "scottaauxhost",
					"scottadnsname", policy.getPeerDNSName() };
			// The search returns at most one result, at any depth below the share.
			SearchControls controls = new SearchControls(
					SearchControls.SUBTREE_SCOPE, 1L, 0, null, false,
					false);

			String prefix = "";
			NamingEnumeration e = null;

			try {
				e = ens
						.search("", ensAuxHostFilter, filterArgs, controls);

				if (e.hasMore()) {
					NameClassPair ncp = (NameClassPair) e.next();
					CompositeName prefixName = new CompositeName(ncp.getName());
					if (prefixName.size() > 0) {
						prefix = prefixName.getPrefix(prefixName.size() - 1)
								.toString();
					}
				}
			} catch (NamingException ex) {
				// Ignore, use default prefix
			}

			URLParser parser = new URLParser("asad", peername, policy
					.getPeerPort(), DISK_ENS_ROOT);
			Hashtable props = policy.getServerConfig()
					.getTFNProperties();
			props.remove("java.naming.asad.connectionchecker");

			SearchResult sr = null;
			try {

				DirContext tmpctx = new InitialDirContext(props);
				tmpctx = (DirContext) tmpctx.lookup(parser.toString());
				// The same filter is reused with the peer's name to find its own auxiliary host
				// object on the remote share.
				filterArgs[3] = peername;
				e = tmpctx.search("", ensAuxHostFilter, filterArgs,
						controls);
			} catch (CommunicationException ce) {
				e = null;
			}

			Name pname;
			Attributes attrs = null;

			if (e != null && e.hasMore()) {
				sr = (SearchResult) e.next();
				CompositeName ensName = new CompositeName(sr.getName());
				// An empty relative name means the search root itself matched, and no object is
				// copied.
				if (ensName.isEmpty()) {
					// no ens object for the node, don't bother creating one
					return;
				}

				// pull off the ENS Class of the object so it can be added to
				// the new name on *this* share
				String ensClass = ensName.get(ensName.size() - 1);

				pname = new CompositeName(prefix).add(ensClass);
				attrs = sr.getAttributes();
			} else {
				// Without a remote object, a minimal scottaauxhost/device entry named by cn is
				// created under our prefix.
				attrs = new BasicAttributes(true);
				attrs.put("cn", peername);

				pname = new CompositeName(prefix);
				pname.add((new RDNAttributes(attrs)).toRDNString());

				Attribute objectClass = new BasicAttribute("objectClass");
				objectClass.add("scottaauxhost");
				objectClass.add("device");

				attrs.put(objectClass);

				attrs.put("scottadnsname", peername);
			}

			ens.createSubcontext(pname, attrs);
		} catch (Exception ex) {
			NamingException ne = new NamingException();
			ne.initCause(ex);
			throw ne;
		}
	}

	/**
	 * Moves licenses tagged to one host and binds them to another
	 */
	protected void moveLicenses(String currentHost, String newHost,
			boolean verbose) throws NamingException {

		// Get currentHost licenses
		SearchResult currentHostResult;
		Attributes oldProps;

		currentHostResult = getHostObject(currentHost);
		oldProps = (Attributes) (currentHostResult.getAttributes().clone());

		Attribute allLicenses;

		// Licenses are removed from the current host with REMOVE_ATTRIBUTE before they are
		// appended to the new host, so a failure between the two steps leaves them on neither
		// host.
		allLicenses = (Attribute) (oldProps
				.remove("lorranix-config-host-license-keys"));

		Vector<Object> pooledLicenses;

		pooledLicenses = new Vector();

		if (allLicenses != null) {
			{
				NamingEnumeration hamster;
				hamster = allLicenses.getAll();

				while (hamster.hasMore()) {
					pooledLicenses.addElement(hamster.next());
				}
			}

			// Remove them from the current host.
			DirContext hostDC;
			hostDC = ArrayAdminUtil.getContext(".../_service/sco/tta/config");

			if (!verbose) {
				hostDC.addToEnvironment("java.naming.useSilentOperations",
						"true");
			}

			Attributes rhobit;
			rhobit = new BasicAttributes();
			rhobit.put((Attribute) allLicenses);
			hostDC.modifyAttributes(currentHostResult.getName(),
					DirContext.REMOVE_ATTRIBUTE, rhobit);

			// Attach the licenses to the new host
			SearchResult newHostResult;
			Attributes newHostProps;

			newHostResult = getHostObject(newHost);
			newHostProps = (Attributes) (newHostResult.getAttributes()
					.clone());

			Attribute newLicenses;

			newLicenses = (Attribute) (newHostProps
					.get("lorranix-config-host-license-keys"));

			if (newLicenses == null) {
				newLicenses = new BasicAttribute(
						"lorranix-config-host-license-keys");
			}

			Enumeration ne;

			ne = pooledLicenses.elements();
			while (ne.hasMoreElements()) {
				newLicenses.add(ne.nextElement());
			}

			newHostProps.put((Attribute) newLicenses);
			hostDC
					.modifyAttributes(newHostResult.getName(),
							DirContext.REPLACE_ATTRIBUTE,
							(Attributes) (newHostProps.clone()));
		}
	}

	/**
	 * Copies the gateway certificates to the given secondary, trying up to
	 * three times.
	 */
	protected void copyGatewayCertificates(String peername) {
		try {
			// Get certificates as binary
			// Customize the certificate properties for installation
			Attributes attrs = GatewayAccessor.getCertificatesAsAttributes();
			if (attrs == null) {
				return;
			}

			BasicAttribute ocp = new BasicAttribute("objectClass");
			attrs.put(ocp);

			BasicAttribute ocp2 = new BasicAttribute("overwrite", "true");
			attrs.put(ocp2);

			StringBuilder certpath = new StringBuilder(".../_service/");
			certpath.append("sco/tta/gateway/");
			certpath.append(peername);
			boolean sent = false;
			int tries = 3;
			// Up to three attempts are made, and failures are dropped quietly. A cached broken
			// context is reused on every attempt.
			while (tries > 0) {
				sent = sendCerts(peername, certpath.toString(), attrs);
				if (!sent) {
					--tries;
				} else {
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	protected boolean sendCerts(String peername, String certpath,
			Attributes attrs) {
		boolean status = false;
		try {
			DirContext ac = getAuthedContext(peername);
			ac.bind(certpath, null, attrs);
			status = true;
		} catch (InterruptedNamingException ce) {
			status = false;
		} catch (NamingException e) {
			status = false;
		}
		return status;
	}

	protected boolean peerSecurityMatches(String peername)
			throws NamingException {
		final String PEERSSL_PROP = "lorranix-config-security-peerssl-enabled";
		boolean remote = false, result;

		// A fresh connection is forced, so the check reads the peer's current security.properties.
		DirContext ac = getNewAuthedContext(peername);
		DirContext secProps = (DirContext) ac
				.lookup(".../_service/sco/tta/config/security.properties");
		Attributes attrs = secProps.getAttributes("");
		Attribute peerSSL = attrs.get(PEERSSL_PROP);
		// The peer must publish the peer SSL property. If it is missing, a NullPointerException is
		// thrown here.
		String value = peerSSL.get().toString();
		if (value.equals("1")) {
			remote = true;
		}

		if (remote != usePeerSSL) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Change the server operating mode and complete/initialize anything related
	 * to that operation.
	 * 
	 * @param mode
	 *            The one we're going to...
	 */
	public void changeOperatingMode(String mode) throws NamingException {
		try {
			int ofool;

			ofool = Integer.parseInt(mode);

			OperatingMode.changeOperatingMode(ofool);
		} catch (NamingException ne) {
			throw ne;
		}

		return;
	}

	protected void resetArrayState(Attributes attributes)
			throws NamingException, ConfigException {
		// Reset requests are handled one at a time for every instance through the static monitor.
		synchronized (resetMonitor) {
			String newmaster = attributes.get("array-master").get().toString();
			String newslaves = attributes.get("array-slaves").get().toString();
			String oldmaster = getCurrentMaster();
			Vector<String> currentSlaves = getCurrentSlaves();

			// A reset is applied only when the proposed master sorts at or before the current one
			// in string order, so competing resets converge on the smallest name.
			if (oldmaster.length() > 0) {
				if (oldmaster.compareTo(newmaster) < 0) {
					return;
				}
			}
			DirContext hisConfig = ArrayAdminUtil.getContext(".../_service/sco/tta/config");
			hisConfig.addToEnvironment("java.naming.useSilentOperations", "true");

			resetNodeMaster(hisConfig, newmaster, newmaster);

			// Secondaries named in the reset are remapped to the new master. Any previous
			// secondary not named is unbound as orphaned. An empty list names none.
			String[] slikey = newslaves.trim().split(" ");
			for (String ditto : slikey) {
				if (ditto.length() == 0)
					continue;
				resetNodeMaster(hisConfig, newmaster, ditto);
				currentSlaves.remove(ditto);
			}
			// Take out the rest, they were orphaned
			for (String remove : currentSlaves) {
				if (remove.equalsIgnoreCase(newmaster)) {
					continue;
				}
				SearchResult slaveHost;
				slaveHost = getHostObject(remove);
				hisConfig.unbind(slaveHost.getName());
			}

			// Update backuplist
			DirContext backupList;
			backupList = (DirContext) BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext()
					.lookup(".../_arrayadmin/backuplist/");
			Attributes bltabs = backupList.getAttributes("");

			NamingEnumeration ne = attributes.getAll();

			while (ne.hasMore() == true) {
				Attribute a = (Attribute) ne.next();
				// Only attributes prefixed "primary-" are copied into the backup list.
				if (a.getID().startsWith("primary-")) {
					bltabs.put(a);
				}
			}
			try {
				backupList.addToEnvironment("java.naming.useSilentOperations", "true");
				backupList.createSubcontext("_all", bltabs);
			} catch (NamingException ne2) {
				// Don't let this failure propagate to change into
				// a reset failure.
			}
		}
	}

	/**
	 * Rebinds the host object of the given peer with the given master.
	 */
	private void resetNodeMaster(DirContext hisConfig, String masterDNS,
			String peersDNS) throws NamingException {
		SearchResult hisObject;
		Attributes hisAttributes;

		hisObject = getHostObject(peersDNS);
		if (hisObject == null) {
			return;
		}

		hisAttributes = (Attributes) (hisObject.getAttributes().clone());
		hisAttributes = changeMaster(hisAttributes, masterDNS);

		hisConfig.rebind(hisObject.getName(), null, hisAttributes);
	}

	/**
	 * Sync our truststore with the passed array master value
	 */
	public void syncTruststore(Attributes a) throws NamingException {
		String master = "";
		String ourhost = getOwnPeerName();
		Attribute am = a.get("array-master");
		master = (am == null || am.size() <= 0) ? "" : am.get().toString();

		IBasicServerPolicy basicServerPolicy = BasicServerPolicy
				.getBasicServerPolicy();

		// If we are the master, our peer cert must be signed by our CA
		if (ourhost.equalsIgnoreCase(master)) {
			Certificate peerCert;
			Certificate caCert;

			caCert = basicServerPolicy.getCACertificate();
			peerCert = basicServerPolicy.getPeerCertificate();
			try {
				peerCert.verify(caCert.getPublicKey());
			} catch (GeneralSecurityException e) {
				// We're the master, but we have a someone elses cert
				// Reset it from the database
				DirContext ensctx = ArrayAdminUtil
						.getContext(ourhost, ".../_service");
				String meroot = "sco/tta/certstore/" + ourhost;
				Object meObj;
				meObj = ensctx.lookup(meroot);
				ensctx.bind(meroot, meObj);
				BasicServerPolicy.resetPeerSSLSocketFactory();
			}
		}

		ArrayList<String> hosts = new ArrayList<String>();

		try {
			Enumeration<String> aliases = basicServerPolicy.getTrustStore()
					.aliases();
			while (aliases.hasMoreElements()) {
				String h = aliases.nextElement();
				// Trust store aliases of the form "<host> ca" belong to peer CAs. All of them
				// except ours and the master's are collected for removal.
				if (!(h.equalsIgnoreCase(ourhost + " ca")
						|| (h.equalsIgnoreCase(master + " ca")))) {
					int caIndex = h.indexOf(" ca");
					if (caIndex >= 0) {
						hosts.add(h.substring(0, caIndex));
					}
				}
			}
		} catch (IOException e) {
		} catch (KeyStoreException e) {
		} catch (GeneralSecurityException e) {
		}

		if (hosts.size() > 0) {
			try {
				KeyUtils.removeMastersPeerCA(hosts.toArray(new String[hosts
						.size()]));
			} catch (Exception e) {
			}
		}
	}
}
