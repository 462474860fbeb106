/*
 * Records, under an id, that a file synchronisation run finished, in one properties file shared by
 * all instances. init loads var/info/synch.properties under the install directory into static
 * fields on first use; isComplete, setComplete and reset call init first, and the latter two
 * rewrite the whole file through save. The static methods all lock the class, so threads update
 * the one record in turn.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.NamingException;

public abstract class RecordedFileSynchroniser extends FileSynchroniser {

   
   // Unique ID of replication stream being recorded
   String id;

   // Basic properties file for all recorded file synchronizers
   static final String HEADER = "These properties record the successful completion of resource synchronization after joining an array";
   static File propsFile = null;
   static Properties props = null;



   /**
    * Constructs a new RecordedFileSynchroniser which synchronises
    * between the source and target hosts and records its completion
    * under the given id.
    */
   public RecordedFileSynchroniser(String sourceHost, String targetHost, String targetid, Hashtable cache) {
      super(sourceHost, targetHost, cache);
      id = targetid;
   }


   /**
    * The id is marked complete only after super.synchroniseNow returns; if it throws a
    * NamingException, nothing is recorded.
    */
   public void synchroniseNow() throws NamingException {
       super.synchroniseNow();
       setComplete(id);
   }


// Static Synchroniser audit trail management

      
    /**
     * Synchronised initialisation routine for RecordedFileSynchroniser.
     */
    static synchronized void init() {
        if (propsFile == null || props == null) {
	        File dir = new File(ServerPolicy.getServerPolicy().getBootstrapValues().getInstallDir());
	        char sep = File.separatorChar;
	        propsFile = new File(dir, "var" + sep + "info" + sep + "synch.properties");
	        FileInputStream is = null;
	        BufferedInputStream bis = null;
	        props = new Properties();
            // A missing or unreadable file leaves props empty, so every id reads as not complete.
            try {
                is = new FileInputStream(propsFile);
           	    bis = new BufferedInputStream(is);
           	    props.load(bis);
           	} catch (IOException e) {           	    
           	} finally {
                try {
                   // Closing the buffered stream also closes the wrapped file stream, so the raw
                   // stream is closed only when the buffer was never created.
                   if (bis != null) bis.close();
                   else if (is != null) is.close();
                } catch (IOException e) {}
            }     
        }
   }
   

   /** 
    * Synchronised method to save the synch archive file
    */
    static synchronized void save() {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(propsFile));
            props.store(out, HEADER);
            out.close();
        }
        catch (IOException ex) { 
            // Write failures are logged, not thrown; props keeps the new value in memory.
            ReplicationLogPolicy.POLICY.recordSaveFailed(propsFile, ex);
        }
        finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {}
        }
    }


    public static synchronized boolean isComplete(String id) {
        init();
        // Boolean.valueOf is true only for the string true ignoring case; an absent id yields null
        // and so false.
        return Boolean.valueOf(props.getProperty(id)).booleanValue();
    } 


    public static synchronized void setComplete(String id) {
        init();
        props.put(id, "true");
        save();
    }


    public static synchronized void reset() {
        init();
        props.clear();
        save();
    }

}
