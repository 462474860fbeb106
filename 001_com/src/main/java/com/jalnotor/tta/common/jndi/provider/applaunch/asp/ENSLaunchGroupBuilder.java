package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.jalnotor.jndi.toolkit.utils.RecursiveAttributeValuesEnumeration;
import com.jalnotor.tta.common.jndi.provider.applaunch.ILaunchObject;
import com.jalnotor.tta.common.jndi.provider.applaunch.LaunchLogPolicy;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.Tier3LaunchHost;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 *
 * ENSLaunchGroupBuilder generates a LaunchGroup for an ILaunchObject from configured hosts and
 * groups as long as the destination is in a valid ENS. Application servers and auxiliary servers
 * can be launched from ENS hosts. 
 * 
 *
 */
public class ENSLaunchGroupBuilder implements LaunchGroupBuilder
{
   private static final Logger LOG = Logger.getLogger(ENSLaunchGroupBuilder.class.getName());

   private ILaunchObject launchObject;
   private Attributes clientAttributes;
   private DirContext initialTFNContext;
   private IServerPolicy serverPolicy;
   private String fqUsername;

   public ENSLaunchGroupBuilder(ILaunchObject launchObject,
                                   Attributes clientAttributes, 
                                   DirContext initialTFNContext, 
                                   IServerPolicy serverPolicy, 
                                   String fqUsername)
   {
      LOG.log(Level.FINEST, "Initialized with lo={0} attrs={1} ctx={2} pol={3} user={4}", 
         new Object[]{launchObject, clientAttributes, initialTFNContext, serverPolicy, fqUsername});
      this.launchObject = launchObject;
      this.clientAttributes = clientAttributes;
      this.initialTFNContext = initialTFNContext;
      this.serverPolicy = serverPolicy;
      this.fqUsername = fqUsername;
   }

   /**
    * @return Always return false. Launch hosts are always needed for job placement.
    */
   @Override
   public boolean isLaunchGroupComplete() throws NamingException
   {
      return false;
   }

   /**
    * Create a new launch group which includes the current host list and any hosts which are members
    * of ENS Groups and are valid application servers.
    *
    * @param oldGroup current launch group to append
    * @return a new LaunchGroup including the old and new hosts
    */
   @Override
   public LaunchGroup createLaunchGroup(LaunchGroup oldGroup) throws NamingException
   {
      LaunchGroup newGroup = new LaunchGroup();
      // Members may name ENS groups; the recursive enumeration expands nested "member" values down
      // to host names.
      Attribute members = launchObject.getHosts();

      // No configured hosts keeps the incoming group as it is and does not raise the empty-group
      // error below.
      if (members == null)
      {
         LOG.finest("No hosts configured for application");
         return oldGroup;
      }

      LOG.log(Level.FINEST, "Got launch hosts {0}", members);
      DirContext tfnEnsContext = (DirContext)initialTFNContext.lookup(".../_ens/");
      RecursiveAttributeValuesEnumeration enumeration = new RecursiveAttributeValuesEnumeration(tfnEnsContext, "member", members);
      while (enumeration.hasMore())
      {
         String hostName = (String) enumeration.next();
         Attributes hostAttrs = tfnEnsContext.getAttributes(hostName);
         Attribute classes = hostAttrs.get("objectClass");
         
         LOG.log(Level.FINEST, "Found host {0} attrs={1} class={2}", 
            new Object[]{hostName, hostAttrs, classes});

         // Unavailable hosts are logged and skipped rather than failing the launch, so one bad
         // host does not block the rest.
         if (!BuilderUtils.isHostAvailable(hostAttrs))
         {
            LaunchLogPolicy.POLICY.hostNotAvailableInENS(hostName);
            LOG.log(Level.FINEST, "Host {0} is not in ENS", hostName);
         }
         else if (hostAttrs.get("scottadnsname") != null
            || (classes != null && classes.contains("scottaauxhost")))
         {
            //Is an application server or an auxiliary server
            String fqtn = "" +".../_ens/" + hostName;
            Tier3LaunchHost tier3LaunchHost = new Tier3LaunchHost(fqtn, hostAttrs);

            LOG.log(Level.FINEST, "Adding launch host {0}", tier3LaunchHost);
            newGroup.addLaunchHost(tier3LaunchHost);
         }
      }

      // The error is raised only when both groups are empty, so earlier builders' hosts alone are
      // enough to continue.
      if (oldGroup.isEmpty() && newGroup.isEmpty())
      {
         LOG.finest("No applications servers for launch");
         throw new NamingException("No application servers available");
      }
      
      LOG.log(Level.FINEST, "Adding current={0} to possible={1}", 
         new Object[]{oldGroup, newGroup});
      return BuilderUtils.combineLaunchGroups(oldGroup, newGroup);
   }
}
