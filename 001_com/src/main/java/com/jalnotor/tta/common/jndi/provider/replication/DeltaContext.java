/*
 * Receives replicated changes (deltas) bound into it, applies each through a subclass hook and
 * passes it on to other peers. A bind must carry an action attribute (create, delete or rename)
 * and an authoritative source, and may carry dataversion and oldDataversion serials; a compound
 * message is split and bound entry by entry. Under a per-section lock, the matching abstract
 * record method applies the change and returns the new serial. This node's name is then appended
 * to the audit trail, and the delta is pushed to every slave or master not yet in that trail.
 */
package com.jalnotor.tta.common.jndi.provider.replication;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.PartialCompositeContext;
import com.jalnotor.tta.server.array.monitor.IPeerConnectionMonitor;
import com.jalnotor.tta.server.replication.AtomicSynchroniser;
import com.jalnotor.tta.server.replication.CompoundDeltaMessage;
import com.jalnotor.tta.server.replication.DeltaQueue;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationLogPolicy;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.replication.Synchroniser;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.SearchResult;

public abstract class DeltaContext extends PartialCompositeContext {
	public static final String CREATE_ACTION = "create";
	public static final String DELETE_ACTION = "delete";
	public static final String RENAME_ACTION = "rename";
	public static final String NEWNAME_ATTRIBUTE = "scottanewname";
	public static final String AUDITTRAIL_ATTRIBUTE = "scottaaudittrail";
	public static final String OLD_SERIAL_ATTRIBUTE = "oldDataversion";

	/**
	 * Attribute names removed from a cloned attribute set before a create or delete is applied,
	 * when stripOperationalAttributes() returns true.
	 */
	private String[] operationalAttributes={"scottaaction","scottaaudittrail","scottanewname","scottaauthoritativesource","dataversion","oldDataversion"};
	 
	/**
	 * Shared by every instance: one monitor object per section name, created on first request and
	 * not removed by any code here.
	 */
	static final Hashtable lockTable=new Hashtable<String, Object>(5);

	public static Object getDeltaLock(String nsId) {
		synchronized(lockTable) {
			if(!lockTable.containsKey(nsId))
				lockTable.put(nsId, new Object());
			return lockTable.get(nsId);
		}
	}

	private LogEvent logevent;

    protected LogEvent logger() throws NamingException {
        if (logevent != null)
            return logevent;
        return (logevent = ReplicationLogPolicy.POLICY.deltaReplicationReceivedEvent());
    }

	public DeltaContext(Hashtable environment) throws NamingException {
		super(environment, null);
	}
	
	public DeltaContext(DeltaContext from) throws NamingException {
		super(from);
	}

	protected String getPropertyProtocolName() {
		return "delta";
	}
	
	public void verifyProperties() throws NamingException {
	}

	/**
	 * Only the empty name resolves, to a copy of this context; any other name fails as not found.
	 */
	protected Object pc_lookup(CompositeName name, Continuation cont) throws NamingException {
		if (isEmpty(name)) {
			return copy();
		} else {
			throw nameNotFound(name,cont);
		}
	}

	protected Attributes pc_getAttributes(CompositeName name, String attrIds[], Continuation cont) throws NamingException {
		if (isEmpty(name)) {
			Attributes attrs = new BasicAttributes(true);
			attrs.put(simpleObjectclass("tfncomponent"));
			return attrs;
		} else {
			return super.pc_getAttributes(name, attrIds, cont);
		}
	}
	
	/**
	 * Rebind and bind take the same path, so a rebound delta is handled exactly like a bound one.
	 */
	protected void pc_rebind(CompositeName name, java.lang.Object obj, Attributes attrs, Continuation cont) throws NamingException {
		pc_bind(name, obj, attrs, cont);
	}

	protected void pc_bind(CompositeName name, java.lang.Object obj, Attributes attrs, Continuation cont) throws NamingException {

		if (attrs == null) {
			throw namingException(InvalidAttributesException.class, "Must include some attributes.", cont);
		}
		
		// A missing or non-numeric dataversion leaves newSerial at 0; a missing or non-numeric
		// oldDataversion leaves oldSerial at -1, which recordDelta applies without matching the
		// stored serial.
		long newSerial = 0; 
		long oldSerial = -1;
		// Check to see if a "dataversion" attribute is specified.
		Attribute serialAttr = null;
		try {
			serialAttr = attrs.get("dataversion");
			if ((serialAttr != null) && (serialAttr.size() > 0)) {
				newSerial = Long.parseLong(serialAttr.get().toString());
			}
		} catch (NumberFormatException nfe) {
			// ignore;
		}
		
		try {
			serialAttr=attrs.get(OLD_SERIAL_ATTRIBUTE);
			if ((serialAttr != null) && (serialAttr.size() > 0)) {
				oldSerial = Long.parseLong(serialAttr.get().toString());
			}
		} catch (NumberFormatException nfe) {
			// ignore;
		}
				

		// Each entry is cloned and bound recursively. Example with oldSerial 5, newSerial 8 and
		// three entries: the first gets old 5 and version 6, the second old -1 and version 7, the
		// last old -1 and version 8. With oldSerial -1, every entry gets old -1 and version 8.
		if (obj instanceof CompoundDeltaMessage) {
			NamingEnumeration all = ((CompoundDeltaMessage)obj).getAll();

			boolean first=true;
 
			while (all.hasMore()) {
				SearchResult next = (SearchResult)all.next();
				Attributes update = (Attributes)next.getAttributes().clone();

				if (oldSerial == -1) {
					update.put(OLD_SERIAL_ATTRIBUTE,"-1");
					update.put("dataversion",String.valueOf(newSerial));					
				} else {
					if (first) {
						update.put(OLD_SERIAL_ATTRIBUTE,String.valueOf(oldSerial)); 
						first=false;
					} else
						update.put(OLD_SERIAL_ATTRIBUTE,"-1"); 

					if (all.hasMore()) {
						oldSerial++;
						update.put("dataversion",String.valueOf(oldSerial));					
					} else 
						update.put("dataversion",String.valueOf(newSerial));
				}
				
				pc_bind(new CompositeName(next.getName()), next.getObject(), 
					update, 
					cont);

			}
			return;
		}

		// Used below only for its environment, and only when no ReplicationManager instance is
		// available yet.
		DirContext resurrectionStorage=getInitialFederationDirContext(this.getEnvironment());		

		IReplicationManager replicationManager = ReplicationManager.getInstance();
		if (replicationManager==null)
			replicationManager = ReplicationManager.getInstance(resurrectionStorage.getEnvironment());

		String action = null;
		Attribute mopAttr = attrs.get("scottaaction");
		if ((mopAttr != null) && (mopAttr.size() == 1)) {
			action = (String)mopAttr.get();
			// Validate...
			if (!(action.equalsIgnoreCase(CREATE_ACTION)) && !(action.equalsIgnoreCase(DELETE_ACTION)) && !(action.equalsIgnoreCase(RENAME_ACTION))) {
				action = null;
			}
		}
		if (action == null) {
			throw namingException(InvalidAttributesException.class, "Must include a valid attribute: scottaaction", cont);
		}

		// The trail lists the peers that have handled this delta; auditName is this node's peer
		// name.
		Attribute auditAttr = attrs.get(AUDITTRAIL_ATTRIBUTE);
		String auditName = getAuditHostName();
		// If the message has already passed through this node,
		// bail out.
		if ((auditAttr != null) && auditAttr.contains(auditName))
			return;

		Attribute sourceAttr = attrs.get("scottaauthoritativesource");
		if ((sourceAttr == null) || (sourceAttr.size() == 0)) {
			throw namingException(InvalidAttributesException.class, "Must include a valid attribute: scottaauthoritativesource", cont);
		}
		String authoritativeSource=(String)sourceAttr.get();
		
		// The last component of the resolved name selects the lock and the delta queues.
		Name fullName=getFederatedResolvedName();
		String replicaSection=fullName.get(fullName.size()-1);
		// The same section name gives the same lock across all instances, so deltas for one
		// section are applied one at a time within this JVM.
		synchronized(getDeltaLock(replicaSection)) {

			DeltaQueue deltaQueue=replicationManager.getDeltaQueue(authoritativeSource, replicaSection);
			
			// With no queue for the source, a fresh object is locked, so only the section lock
			// above orders the update.
			synchronized(deltaQueue==null ? new Object() : deltaQueue.lock()) {
				// The source attribute is known to be present here, so the default
				// getReplicaSection returns the authoritative source.
				String section = getReplicaSection(name, attrs);
	
				// When enabled, a delta whose source is this node is not reapplied; only its
				// serial is reconciled.
				if (ignoreLocalSources() && authoritativeSource.equals(auditName)) {
					// The delta originated here: only record the serial.
					newSerial = recordLocalSerial(section, newSerial);
				} else if (action.equalsIgnoreCase(CREATE_ACTION)) {
					// The clone is what gets stripped and applied; the original attrs keep their
					// operational values for forwarding.
					Attributes newAttrs=(Attributes)attrs.clone();
					if(stripOperationalAttributes()) {
						for(int s=operationalAttributes.length-1;s>=0;s--)
							newAttrs.remove(operationalAttributes[s]);
						
					}
					// CREATE.
					newSerial = recordCreateDelta(section, name, obj, newAttrs, oldSerial,newSerial, cont);
				} else if (action.equalsIgnoreCase(DELETE_ACTION)) {
					Attributes newAttrs=(Attributes)attrs.clone();
					if(stripOperationalAttributes()) {
						for(int s=operationalAttributes.length-1;s>=0;s--)
							newAttrs.remove(operationalAttributes[s]);
						
					}
					// DELETE.
					newSerial = recordDeleteDelta(section, name, obj, newAttrs,oldSerial, newSerial, cont);
				} else if (action.equalsIgnoreCase(RENAME_ACTION)) {
					// Find the "New name" attribute.
					newSerial = recordRenameDelta(section, name, new CompositeName(attrs.get(NEWNAME_ATTRIBUTE).get().toString()), oldSerial,newSerial, cont);
				}
					
				if (deltaQueue!=null)
					deltaQueue.setExpectedSerial(section,newSerial);
				}

				
			// A successful operation is counted only for an atomic synchroniser that has
			// synchronised at least once, meaning its time is not negative.
			Synchroniser synchronizer=replicationManager.getSynchroniser(authoritativeSource, replicaSection);
			if((synchronizer instanceof AtomicSynchroniser) &&
					(synchronizer.getLastSynchronisationTime()>=0)) {
				((AtomicSynchroniser)synchronizer).successfulOp();
			}		

				
			// Appending this node before forwarding lets receivers drop the delta if it comes
			// back.
			if(auditAttr==null)
				auditAttr= new BasicAttribute("scottaaudittrail");
			else
				// Clone the attribute to avoid unexpected side effects.
				auditAttr=(Attribute)auditAttr.clone();
			auditAttr.add(auditName);
			Attributes nAttrs=(Attributes)attrs.clone();
			nAttrs.put(auditAttr);
			
			String peerNames[]=replicationManager.getSlaves();
			if (peerNames==null)
				peerNames=new String[0];
			String masterNames[]=replicationManager.getMasters();
			if (masterNames==null)
				masterNames=new String[0];
			
			String serverNames[]=new String[peerNames.length+masterNames.length];
			System.arraycopy(peerNames, 0, serverNames, 0, peerNames.length);
			System.arraycopy(masterNames, 0, serverNames, peerNames.length, masterNames.length);
			
			// delivered counts targets not yet in the trail; those already in it are nulled out so
			// the loop below skips them.
			int delivered=0;
			for (int f = 0; f < serverNames.length; f++) {
				// If the audit trail doesn't contain the server 
				// name then we forward the message.
				if (auditAttr.contains(serverNames[f])) {
					// A peer named in the trail has handled this delta, so its active monitor, if
					// any, is marked connected.
					IPeerConnectionMonitor monitor=replicationManager.getPeerConnectionMonitor(serverNames[f]);
					if((monitor != null) && (monitor.isActive()))
						monitor.setConnected(true,false);
					serverNames[f]=null;
				} else {
					delivered++;
				} 
			}
			
			// There is nothing to forward when every peer already has the delta.
			if(delivered==0)
				return;

			
			for (int f = 0; f < serverNames.length; f++) {
				
				if(serverNames[f] !=null) {
					deltaQueue=replicationManager.getDeltaQueue(serverNames[f], replicaSection);
					
					// Each target's queue for this section gets the delta with the serial returned
					// by the record step.
					if(deltaQueue!=null) {
					    deltaQueue.push(name, obj, nAttrs, newSerial);
					}  else {

								// With no queue yet, the target and section are registered, the
								// queue is fetched again, and the call fails if it still does not
								// exist.
								replicationManager.addSynchResource(serverNames[f], replicaSection);
								deltaQueue=replicationManager.getDeltaQueue(serverNames[f], replicaSection);
								if (deltaQueue==null)
									throw new NamingException("Coult not retrive queue for "+serverNames[f]+ "-"+ replicaSection);
								deltaQueue.push(name, obj, nAttrs, newSerial);								
					}
				}

			}
		}
	}

	/**
	 * Each record method applies its change to the replica for replicaSection and returns the
	 * serial that is then set on the queue and pushed to peers.
	 */
	protected abstract long recordCreateDelta(String replicaSection, final CompositeName name, final java.lang.Object obj, final javax.naming.directory.Attributes attrs,long oldSerial, long newSerial, Continuation cont) throws NamingException;
	
	protected abstract long recordDeleteDelta(String replicaSection, final CompositeName name, final java.lang.Object obj, final javax.naming.directory.Attributes attrs,long oldSerial, long newSerial, Continuation cont) throws NamingException;

	protected abstract long recordRenameDelta(String replicaSection, final CompositeName oldname, final CompositeName newname, long oldSerial, long newSerial, Continuation cont) throws NamingException;
	
	protected abstract long recordLocalSerial(String replicaSection, long newSerial) throws NamingException;

	/**
	 * By default, local-source deltas go through the record methods and operational attributes
	 * stay in place; subclasses override these.
	 */
	protected boolean ignoreLocalSources() { return false; }
	
	protected boolean stripOperationalAttributes() { return false; }

	/**
	 * Uses the shared manager, falling back to one built from this context's environment, and
	 * returns its peer name.
	 */
	protected String getAuditHostName() throws NamingException {
		IReplicationManager replicationManager = ReplicationManager.getInstance();
		if (replicationManager==null)
			replicationManager = ReplicationManager.getInstance(this.getEnvironment());
		return replicationManager.getPeerName();
	}
	
	/**
	 * The authoritative source value is preferred; the bound name's string is used only when that
	 * attribute is absent or empty.
	 */
	protected String getReplicaSection(CompositeName name, Attributes attrs) throws NamingException {
		Attribute msisdnAttr = attrs.get("scottaauthoritativesource");
		if ((msisdnAttr == null) || (msisdnAttr.size() == 0)) {
			return name.toString();
		} else {
			return (String)msisdnAttr.get();
		}
	}

}
