package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.jalnotor.tta.common.jndi.provider.applaunch.ILaunchObject;
import com.jalnotor.tta.common.jndi.provider.applaunch.LaunchApp;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * LaunchGroupBuilderFactory generates a list of LaunchGroupBuilders for a specific ILaunchObject or
 * web launched application.
 */
public class LaunchGroupBuilderFactory
{
   private static final  Logger LOG = Logger.getLogger(LaunchGroupBuilderFactory.class.getName());

   /**
    * Get the list of launch group builders to run with the provided launch object based on the
    * provided attributes.
    *
    * @param lo launch object to run
    * @param fqUsername effective username of user launching application
    * @param vsAttrs attributes related to application launch
    * @param tfnContext initial TFN context
    * @param policy server policy
    * @return list of LaunchGroupBuilders to run for the launch object
    * @throws NamingException
    */
   public static List<LaunchGroupBuilder> getBuilderListForLaunch(ILaunchObject lo,
                                                                  String fqUsername, 
                                                                  Attributes vsAttrs, 
                                                                  DirContext tfnContext, 
                                                                  IServerPolicy policy) throws NamingException
   {
      List<LaunchGroupBuilder> list = new ArrayList<LaunchGroupBuilder>();
      // The ENS builder always runs first, because every later builder works on the group it
      // builds.
      list.add(new ENSLaunchGroupBuilder(lo, vsAttrs, tfnContext, policy, fqUsername));
      
      //Only use the jamm builder when a valid resourceId was provided
      JammLaunchHostBuilder jammBuilder = new JammLaunchHostBuilder(vsAttrs, policy);
      // A resource Id makes the VM lookup the only filter after ENS; the VM, host attribute and
      // fallback builders are skipped.
      if (jammBuilder.isLaunchGroupComplete())
      {
         LOG.log(Level.FINEST, "Using jamm-host builder for lo={0} user={1} attrs={2}", 
            new Object[]{lo, fqUsername, vsAttrs});
         list.add(jammBuilder);
         return list;
      }
      
      //If no resourceId was provided, add the VM and host attribute builders
      list.add(new VMLaunchGroupBuilder(lo, policy));
      list.add(new HostAttributeBuilder(fqUsername, lo, vsAttrs, policy));
      
      // From here, the first builder reporting a complete group ends the list, so these checks run
      // in priority order.
      DefinedENSHostBuilder ensHostBuilder = new DefinedENSHostBuilder(vsAttrs, tfnContext);
      if (ensHostBuilder.isLaunchGroupComplete())
      {
         LOG.log(Level.FINEST, "Using defined-ENS-host builder for lo={0} user={1} attrs={2}", 
            new Object[]{lo, fqUsername, vsAttrs});
         list.add(ensHostBuilder);
         return list;
      }

      DefinedHostBuilder definedHostBuilder = new DefinedHostBuilder(lo, vsAttrs, tfnContext);
      if (definedHostBuilder.isLaunchGroupComplete())
      {
         LOG.log(Level.FINEST, "Using defined-host builder for lo={0} user={1} attrs={2}", 
            new Object[]{lo, fqUsername, vsAttrs});
         list.add(definedHostBuilder);
         return list;
      }

      SelectedDynamicHostBuilder selectedDynamicHostBuilder = new SelectedDynamicHostBuilder(vsAttrs);
      if (selectedDynamicHostBuilder.isLaunchGroupComplete())
      {
         LOG.log(Level.FINEST, "Using selected-dyn-host builder for lo={0} user={1} attrs={2}", 
            new Object[]{lo, fqUsername, vsAttrs});
         list.add(selectedDynamicHostBuilder);
         return list;
      }

      // The builders are dependent on the order: i.e. If enabled, the dynamic host must be before the fallback host.
      list.add(new DynamicHostBuilder(vsAttrs, tfnContext, policy, fqUsername));
      list.add(new FallbackHostBuilder());
      LOG.log(Level.FINEST, "Using default builders for lo={0} user={1} attrs={2}", 
         new Object[]{lo, fqUsername, vsAttrs});
      return list;
   }

   /**
    * Get the list of launch group builders and the order to execute them for the provided app name.
    * 
    * @param appName app name to launch
    * @param fqUsername effective username of user
    * @param webtopSessionId id of webtop session
    * @param tfnContext initial TFN context
    * @param policy server policy
    * @return list of LaunchGroupBuilders in order of execution
    * @throws NamingException 
    */
   public static List<LaunchGroupBuilder> getBuilderListForENSApp(String appName, 
                                                                  String fqUsername, 
                                                                  String webtopSessionId, 
                                                                  DirContext tfnContext, 
                                                                  IServerPolicy policy) throws NamingException
   {
      LaunchApp app = new LaunchApp(appName, policy, tfnContext);
      Attributes clientAttrs = new BasicAttributes();
      // The only client attribute here is the webtop session id; there is no resource Id or host
      // selection, so no other builder is added.
      clientAttrs.put("scottawebtopsessionid", webtopSessionId);
      List<LaunchGroupBuilder> list = new ArrayList<LaunchGroupBuilder>();
      list.add(new ENSLaunchGroupBuilder(app, clientAttrs, tfnContext, policy, fqUsername));
      list.add(new VMLaunchGroupBuilder(app, policy));
      list.add(new HostAttributeBuilder(fqUsername, app, clientAttrs, policy));
      return list;
   }
}
