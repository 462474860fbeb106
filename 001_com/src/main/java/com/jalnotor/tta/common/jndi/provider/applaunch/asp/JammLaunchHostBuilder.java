package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineService;
import com.oracle.jamm.RemoteAccessInfo;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.services.JammService;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * The JammLaunchHostBuilder modifies the current launch group to add support for a VMLaunchHost,
 * if a VM matching the resource Id is found. If no matching resource is found, a
 * NamingException is thrown. The search is performed on all servers in the current launch group
 * that are of the 'sgdttahypervisorhost' object class.
 * The launch group returned will only contain the matching VMLaunchHost.
 */
public class JammLaunchHostBuilder implements LaunchGroupBuilder
{
   private static final Logger LOG = Logger.getLogger(JammLaunchHostBuilder.class.getName());

   private final IServerPolicy policy;
   private String resourceId;

   /**
    * Looks up resource Id in the provided attributes and stores it if found. Otherwise sets
    * the resource Id to null.
    *
    * @param vsAttrs attributes for the job settings
    * @param policy server settings
    */
   public JammLaunchHostBuilder(Attributes vsAttrs, IServerPolicy policy)
   {
      LOG.log(Level.FINE, "Initialized with attrs={0}", vsAttrs);
      this.policy = policy;

      // A failed lookup leaves resourceId null, which turns this builder into a pass-through.
      try
      {
         Attribute resourceIdAttr = vsAttrs.get("resourceid");
         if (resourceIdAttr != null && resourceIdAttr.size() > 0)
         {
            resourceId = (String) resourceIdAttr.get();
         }
      }
      catch (NamingException e)
      {
         LOG.log(Level.FINE, "Caught exception checking for the resourceId: {0}", e);
      }
   }

   /**
    * {@inheritDoc}
    *
    * @param currentGroup current launch group
    * @return filtered launch group for resource Id
    * @throws NamingException if no matching resource is found
    */
   @Override
   public LaunchGroup createLaunchGroup(LaunchGroup currentGroup) throws NamingException
   {
      // Without a resource Id the group passes through unchanged.
      if (resourceId == null)
      {
         return currentGroup;
      }

      JammService jammService;
      try
      {
         jammService = JammService.getService(policy);
      }
      catch (JAMMException e)
      {
         LOG.log(Level.FINE, "Error getting the JammService");
         return currentGroup;
      }

      // Only hypervisor hosts are searched; the cast relies on LaunchGroup being usable as a List.
      List<LaunchHost> filteredHosts = ((List<LaunchHost>) currentGroup).stream()
              .filter(host -> host.getAttributes() != null
              && host.getAttributes().get(AttributeNames.LCOBJECTCLASS) != null
              && host.getAttributes().get(AttributeNames.LCOBJECTCLASS).contains("sgdttahypervisorhost"))
              .collect(Collectors.toList());

      Machine matchedMachine;
      for (LaunchHost host : filteredHosts)
      {
         LOG.log(Level.FINEST, "Checking hypervisor {0}", host.getTFNName());
         Attributes hostAttrs = host.getAttributes();
         if (hostAttrs == null || hostAttrs.size() == 0)
         {
            LOG.log(Level.FINEST, "No attributes available for the object {0}", host.getTFNName());
            continue;
         }

         // The first hypervisor that finds the resource wins; a lookup failure on one host moves
         // on to the next.
         try
         {
            MachineService service = jammService.getManager(host.getTFNName(), hostAttrs).service();
            matchedMachine = service.lookup(resourceId);
            return getLaunchGroup(service, matchedMachine, host, hostAttrs);
         }
         catch (JAMMException jammEx)
         {
            //No match for the given resourceId, try the next.
            LOG.log(Level.FINEST, "No matching resource for {0}", host);
         }
      }

      LOG.log(Level.FINE, "No match found for the resource Id provided: {0}", resourceId);
      // Reaching here means no hypervisor held the resource, including when the group had none.
      throw new NamingException("The resource Id provided is not valid");
   }

   /**
    * When a VM is found, it creates a new LaunchGroup and adds the VM host
    * and returns the new group.
    * 
    * @param service JAMMService to get the VM
    * @param vm Machine to add to the return LaunchGroup
    * @param currentHost the {@link LaunchHost} that host the VM
    * @param hostAttrs attributes for the current host
    * @return a LaunchGroup with only the found LaunchHost
    * @throws NamingException when failing to get a VMLaunchHost
    */
   private LaunchGroup getLaunchGroup(MachineService service, Machine vm, LaunchHost currentHost, Attributes hostAttrs)
      throws JAMMException, NamingException
   {
      RemoteAccessInfo rai = service.getRemoteAccessInfo(vm);
      String[] subnetCidr = getSubnet(currentHost, hostAttrs);
      // When the subnet attribute is absent or malformed, both subnet and range are null.
      String address = VMLaunchHost.getAddrForRAI(rai, subnetCidr[0], subnetCidr[1]);
      VMLaunchHost vmHost = new VMLaunchHost(vm.getName(), vm.getId(),address, currentHost.getTFNName(), hostAttrs);

      LaunchGroup group = new LaunchGroup();
      group.addLaunchHost(vmHost);
      return group;
   }

   /**
    * Looks in the attributes for a VM subnet CIDR. The CIDR is
    * assumed to be in the format x.y.z.w/CIDR. If the deliminter cannot be found,
    * the splitting of the address will fail. If found, the CIDR will be split into
    * the address and range: {x.y.z.w, CIDR}. If a correct subnet cannot be split,
    * two nulls will be returned.
    *
    * @param currentHost current launch host in the group
    * @param hostAttrs attributes for host
    * @return address and CIDR, both null if not correct
    */
   private String[] getSubnet(LaunchHost currentHost, Attributes hostAttrs) throws NamingException
   {
      String[] defaultReturn = {null, null};
      Attribute vmSubnet = hostAttrs.get("sgdvmsubnet");
      if (vmSubnet != null && vmSubnet.size() > 0)
      {
         String subnetCidr = vmSubnet.get().toString();
         String[] split = subnetCidr.split("/");
         if (split.length != 2)
         {
            LOG.log(Level.FINE, "Invalid VM connection address: {0}", currentHost.getTFNName());
            return defaultReturn;
         }
         return split;
      }

      return defaultReturn;
   }

   /**
    * @return isLaunchGroupComplete true if a resourceId was provided, false otherwise
    */
   @Override
   public boolean isLaunchGroupComplete() throws NamingException
   {
      // An empty resource Id counts as absent here, unlike the check in createLaunchGroup, which
      // only tests for null.
      if (resourceId == null || resourceId.length() <= 0)
      {
         return false;
      }

      return true;
   }
}
