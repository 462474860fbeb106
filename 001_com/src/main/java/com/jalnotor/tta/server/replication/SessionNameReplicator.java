package com.jalnotor.tta.server.replication;

import com.jalnotor.jndi.extensions.AttributeWithSyntax;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;

/** This class replicates the entries of the local session service.
 *
 * On construction, every existing entry matching the filter is replicated.
 * A changed entry is only replicated when one of its non-user-modifiable
 * attributes has been added, removed or altered.
 */

public class SessionNameReplicator extends SimpleNameReplicator
{
   /**
    * Every existing match is replayed as an add event so the replica starts complete.
    */
   public SessionNameReplicator(String filter, String[][] tags, Hashtable options)
      throws NamingException, ReplicationException
   {
	   super(getLocalServicePrefix("session"), filter, defaultControls, options, tags);
 
      // Replicate every existing entry matching the filter
      
      EventDirContext t = (EventDirContext)getInitialContext().lookup(getRootName());

      NamingEnumeration replication = t.search("", filter, defaultControls);
      try
      {
         while (replication.hasMore())
            replicate(new NamingEvent(t, NamingEvent.OBJECT_ADDED, (SearchResult)replication.nextElement(), null, null));
      }
      finally
      {
         replication.close();
      }
   }  

   @Override
   public int mapReplicationType(NamingEvent event)
      throws javax.naming.NamingException
   {
      // Returns 0 to skip, 1 to replicate and 2 to remove.
      switch (event.getType())
      {
      case NamingEvent.OBJECT_ADDED:
         
         // Skip entries which are still being initialised

         if (isInitialising(event.getNewBinding()))
            return 0;
         else
            return 1;

      case NamingEvent.OBJECT_REMOVED:
         return 2;

      case NamingEvent.OBJECT_CHANGED:
         if (isInitialising(event.getNewBinding()))
            return 0;
         else if (isInitialising(event.getOldBinding()))
            return 1;
         else
         {
            SearchResult oldResult = (SearchResult)event.getOldBinding();
            SearchResult newResult = (SearchResult)event.getNewBinding();
            Attributes oldAttrs = oldResult.getAttributes();
            Attributes newAttrs = newResult.getAttributes();
            
            // Look for differences attribute by attribute

            for (NamingEnumeration en = newAttrs.getAll() ; en.hasMore() ; )
            {
               // Each attribute must be an AttributeWithSyntax or the cast throws
               // ClassCastException.
               AttributeWithSyntax newAttr = (AttributeWithSyntax)en.next();
               
               // Only non-user-modifiable attributes are compared
               
               if (newAttr.isNotUserModifiable())
               {
                  Attribute oldAttr = oldAttrs.get(newAttr.getID());
                  if (oldAttr == null || !newAttr.equals(oldAttr))
                     return 1;
               }
            }
            
            // Look for removals
            
            for (NamingEnumeration en = oldAttrs.getAll() ; en.hasMore() ; )
            {
               AttributeWithSyntax oldAttr = (AttributeWithSyntax)en.next();
               
               if (oldAttr.isNotUserModifiable())
               {
                  Attribute newAttr = newAttrs.get(oldAttr.getID());
                  if (newAttr == null || !oldAttr.equals(newAttr))
                     return 1;
               }
            }
            
            // Changes only to user-modifiable attributes are not replicated.
            return 0;
         }
      }
      return 0;
   }

   /* Tests whether the bound entry is still being initialised;
      always false here. */
   
   protected boolean isInitialising(Binding newBinding)
      throws NamingException
   {
      return false;
  }
}
