/*
 * Applies replicated create and delete deltas to the views table, whose per-replica serial decides
 * whether a delta is applied, skipped as already seen, or rejected as skewed. Each record method
 * checks serials under the table's read lock and then builds the tag vector and attributes outside
 * any lock. It changes the table and reads the resulting serial under the write lock.
 * recordLocalSerial only moves a replica's serial forward. splitName parses names into tag/value
 * pairs plus a final TFN component.
 */
package com.jalnotor.tta.common.jndi.provider.replication;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.CopyAttribute;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.tta.common.jndi.provider.views.ViewBaseContext;
import com.jalnotor.tta.common.jndi.provider.views.ViewTable;
import com.jalnotor.tta.common.jndi.provider.views.ViewVector;
import com.jalnotor.tta.server.replication.ReplicationLogPolicy;
import com.jalnotor.tta.server.replication.SkewedReplicaException;

import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Delta replication context for the views table.
 */
public class ViewsDeltaContext extends DeltaContext {

    public ViewsDeltaContext(Hashtable env) throws NamingException {
            super(env);
    }
 
    public ViewsDeltaContext(ViewsDeltaContext parent) throws NamingException {
            super(parent);
    }

    public static ViewTable getTable(Hashtable env) throws NamingException {
            return ViewBaseContext.getTable(env);
    }

    protected ViewTable getTable() throws NamingException {
            return getTable(getEnvironment());
    }
 
    /**
     * Example: _a/x/_b/y/T gives TFN T and a two-pair vector from _a/x/_b/y, while _a/x/_b/T fails
     * because three components precede the TFN; _a/x/T is the shortest accepted name.
     */
    protected ViewVector splitName(ViewTable table, Name name, StringBuilder tfn) throws NamingException {
    	int size = name.size();
    			
    	if (size < 3) {
            throw new InvalidNameException("Must have at least 3 components");
    	}
    	
    	Name left = name.getPrefix(size - 1);
    	
    	// When tfn is null the last component is neither copied nor checked for emptiness, but it
    	// is still left out of the vector.
    	if (tfn != null) { 
    		tfn.setLength(0);
    		tfn.append(name.get(size - 1));
	
            /*
             * Check that there is a TFN present
             */
            if (tfn.length() == 0) {
            	throw new InvalidNameException("TFN Component must be provided");
            }
    	}

        if (left.size() % 2 != 0) {
            throw new InvalidNameException("Name must be of form _tag/value/_tag/value/../TFN");
        }

    	// The pair count is half the prefix size, and the prefix components are passed as an
    	// enumeration.
    	return new ViewVector(table.getPool(), left.size() / 2, left.getAll());
    }
    
	@SuppressWarnings("unchecked")
	protected long recordCreateDelta(	String replica,
    									CompositeName targetName,
    									Object referents, 
    									Attributes attrs,
    									long oldserial, 
    									long newserial,
    									Continuation c)
    			throws NamingException {
     	
    	Name tfnName = null;
    	StringBuilder tfn = new StringBuilder();
    	
    	ViewTable table = getTable();
    	
    	/*
    	 * Read lock on the delta serial.
    	 */
        ReentrantReadWriteLock.ReadLock readLock = table.getSerialLock().readLock();
        readLock.lock();
        try {
        	long oldStamp = table.getSerial(replica);

        	// A delta passes if any serial is unset or non-positive, or if oldserial <= myserial
        	// <= newserial with oldserial positive; with myserial 5, old 3/new 7 passes but old
        	// 6/new 8 and old 3/new 4 are rejected as skewed.
        	if (! ((oldserial < 0l) || (oldStamp <= 0) || (newserial <= 0)
        				|| ((oldserial <= oldStamp) && (newserial >= oldStamp) && (oldserial > 0l))) ) {

        		throw new SkewedReplicaException(
        				oldStamp, 	
        				"Views table (" + replica + ") " +
        				"oldserial=" + oldserial +
        				", newserial=" + newserial + 
        				", myserial=" + oldStamp
        				);
        	}
        	// A delta whose new serial equals myserial and whose old serial is lower has already
        	// been applied; with myserial 5, old 3/new 5 returns 5 without touching the table.
        	if (!((oldserial < 0l) || (oldStamp <= 0l) || (oldserial >= oldStamp) || (newserial != oldStamp))) {
        		return oldStamp;
        	}
        	
        } finally {
            readLock.unlock();
        }

    	/*
    	 * Obtain the name to store from the
    	 * supplied source name. An exception 
    	 * will be thrown if this is not of 
    	 * structure tag/value/.../TFN.
    	 */
    	ViewVector tag = splitName(table, targetName, tfn);
    	tfnName = new CompositeName().add(tfn.toString());
    	
    	// Each incoming attribute is wrapped in CopyAttribute and put into attributes built from
    	// this context's root schema.
    	Attributes viewAtts = new SchemaBasedAttributes(getSchema(""));
    	NamingEnumeration attrs2 = attrs.getAll();
    	while (attrs2.hasMore()) {
    		Attribute attr = new CopyAttribute((Attribute) attrs2.next());
    		viewAtts.put(attr);
    	}
    	
    	/*
    	 * Carry out the actual update
    	 */
        ReentrantReadWriteLock.WriteLock writeLock = table.getSerialLock().writeLock();
        writeLock.lock();
        try {
    	// The binding is named by the TFN and stored under the tag vector at newserial.
    	table.addBinding(	tag, 
    			new AttributeBinding(tfnName.toString(), referents, viewAtts, true),
    			newserial
    			);

    	if (logger().test()) {
    		logger().log(ReplicationLogPolicy.POLICY.deltaReplicationReceivedMessage("create", tfn.toString()));
    	}

        // The returned serial is read after the update, under the same write lock.
        return  table.getSerial(replica);
        } finally {
            writeLock.unlock();
        }
    }


	@SuppressWarnings({"unchecked"})
	protected long recordDeleteDelta(	String replica,
    									CompositeName lastName,
    									Object referents, 
    									Attributes attrs,
    									long oldserial,
    									long newserial,
    									Continuation c)
    			throws NamingException {

    	Name left = null;
    	StringBuilder tfn = new StringBuilder();
    	Name tfnName = null;
    	
    	ViewTable table = getTable();
    	
    	/*
    	 * Read lock on the delta serial.
    	 */
        ReentrantReadWriteLock.ReadLock readLock = table.getSerialLock().readLock();
        readLock.lock();
        try {
        	long oldStamp = table.getSerial(replica);
        	
        	if (!( (oldserial < 0l) || (oldStamp <= 0l) || (newserial <= 0l)
        			|| ((oldserial <= oldStamp) && (newserial >= oldStamp) && (oldserial > 0l)))) {
        		
        		throw new SkewedReplicaException(
        				oldStamp, 	
                        "Views table (" + replica + ") " +
                    "oldserial=" + oldserial +
                    ", newserial=" + newserial + 
                    ", myserial=" + oldStamp
                    );
        	}
        	if (!((oldserial < 0l) || (oldStamp <= 0l) || (oldserial >= oldStamp) || (newserial != oldStamp))) {
        		return oldStamp;
        	}
        } finally {
        	readLock.unlock();
        }
    	
    	left = lastName;
    	
    	/*
    	 * If there are not at least 3 components then throw exception.
    	 * An exception will also be thrown if this is not of 
    	 * structure tag/value/.../TFN.
    	 */
    	ViewVector tag = splitName(table, left, tfn);
    	tfnName = new CompositeName().add(tfn.toString());
        
    	Attributes viewAtts = new SchemaBasedAttributes(getSchema(""));
    	NamingEnumeration attrs2 = attrs.getAll();
    	while (attrs2.hasMore()) {
    		Attribute attr = new CopyAttribute((Attribute) attrs2.next());
    		viewAtts.put(attr);
    	}

    	// The binding is built outside the lock from the same name parts and attributes that a
    	// create delta would use.
    	AttributeBinding binding = new AttributeBinding(tfnName.toString(), referents, viewAtts, true);
    	
        /*
         * Write lock on the serial.
         */
        ReentrantReadWriteLock.WriteLock writeLock = table.getSerialLock().writeLock();
        writeLock.lock();
        try {        	
        	/*
        	 * Carry out the actual update. The binding is
        	 * added before it is removed at the new serial.
        	 */
        	table.addBinding(	tag, binding, -1L);
        	table.removeBinding(tag, tfnName.toString(), newserial);
        	
        	if (logger().test()) {
        		logger().log(ReplicationLogPolicy.POLICY.deltaReplicationReceivedMessage("delete", tfn.toString()));
        	} 

        	// The returned serial is the table's value after the removal, read while the write
        	// lock is still held.
        	return table.getSerial(replica);
        } finally {
            writeLock.unlock();
        }
    }

    protected long recordRenameDelta(String replica,
    									CompositeName name,
    									CompositeName newname, 
    									long oldserial,
    									long newserial,
    									Continuation c)
    			throws NamingException {
    	
    	return newserial;
    }
    
    /**
     * Serials only move forward: with a stored serial of 7, newserial 5 or 7 returns 7 unchanged,
     * while newserial 9 goes to incrementSerial and its result is returned.
     */
    protected long recordLocalSerial(String replica,
            long newserial)
            throws NamingException {
        ViewTable table = getTable();
        
        /*
         * Write lock on the serial.
         */
        ReentrantReadWriteLock.WriteLock writeLock = table.getSerialLock().writeLock();
        writeLock.lock();
        try {        	
        	// The comparison and the increment share one write lock, so no delta can change the
        	// serial between them.
        	long lastserial = table.getSerial(replica);
            if (lastserial >= newserial) {
                /*
                 * We have a later serial number than the
                 * replica.
                 */
                return lastserial;
            }

            return table.incrementSerial(replica, newserial);
            
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The whole name, as a string, identifies the replica section; the attributes are not
     * consulted.
     */
    protected String getReplicaSection(CompositeName name,
                                       Attributes attrs) throws NamingException
    {
        return name.toString();
    }
}
