/*
 * Applies deltas to a replica context looked up by the configured replicaName, guarding each
 * change with a serial check. Each record method wraps its create, delete or rename as a
 * RunnableNamingOperation and hands it to recordDelta. recordDelta compares the delta's old serial
 * with the section's stored serial to decide whether to run the change, skip it, advance the
 * serial alone, or throw SkewedReplicaException.
 */
package com.jalnotor.tta.common.jndi.provider.replication;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.tta.common.jndi.provider.diskds.DiskDSInitialContext;
import com.jalnotor.tta.common.jndi.replication.ReplicaContext;
import com.jalnotor.tta.server.replication.ReplicationLogPolicy;
import com.jalnotor.tta.server.replication.SkewedReplicaException;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class ObjectDeltaContext extends DeltaContext {

	public final static String SILENT_OPERATIONS_PROP="java.naming.useSilentOperations";
	/**
	 * Path of the replica context within the initial federation context; set only when
	 * useReplicaName is true, and copied by the copy constructor.
	 */
	Name replicaContextName;


	public final static String DELTA_PROP="lorranix.config.delta";

	protected ObjectDeltaContext(Hashtable environment) throws NamingException {
		this(environment, false);
	}

	public ObjectDeltaContext(Hashtable environment, boolean useReplicaName) throws NamingException {
		super(environment);
		// Both environment constructors set the silent-operations property to true before anything
		// else.
		addToEnvironment(SILENT_OPERATIONS_PROP, "true");
		if (!useReplicaName)
			return;
		// With useReplicaName set, a missing replicaName property is a configuration error.
		String replicaName = getPropertyString("replicaName");
		if (replicaName == null) {
			throw namingException(ConfigurationException.class, "No replica name specified", null);
		}
		replicaContextName = new CompositeName(replicaName);
	}

	public ObjectDeltaContext(ObjectDeltaContext other) throws NamingException {
		super(other);
		this.replicaContextName=other.replicaContextName;
	}

	/**
	 * Each call looks the replica context up again through the initial federation context.
	 */
	protected ReplicaContext getInitialReplicaContext() throws NamingException {
		return (ReplicaContext)getInitialFederationDirContext(this.getEnvironment()).lookup(replicaContextName);
	}

	protected String getPropertyProtocolName() {
		return "delta";
	}

	protected long recordCreateDelta(String replicaSection, final CompositeName name, final java.lang.Object obj, final javax.naming.directory.Attributes attrs,long oldSerial, final long newSerial, Continuation cont) throws NamingException {
		return recordDelta(replicaSection, oldSerial, newSerial, new RunnableNamingOperation() {
			public void run(javax.naming.directory.DirContext resurrectionStorage) throws NamingException {
				// Only a DiskDSInitialContext target has the new serial written into the
				// attributes before the rebind, which replaces any existing entry.
				if(resurrectionStorage instanceof DiskDSInitialContext)
					attrs.put("dataversion",Long.valueOf(newSerial));
				resurrectionStorage.rebind(name, obj, attrs);
			}
		});
	}

	protected long recordDeleteDelta(String replicaSection, final CompositeName name, final java.lang.Object obj, final javax.naming.directory.Attributes attrs, long oldSerial, long newSerial,  Continuation cont) throws NamingException {
		return recordDelta(replicaSection, oldSerial, newSerial, new RunnableNamingOperation() {
			public void run(javax.naming.directory.DirContext resurrectionStorage) throws NamingException {
				resurrectionStorage.unbind(name);
			}
		});
	}

	protected long recordRenameDelta(String replicaSection, final CompositeName oldname, final CompositeName newname, long oldSerial, long newSerial, Continuation cont) throws NamingException {
		return recordDelta(replicaSection, oldSerial, newSerial, new RunnableNamingOperation() {
			public void run(javax.naming.directory.DirContext resurrectionStorage) throws NamingException {
				resurrectionStorage.rename(oldname, newname);
			}
		});
	}

	/**	An old serial of -1 means to always perform the operation.
	 */
	protected long recordDelta(String replicaSection, long oldSerial, long newSerial, RunnableNamingOperation rn) throws NamingException {
		ReplicaContext replicaContext = getInitialReplicaContext();
		// For the global-config namespace, the delta property is set on the replica context before
		// the serial is read.
		if(replicaContext.getNameSpaceID().equals("global-config"))
			replicaContext.addToEnvironment("lorranix.config.delta", "true");
		
		// Get the current serial associated with this replica section.
		long expectSerial = replicaContext.serial(replicaSection);

		// Example with stored serial 5: old 6 or old 0 throws; old 5 new 6 runs and moves to 6;
		// old -1 new 9 runs and moves to 9; old 3 new 7 logs a discard and moves to 7 without
		// running; old 3 new 4 is a duplicate and returns 5. A disk-backed replica throws instead
		// in either of the last two cases.
		if(oldSerial==0 || oldSerial>expectSerial) {
			// Attempt to *skip* a serial number: reject.
			throw new SkewedReplicaException(expectSerial, "For namespace "+replicaContext.getNameSpaceID()+"/"+replicaSection);
		} else if (oldSerial!=newSerial && (oldSerial<=0 || oldSerial==expectSerial)) {
			// Perform the operation and move the serial on to the new one.
			rn.run(replicaContext);
			return replicaContext.incrementSerial(replicaSection, newSerial);
		} else if (replicaContext instanceof DiskDSInitialContext) {
			throw new SkewedReplicaException(expectSerial, "For namespace "+replicaContext.getNameSpaceID()+"/"+replicaSection);
		} else if (newSerial>expectSerial) {
			// The discard warning is logged only when the delta's old serial is behind the stored
			// one.
			if(expectSerial>oldSerial) {
				// Warn that the update is discarded and the serial taken from elsewhere
				ReplicationLogPolicy.POLICY.deltaReplicationDiscardedTooNew(
						replicaContext.getNameSpaceID());
			}
			return replicaContext.incrementSerial(replicaSection, newSerial);
		} else {
			// Duplicate update.
			return expectSerial;
		}
	}

	/**
	 * Example with stored serial 5: new 7 sets 7; new 4 is passed to incrementSerial for
	 * global-config, returned unchanged for diskens or t3lbconfig, and gives 5 for any other
	 * namespace.
	 */
	protected long recordLocalSerial(String replicaSection, long newSerial) throws NamingException {
		ReplicaContext replicaContext = getInitialReplicaContext();

		boolean isProp = replicaContext.getNameSpaceID().equals("global-config");
		if(isProp)
			replicaContext.addToEnvironment("lorranix.config.delta", "true");

		long expectSerial = replicaContext.serial(replicaSection);
		
		if (expectSerial<newSerial) {
			// If its ahead of the recorded serial, then just update the serial to what we were given 
			return replicaContext.incrementSerial(replicaSection, newSerial);
		} else {
				// It's the same or behind
			if (isProp) {
				// Always increment the global properties.
				return replicaContext.incrementSerial(replicaSection, newSerial);
			} else {
				if(replicaContext.getNameSpaceID().equals("diskens") || replicaContext.getNameSpaceID().equals("t3lbconfig")) {
					return newSerial;
				} else {
					// Skip this update as it is one that has gone through this node (and been applied)
					return expectSerial;
				}
			}
		}
	}

	/**
	 * Deltas from this node only reconcile the serial, and operational attributes are stripped
	 * before a create or delete is applied.
	 */
	protected boolean ignoreLocalSources() { return true; }
	
	protected boolean stripOperationalAttributes() { return true; }


}
