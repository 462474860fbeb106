package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 *
 * The FallbackHostBuilder is one of the default builders called after all other builders have run.
 * It checks the current launch group for existing hosts marked as fallbacks. If no default hosts
 * are found, it will return the fallback hosts. Otherwise it will return the default hosts.
 * 
 *
 */
public class FallbackHostBuilder implements LaunchGroupBuilder
{
   private static final Logger LOG = Logger.getLogger(FallbackHostBuilder.class.getName());
   
   @Override
   public boolean isLaunchGroupComplete()
   {
      return false;      
   }

   /**
    * Will either return the hosts from the provided launch group which are not marked as fallback
    * or a new launch group containing the marked fallback hosts.
    * 
    * @param currentLaunchGroup current launch group
    * @return selected launch group
    */
   @Override
   public LaunchGroup createLaunchGroup(LaunchGroup currentLaunchGroup) throws NamingException
   {
      // Each host goes to exactly one of the two groups; null attributes put it in the
      // non-fallback group.
      LaunchGroup newLaunchGroup = new LaunchGroup();
      LaunchGroup fallbackLaunchGroup = new LaunchGroup();
      
      for (Iterator iter = currentLaunchGroup.iterator(); iter.hasNext();)
      {
         LaunchHost host = (LaunchHost) iter.next();
         Attributes attrs = host.getAttributes();
         
         LOG.log(Level.FINEST, "Checking host {0} attrs={1} as fallback", 
            new Object[]{host, attrs});
         
         boolean isFallbackHost = false;
         if (attrs != null)
         {
            //If the attributes are null, we will treat this as a non-fallback host
            Attribute isFallbackAttr = attrs.get("scottaisfallbackhost");
            isFallbackHost = isFallbackAttr != null && isFallbackAttr.contains(true);
         }
         
         if (isFallbackHost)
         {
            LOG.log(Level.FINEST, "Adding fallback host {0}", host);
            fallbackLaunchGroup.addLaunchHost(host);
         }
         else
         {
            LOG.log(Level.FINEST, "Adding selected host {0}", host);
            newLaunchGroup.addLaunchHost(host);
         }
      }
      
      //If no default hosts were matched, return the provided fallbacks.
      return newLaunchGroup.isEmpty()? fallbackLaunchGroup : newLaunchGroup;
   }
  
}
