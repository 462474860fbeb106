package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

/**
 * Synchroniser for prefs files
 */
public class PrefsSynchroniser extends SimpleFileSynchroniser {


   /**
    * Creates a PrefsSynchroniser which synchronises the prefs file
    * stores of the source and target hosts.
    */
    public PrefsSynchroniser(String sourceHost, String targetHost, Hashtable cache) throws NamingException {
       // Both roots point at the prefs store on each host.
       super(sourceHost, targetHost,
             ServerPolicy.getServerPolicy().getTFNRemoteServiceRoot(sourceHost, "prefs"),
             ServerPolicy.getServerPolicy().getTFNRemoteServiceRoot(targetHost, "prefs"),
             "prefs",
             cache);
    }


    /**
     * Adds target objects which have a newer timestamp, or the same
     * timestamp and a larger size; drops source objects that need no update.
     */
    protected void compareSourceAndTarget(SearchResult src, SearchResult target, long sourceTm, long targetTm, Vector sourceObjs, Vector targetObjs, int i) {
        // Sizes default to 0 when absent, so two files without sizes count as the same size.
        long srcSize = 0L;
        long targetSize = 0L;
        try {
            // The size is read with getModTime, the same parser used for the times.
            Attribute srcAttrSize = src.getAttributes().get("fileSize");
            if (srcAttrSize != null) srcSize = getModTime(srcAttrSize);    
            Attribute targetAttrSize = target.getAttributes().get("fileSize");
            if (targetAttrSize != null) targetSize = getModTime(targetAttrSize);  
            
        } catch (NamingException e) {
            // Any read failure resets both sizes, and the comparison falls back to the timestamps
            // alone.
            srcSize = 0L;
            targetSize = 0L;
        }
        
        
        
        // With equal times the larger file wins: size 10 on the target against 8 on the source
        // copies the target's file; if the source is larger, the source object stays.
        if (sourceTm == targetTm) {
        	if (srcSize == targetSize)
        		// same timestamp on same file
        		sourceObjs.removeElementAt(i);
        	else if(targetSize > srcSize) { // replicate prefs if new size > src size 
        		sourceObjs.removeElementAt(i);
        		targetObjs.addElement(target);
        	}
        }
        else if (sourceTm < targetTm) {
            targetObjs.addElement(target);
            sourceObjs.removeElementAt(i);
        }
    }

}
