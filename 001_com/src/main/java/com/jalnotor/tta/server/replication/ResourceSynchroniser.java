/*
 * Makes the resource subtree named `name` under the target host's remote "resource" root match the
 * one under the source host's root, and reports each run through the replication log events.
 * synchronise looks up both subtrees and reads every entry of each into a list. Before touching
 * the target it builds two lists: an add list of source entries with no equal target entry, and a
 * remove list of target entries whose name matches no source entry. It then unbinds the removals,
 * rebinds each addition from its source object, and finally replaces each addition's attributes.
 * Failures on a single rebind or attribute change are skipped, while the first unbind failure or
 * any search failure turns the closing log into a not-synchronised message. Because the method is
 * synchronized, runs on one instance never overlap.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/** This class synchronises the resource entries held under a named
 * resource root on two hosts.
 *
 * Source entries with no equal entry in the target are rebound in the
 * target and their attributes replaced.  Target entries whose name does
 * not appear in the source are unbound from the target.
 */

public class ResourceSynchroniser extends RecordedFileSynchroniser {
   /**
    * The host named as the remote side in every log message.
    */
   private String remoteHost;

   private Name sourceName;
   private Name targetName;

   private String sourceHost;
   private String targetHost;
   
   /**
    * Holds "resource-" plus the name, as also passed to the superclass, so a name of fonts gives
    * resource-fonts; it tags each log message and is what getId returns.
    */
   private String lId;
   
   public ResourceSynchroniser(String sourceHostName,
                               String targetHostName,
                               String name,
                               Hashtable environment)
      throws NamingException
   {
      super(sourceHostName, targetHostName, "resource-" + name, environment);
      sourceHost = sourceHostName;
      targetHost = targetHostName;
      lId = "resource-" + name;

      IServerPolicy policy = ServerPolicy.getServerPolicy();
      // If the source host equals the peer DNS name (case ignored), the target is logged as
      // remote; in every other case the source is, even when neither host matches.
      if (sourceHostName.equalsIgnoreCase(policy.getPeerDNSName()))
         remoteHost = targetHostName;
      else
         remoteHost = sourceHostName;
      
      // add appends name as one more component to the root name the policy returns for each host.
      sourceName = policy.getTFNRemoteServiceRoot(sourceHostName, "resource").add(name);
      targetName = policy.getTFNRemoteServiceRoot(targetHostName, "resource").add(name);
   }
      
   @Override
   public synchronized void synchronise(boolean forceSync)
      throws NamingException
   {
      LogEvent synchronising = ReplicationLogPolicy.POLICY.namespaceSynchronisingEvent();
      LogEvent synchronised = ReplicationLogPolicy.POLICY.namespaceSynchronisedEvent();
      LogEvent notSynchronised = ReplicationLogPolicy.POLICY.namespaceNotSynchronisedEvent();

      Context initialContext = getIntialDirContext();
      DirContext sourceCtx = (DirContext)initialContext.lookup(sourceName);
      DirContext targetCtx = (DirContext)initialContext.lookup(targetName);

      // Searches the whole subtree with no count or time limit (both 0), returning only the
      // modification time and object class, without bound objects, and dereferencing links.
      SearchControls searchCtls = new SearchControls(
         SearchControls.SUBTREE_SCOPE,
         0,
         0,
         new String[] { "fileModifiedTime", AttributeNames.LCOBJECTCLASS },
         false,
         true);
                             
      if (synchronising.test())
         synchronising.log(ReplicationLogPolicy.POLICY.namespaceSynchronisingMessage(lId, remoteHost, sourceHost, targetHost));

      NamingEnumeration sourceResults = null;
      NamingEnumeration targetResults = null;
      NamingException removeFailure = null;
      
      try
      {
         // The filter matches every entry, and the finally block closes whichever enumerations
         // were opened.
         sourceResults = sourceCtx.search("", "(objectclass=*)", searchCtls);
         targetResults = targetCtx.search("", "(objectclass=*)", searchCtls);
         
         Vector<Resource> sourceResources = new Vector<Resource>();
         Vector<Resource> targetResources = new Vector<Resource>();

         while (sourceResults.hasMore())
         {
            Resource resource = new Resource((SearchResult)sourceResults.next());
            // Entries whose root() is true stay out of both lists, so they are never added or
            // removed.
            if (!resource.root())
            {
               sourceResources.addElement(resource);
            }
         }

         while (targetResults.hasMore())
         {
            Resource resource = new Resource((SearchResult)targetResults.next());
            if (!resource.root())
            {
               targetResources.addElement(resource);
            }
         }
            
         // Make the hit lists first, before any target operation is applied.
         
         Vector<Resource> add = new Vector<Resource>();
         Vector<Resource> remove = new Vector<Resource>();

         // Additions use Resource equality through contains, whereas removals below compare names
         // only.
         for (int i=sourceResources.size()-1; i>=0 ; i--)
            if (!targetResources.contains(sourceResources.elementAt(i)))
            {
               add.addElement(sourceResources.elementAt(i));
            }

         // Target entries whose name matches no source entry are removed.

         for (int target=targetResources.size()-1; target>=0 ; target--)
         {
            boolean match = false;
            for (int source=sourceResources.size()-1; source>=0 ; source--)
            {
               if (
                  targetResources.elementAt(target).getName().equals(
                  sourceResources.elementAt(source).getName()))
               {
                  match = true;
                  break;
               }
            }
            if (!match)
            {
               remove.addElement(targetResources.elementAt(target));
            }
         }

         // Sort these before iterating over them

         sortResources(remove);
         // Sorts both lists into ascending compareTo order, so removals run from the last element
         // down and additions from the first element up.
         sortResources(add);
         
         for (int i=remove.size()-1; i>=0 ; i--)
         {
            try
            {
               // A failed unbind is recorded and the remaining removals still run.
               targetCtx.unbind(remove.elementAt(i).getName());
            }
            catch (NamingException ex)
            {
               // Only the first unbind failure is kept; the additions still run, and the failure
               // is reported once the enumerations are closed.
               if (removeFailure == null)
                  removeFailure = ex;
            }
         }
          
         // Rebind, creating target and setting attributes

         for (int i=0; i<add.size(); i++)
         {
            Resource resource = add.elementAt(i);
            try
            {
               // Reads the object from the source again by name, because the search returned no
               // bound objects.
               Object src = sourceCtx.lookup(resource.getName());
               Attributes attr = resource.getAttributes();

               // Containers are rebound without attributes
               
               if (src instanceof DirContext)
               {
                  attr = null;
               }
               targetCtx.rebind(resource.getName(), src, attr);
            }
            catch (NamingException ex)
            {
               // skip this entry
               continue;
            }
         }    

         // Replace the attributes of every added entry.

         for (int i=0; i<add.size(); i++)
         {
            Resource resource = add.elementAt(i);
            try
            {
               // Runs over the whole add list, containers included, after every rebind has
               // finished; a failure skips only that entry.
               targetCtx.modifyAttributes(resource.getName(), DirContext.REPLACE_ATTRIBUTE, resource.getAttributes());
            }
            catch (NamingException ex)
            {
               // skip this entry
               continue;
            }
         }         
                     
      } catch (NamingException ex) {
         // Failures from the searches, or from reading their results, end the run here with a
         // not-synchronised log and no success log.
         if (notSynchronised.test())
            notSynchronised.log(
               ReplicationLogPolicy.POLICY.namespaceNotSynchronisedMessage(lId, remoteHost, sourceHost, targetHost, ex));
         
         return;
      } finally {
         closeEnumeration(sourceResults);
         closeEnumeration(targetResults);
      }

      // Reached only when the searches succeeded; a recorded unbind failure replaces the success
      // log.
      if (removeFailure != null)
      {
         if (notSynchronised.test())
            notSynchronised.log(
               ReplicationLogPolicy.POLICY.namespaceNotSynchronisedMessage(lId, remoteHost, sourceHost, targetHost, removeFailure));
         return;
      }
      
      if (synchronised.test())
         synchronised.log(ReplicationLogPolicy.POLICY.namespaceSynchronisedMessage(lId, remoteHost, sourceHost, targetHost));
   }

   /**
    * Sorts in place: each pass moves the largest remaining element, by compareTo, to the end,
    * equal elements keep their order, and the cost is quadratic in list size.
    */
   private void sortResources(Vector<Resource> v)
   {
      // Bubble Sort

      for (int i=v.size()-1; i>0; i--)
         for (int j=0; j<i; j++)
         {
            Resource k = v.elementAt(j);
            Resource l = v.elementAt(j+1);
            if (k.compareTo(l) > 0)
            {
               v.setElementAt(l, j);
               v.setElementAt(k, j+1);
            }
         }
   }
   
   /**
    * A null enumeration means its search never ran; close errors are ignored so they cannot
    * replace the outcome of synchronise.
    */
   private void closeEnumeration(NamingEnumeration e)
   {
      if (e == null)
         return;
      try
      {
         e.close();
      }
      catch (NamingException ex)
      {
      }
   }

   public String getId()
   {
      return lId;
   }
}
