package com.jalnotor.tta.server.replication;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

/**
 * A namespace replicator which propagates object changes from a source
 * context along to a target context.
 */
public class ObjectReplicator extends Replicator {


	/**
	 * Creates an ObjectReplicator which copies updates from the
     * supplied source context to the local delta/&lt;provObj&gt;/ context,
     * using the supplied search filter and controls.
	 */
	public ObjectReplicator(CompositeName context, String provObj, String targetId, SearchControls controls, Hashtable cache) throws NamingException {
        // Each provider object gets its own delta/<provObj>/ target, and targetId is passed as the
        // search filter.
        super(context, new CompositeName[] { getLocalServicePrefix("delta/" + provObj + "/") }, 
			targetId, controls, cache);
    }

  
}
