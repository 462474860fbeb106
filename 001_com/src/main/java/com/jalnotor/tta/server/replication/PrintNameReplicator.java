package com.jalnotor.tta.server.replication;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;

/**
 * Specialised NameReplicator for propagating print jobs.
 */
public class PrintNameReplicator extends SimpleNameReplicator {


   /**
    * Creates a NameReplicator which replicates print jobs from the
    * local print context.
    */
    public PrintNameReplicator(Hashtable cache) throws NamingException, ReplicationException {
        // The print context is replicated with the job's user tagged in the name.
        super(getLocalServicePrefix("print"), 
            filter, MappedNameReplicator.defaultControls, cache,  printTagMappings);

        // create print delta objects for each existing print object
        EventDirContext context = (EventDirContext) getInitialContext().lookup(getRootName());
        // Existing jobs are replayed as OBJECT_ADDED events, so deltas exist before any live event
        // arrives.
        NamingEnumeration enumeration =  context.search("", filter, MappedNameReplicator.defaultControls);
        try {
            while (enumeration.hasMore()) 
            	replicate(new NamingEvent(context, NamingEvent.OBJECT_ADDED, (SearchResult) enumeration.nextElement(), null, null));
        } finally {
            enumeration.close();
        }
        
    }

    /**
     * The following array defines the tags of print delta objects
     * and the attributes they are mapped from.
     */
    static String[][] printTagMappings = {
        {"_user", "scottaprintusername"}
    };

    /**
     * Default print search filter, which matches all print objects.
     */
    static final String filter = "(objectclass=scottaprintjob)";
}
