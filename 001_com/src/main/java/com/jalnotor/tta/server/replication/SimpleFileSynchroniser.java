package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class is charged with examining two subdirectories and copying
 * files which are newer from one to the other so that the subdirectories
 * are logically synchronised.  Files found in only one of the two are
 * copied to the other.
 *
 * Only the immediate children of the two subdirectories are examined.
 * We do not synchronise objects other than files.
 */

public class SimpleFileSynchroniser extends RecordedFileSynchroniser
{
   private String remoteHost;
   
   protected Name sourceName;
   protected Name targetName;
   
   private String 	sourceHost;
   private String 	targetHost;

   private boolean 	useTargetDataOnly;
   
   public SimpleFileSynchroniser(	String sourceHostName,
   											String targetHostName, 
   											Name sourceName,
									          Name targetName,
									          String id,
									          Hashtable environment)
      throws NamingException
   {
      super(sourceHostName, targetHostName, id, environment);
      sourceHost = sourceHostName;
      targetHost = targetHostName;
      this.id = id;

      if (sourceHostName.equalsIgnoreCase(ServerPolicy.getServerPolicy().getPeerDNSName()))
         remoteHost = targetHostName;
      else
         remoteHost = sourceHostName;
      
      this.sourceName = sourceName;
      this.targetName = targetName;
   }
      
   @Override
   public synchronized void synchronise(boolean forceSync)
      throws NamingException
   {
      LogEvent synchronising = ReplicationLogPolicy.POLICY.namespaceSynchronisingEvent();
      LogEvent synchronised = ReplicationLogPolicy.POLICY.namespaceSynchronisedEvent();
      LogEvent notSynchronised = ReplicationLogPolicy.POLICY.namespaceNotSynchronisedEvent();

      // Look up the source and target contexts
      
      Context initialContext = getIntialDirContext();
      DirContext sourceCtx = (DirContext)initialContext.lookup(sourceName);
      DirContext targetCtx = (DirContext)initialContext.lookup(targetName);

      SearchControls searchCtls = new SearchControls(
         SearchControls.ONELEVEL_SCOPE,
         0,
         0,
         new String[] {
         	"fileModifiedTime",
            AttributeNames.LCOBJECTCLASS,
            "fileSize"},
        false,
        true);
                             
      if (synchronising.test())
         synchronising.log(ReplicationLogPolicy.POLICY.namespaceSynchronisingMessage(id, remoteHost, sourceHost, targetHost));

      NamingEnumeration sourceResults = null;
      NamingEnumeration targetResults = null;
         
      try
      {
         // Searching all files in this dir
         
         sourceResults = sourceCtx.search("", "(objectclass=file)", searchCtls);
         targetResults = targetCtx.search("", "(objectclass=file)", searchCtls);
         
         Vector<SearchResult> sourceCandidates = new Vector<SearchResult>();
         Vector<SearchResult> targetCandidates = new Vector<SearchResult>();

         // Stash the source results in a vector
         
         while (sourceResults.hasMore())
            sourceCandidates.addElement((SearchResult)sourceResults.next());

         // Each target file is matched against the source list; matched source entries drop out of
         // that list, and whatever remains is copied to the target.
         for (;;)
         {
         	// Advance by file
         	
         	if (!targetResults.hasMore())
         		break;
         	
            SearchResult targetResult = (SearchResult)targetResults.next();

            String name = targetResult.getName();
            Attribute targetAttr = targetResult.getAttributes().get("fileModifiedTime");
            // A file without a modified time aborts the whole run through the outer catch.
            if (targetAttr == null)
               throw new NamingException("Bad target results");
            long t = getModTime(targetAttr);
            
            // This is O(n^2) in the number of files.

            // Look for a matching source file
            
            int i;
            for (i=sourceCandidates.size()-1; i>=0 ; i--)
            {
               SearchResult sourceResult = sourceCandidates.elementAt(i);
               
               if (sourceResult.getName().equals(name))
               {
                  Attribute sourceAttr = sourceResult.getAttributes().get("fileModifiedTime");
                  if (sourceAttr == null)
                     throw new NamingException("Bad source results");
                  long s = getModTime(sourceAttr);
                  
                  // With target data only, a file on both sides is always copied target to source
                  // and stays a source candidate too.
                  if (useTargetDataOnly)
                  {
                     targetCandidates.addElement(targetResult);
                     break;                 	
                  }
                  compareSourceAndTarget(sourceResult, targetResult, s, t, sourceCandidates, targetCandidates, i);
                  break;
               }
            }
            
            // The file exists only in the target, so copy it back to the source

            if (i < 0)
               targetCandidates.addElement(targetResult);
         }
         
         // Copy source candidates to the target and target candidates to the source
         
         replicate(sourceCandidates.elements(), sourceCtx, targetCtx);
         replicate(targetCandidates.elements(), targetCtx, sourceCtx);
      }
      
      catch (NamingException ex)
      {
         if (notSynchronised.test())
            notSynchronised.log(
               ReplicationLogPolicy.POLICY.namespaceNotSynchronisedMessage(id, remoteHost, sourceHost, targetHost, ex));
         return;
      }
      finally
      {
         closeQuietly(sourceResults);
         closeQuietly(targetResults);
      }
      
      if (synchronised.test())
         synchronised.log(ReplicationLogPolicy.POLICY.namespaceSynchronisedMessage(id, remoteHost, sourceHost, targetHost));
   }

   /**
    * Decides which copy of a file present on both sides is to be copied:
    * the source copy stays a candidate when it is newer, the target copy
    * becomes one when it is newer, and neither when the times are equal.
    */
   protected void compareSourceAndTarget(SearchResult sourceResult, SearchResult targetResult, long sourceTime, long targetTime, Vector sourceCandidates, Vector targetCandidates, int index)
   {
      // When the source is newer, it stays in sourceCandidates and is copied to the target.
      if (sourceTime == targetTime)
      {
         // Exactly equal, nothing to copy
            
         sourceCandidates.removeElementAt(index);
      }
      else if (sourceTime < targetTime)
      {
         targetCandidates.addElement(targetResult);
         sourceCandidates.removeElementAt(index);
      }
   }

   // The attribute value may be a Number or its string form
   
   long getModTime(Attribute a)
      throws NamingException
   {
      // For example, either Long 1700 or the string "1700" gives 1700; a non-numeric string throws
      // NumberFormatException.
      Object myObject = a.get();
      if (myObject instanceof Number)
         return ((Number)myObject).longValue();
      else
         return Long.parseLong(myObject.toString());
   }

   private static void closeQuietly(NamingEnumeration e)
   {
      if (e == null)
         return;
      try { e.close(); } catch (NamingException ex) {}
   }

   protected void replicate(Enumeration e, DirContext src, DirContext dest)
   {
      // Errors on individual files are ignored

     	try { dest.addToEnvironment("java.naming.useSilentOperations", "true"); } catch (NamingException ex) {}      	
      while (e.hasMoreElements())
      {
         SearchResult s = (SearchResult)e.nextElement();
         try
         {
            copyFile(src, dest, s.getName(), true);
         }
         catch (NamingException ex)
         {
            continue;
         }
      }
   }
   
   protected void setUseTargetOnly(boolean useTargetOnly)
   {
   	useTargetDataOnly = useTargetOnly;   	
   }
}
