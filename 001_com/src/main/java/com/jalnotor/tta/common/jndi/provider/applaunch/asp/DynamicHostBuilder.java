/*
 * Strips hosts whose objectClass includes "scottavirtualhost" out of the incoming launch group and
 * then checks whether the remaining hosts can be launched on. createLaunchGroup removes matches in
 * place through a list iterator, reading the "sgdvsbparams" failover flag from the first match
 * only. It then requires client overrides to be allowed and at least one remaining host. More than
 * one remaining host is accepted only when the failover flag is set. Without the flag, the thrown
 * error carries a root cause that splits those hosts into possible and fallback hosts.
 */
package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.jalnotor.tta.common.jndi.provider.applaunch.LaunchLogPolicy;
import com.jalnotor.tta.common.jndi.provider.applaunch.MultipleQueryStringMatchesException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * DynamicHostBuilder handles generic dynamic hosts. In order to use a dynamic host, the client
 * override must be allowed. There must only be one dynamic host.
 */
public class DynamicHostBuilder implements LaunchGroupBuilder
{
   private static final Logger LOG = Logger.getLogger(DynamicHostBuilder.class.getName());

   /**
    * Read only by getAppName, for the "scottasessionappname" value passed to the log-policy
    * reports.
    */
   private Attributes clientAttributes;
   private DirContext initialTFNContext;
   private IServerPolicy serverPolicy;
   private String fqUsername;

   public DynamicHostBuilder(Attributes clientAttributes, 
                                DirContext initialTFNContext, 
                                IServerPolicy serverPolicy, 
                                String fqUsername)
   {  
      LOG.log(Level.FINEST, "Initialized with attrs={0} ctx={1} policy={2} username={3}", 
         new Object[]{clientAttributes, initialTFNContext, serverPolicy, fqUsername});
      this.clientAttributes = clientAttributes;
      this.initialTFNContext = initialTFNContext;
      this.serverPolicy = serverPolicy;
      this.fqUsername = fqUsername;
   }

   /**
    * @return The launch group is never complete. Always attempt to add a dynamic host.
    */
   @Override
   public boolean isLaunchGroupComplete() throws NamingException
   {
      // Always false, so this builder never reports that it supplies every host for a launch by
      // itself.
      return false;
   }

   /**
    * Removes the dynamic hosts from the current launch group and checks that the remaining hosts
    * can be used for the launch.
    * 
    * @param currentGroup current list of hosts to launch
    * @return launch group without the dynamic hosts
    */
   @Override
   public LaunchGroup createLaunchGroup(LaunchGroup currentGroup) throws NamingException
   {
      boolean hasHosts = false;
      boolean allowNoOverridesFailover = false;
      // A ListIterator is needed because iter.remove() deletes dynamic hosts from currentGroup
      // itself; every return below hands back that same, modified object.
      ListIterator iter = currentGroup.listIterator();

      while (iter.hasNext())
      {
         LaunchHost host = (LaunchHost) iter.next();
         Attributes attrs = host.getAttributes();

         LOG.log(Level.FINEST, "Checking host {0} attrs={1}", new Object[]{host, attrs});
         // Hosts with no attributes or no objectClass fail this test and stay in the group as
         // ordinary hosts.
         if (attrs != null
                && attrs.get("objectClass") != null
                && attrs.get("objectClass").contains("scottavirtualhost"))
         {
            //Is a dynamic app server
            LOG.log(Level.FINEST, "Removing dynamic host {0}", host);
            iter.remove();

            // Only the first dynamic host sets the failover flag. With three virtual hosts, all
            // three are removed, the flag comes from the first, and the other two are each
            // reported.
            if (hasHosts)
            {
               LaunchLogPolicy.POLICY.unexpectedMultipleDynamicHosts(getAppName(), host.getTFNName());
            }
            else
            {
               allowNoOverridesFailover = allowNoOverridesFailover(attrs);
               hasHosts = true;
               LOG.log(Level.FINEST, "Setting flags ANOF={0}, hasHosts={1}", 
                  new Object[]{allowNoOverridesFailover, hasHosts});
            }
         }
      }

      // A group with no dynamic host passes through unchanged, before the override check, so
      // ordinary launches do not depend on that setting.
      if (!hasHosts)
      {
         LOG.finest("No dynamic app server");
         return currentGroup;
      }

      //Verify that dynamic overrides are allowed.
      if (!BuilderUtils.clientOverridesAllowed())
      {
         LaunchLogPolicy.POLICY.noDynamicOverridesFail(getAppName());
         throw new NamingException(
                 "Cannot launch an application hosted on a Dynamic Application Server if Dynamic Overrides are not turned on.");
      }

      // For example, a group holding only one dynamic host is empty after removal and fails here.
      if (currentGroup.size() == 0)
      {
         LOG.finest("No hosts available in group");
         throw new NamingException("No hosts available for the user");
      }

      if (currentGroup.size() > 1)
      {
         // For example, two hosts remaining and "noOverridesFailover" present means the group goes
         // on unchanged to later builders; without the flag, launching stops.
         if (allowNoOverridesFailover)
         {
            //Multiple hosts and noOverridesFailover is set - return the default launch group
            LaunchLogPolicy.POLICY.noDynamicOverridesFailover(getAppName());
            LOG.finest("Failing over to default launch");
            return currentGroup;
         }
         else
         {
            LOG.log(Level.FINEST, "Multiple hosts in group {0}", currentGroup);
            throw getMultipleQueryStringMatchesException(currentGroup);
         }
      }

      LOG.log(Level.FINEST, "Launching on single host {0}", currentGroup);
      return currentGroup;
   }

   /**
    * Convenience method for checking NoOverridesFailover in attributes.
    *
    * @param attrs attributes to check
    * @return true if contains noOverridesFailover property
    */
   private boolean allowNoOverridesFailover(Attributes attrs)
   {
      if (attrs == null)
      {
         return false;
      }

      Attribute property = attrs.get("sgdvsbparams");
      // contains compares whole values, so "noOverridesFailover" must be one complete value of the
      // attribute, not part of a longer string.
      return property != null && property.contains("noOverridesFailover");
   }

   private NamingException getMultipleQueryStringMatchesException(LaunchGroup currentGroup) throws NamingException
   {
      MultipleQueryStringMatchesException multiException = new MultipleQueryStringMatchesException();
      for (Iterator iter = currentGroup.iterator(); iter.hasNext();)
      {
         LaunchHost host = (LaunchHost) iter.next();
         Attribute isFallbackHost = host.getAttributes().get("scottaisfallbackhost");

         // A host counts as a fallback only when its "scottaisfallbackhost" attribute holds the
         // value true; a missing attribute makes it a possible host.
         if (isFallbackHost == null || !isFallbackHost.contains(true))
         {
            multiException.addPossibleHost(host);
         }
         else
         {
            multiException.addFallbackHost(host);
         }
      }
      NamingException nEx = new NamingException("Multiple possible hosts. Need to choose one.");
      // The split lists travel as the root cause, reachable through getRootCause on the returned
      // exception.
      nEx.setRootCause(multiException);
      return nEx;
   }
   
   private String getAppName() throws NamingException
   {
      // Defaults to an empty string when the attribute or its value is missing, so the reports
      // never receive null.
      String name = "";
      Attribute appName = clientAttributes.get("scottasessionappname");
      if (appName != null)
      {
         Object o = appName.get();
         if (o != null)
         {
            name = o.toString();
         }
      }
      return name;
   }
}
