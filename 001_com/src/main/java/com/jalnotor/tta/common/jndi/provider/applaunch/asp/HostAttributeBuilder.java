/*
 * Narrows a launch group to the hosts whose "sgdusersearch" attribute admits the user, and marks
 * the hosts left out as fallbacks. createLaunchGroup maps each host's TFN name to its search
 * attribute. It passes that map, the user, the policy and two empty output groups to
 * BuilderUtils.applyUserSearchAttribs. It then sets "scottaisfallbackhost" to true on every
 * filtered-out host, the attribute FallbackHostBuilder reads later to separate fallback hosts from
 * selected ones.
 */
package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.applaunch.ILaunchObject;
import com.jalnotor.tta.common.jndi.provider.applaunch.LaunchLogPolicy;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 *
 * HostAttributeBuilder filters the provided launch hosts based on the user search filters included
 * as an attribute on the hosts.
 * 
 *
 */
public class HostAttributeBuilder implements LaunchGroupBuilder
{

   private static final Logger LOG = Logger.getLogger(HostAttributeBuilder.class.getName());
   private Attributes clientAttributes;
   private IServerPolicy serverPolicy;
   private String fqUsername;
   /**
    * Used only to name the launch object when a config failure is reported.
    */
   private ILaunchObject lo;

   public HostAttributeBuilder(String fqUsername, ILaunchObject lo,
                               Attributes clientAttributes, IServerPolicy serverPolicy)
   {
      LOG.log(Level.FINEST, "Initialized with user={0} attrs={1} pol={2} lo={3}", 
         new Object[]{fqUsername, clientAttributes, serverPolicy, lo});
      this.fqUsername = fqUsername;
      this.clientAttributes = clientAttributes;
      this.serverPolicy = serverPolicy;
      this.lo = lo;
   }

   /**
    * @return the launch group is not ready to be launched
    */
   @Override
   public boolean isLaunchGroupComplete()
   {
      return false;
   }

   /**
    * Selects the appropriate app servers from the provided hosts using the user search attributes
    * of the hosts. Hosts which were filtered out are marked as fallback hosts and are returned
    * together with the allowed hosts when any host was selected.
    *
    * @param currentGroup current launch servers
    * @return list of selected app servers for the specified fqUsername
    */
   @Override
   public LaunchGroup createLaunchGroup(LaunchGroup currentGroup) throws NamingException
   {
      // An empty group is returned as-is rather than raising the no-servers error below.
      if (currentGroup.size() == 0)
      {
         LOG.finest("No hosts available in launch group");
         return currentGroup;
      }

      //Get user search attributes to map search to host
      HashMap fqtnToSearch = new HashMap();
      ListIterator iter = currentGroup.listIterator();
      while (iter.hasNext())
      {
         LaunchHost host = (LaunchHost) iter.next();
         Attribute userSearchAttribute = host.getAttributes().get("sgdusersearch");
         // A host without the attribute still gets an entry, with a null value. Two hosts sharing
         // a TFN name keep only the later one's search.
         fqtnToSearch.put(host.getTFNName(), userSearchAttribute);
         LOG.log(Level.FINEST, "Added search {0} to host {1}", 
            new Object[]{userSearchAttribute, host.getTFNName()});
      }

      LaunchGroup selected;
      LaunchGroup filteredOut;
      try
      {
         // selected and filteredOut start empty and are filled by the call below; the decisions
         // after it read their sizes.
         selected = new LaunchGroup();
         filteredOut = new LaunchGroup();
         LOG.log(Level.FINEST, "Getting filter group for curr={0} searches={1} user={2}", 
            new Object[]{currentGroup, fqtnToSearch, fqUsername});
         // The ConfigException handled by the catch below comes from this try block.
         LaunchGroup allowed = BuilderUtils.applyUserSearchAttribs(currentGroup, fqtnToSearch,
                                                      fqUsername,
                                                      serverPolicy,
                                                      serverPolicy.getInitialTFNContext(),
                                                      selected, filteredOut,
                                                      clientAttributes);
         
         LOG.log(Level.FINEST, "Got filtered group {0}", allowed);
         for (Iterator it = filteredOut.iterator(); it.hasNext();)
         {
            LaunchHost lh = (LaunchHost) it.next();
            Attributes attrs = lh.getAttributes();
            if (attrs != null)
            {
               LOG.log(Level.FINEST, "Marking {0} as fallback", lh);
               // The mark is written into the host's own attribute set, so it stays on the same
               // LaunchHost objects for later builders. Hosts with null attributes stay unmarked
               // and count as non-fallback.
               attrs.put("scottaisfallbackhost", true);
            }
         }

         // The error is raised only when both are empty. For example, no allowed hosts but one
         // filtered-out host does not fail here.
         if (allowed.size() == 0 && filteredOut.size() == 0)
         {
            LOG.log(Level.FINEST, "No app servers for user {0}", fqUsername);
            throw new NamingException("No application servers assigned to user.");
         }
         
         // With nothing selected, the filtered-out hosts are left out of the result.
         if (selected.size() == 0)
         {
            LOG.log(Level.FINEST, "No selected hosts for {0} returning {1}", 
               new Object[]{fqUsername, allowed});
            return allowed;
         }
         
         LOG.log(Level.FINEST, "Returning filtered={0} and fallbacks={1}", 
            new Object[]{allowed, filteredOut});
         // Returning the marked hosts along with the allowed ones lets FallbackHostBuilder use
         // them only when no unmarked host remains.
         return BuilderUtils.combineLaunchGroups(allowed, filteredOut);
      }
      catch (ConfigException ex)
      {
         LOG.log(Level.FINEST, "Failed to get config: {0}", ex);
         LaunchLogPolicy.POLICY.configException(ex, lo.toString(), fqUsername);
         NamingException nEx = new NamingException("Failed to get initial TFN context");
         // initCause keeps the original config error chained to the NamingException.
         nEx.initCause(ex);
         throw nEx;
      }
   }
}
