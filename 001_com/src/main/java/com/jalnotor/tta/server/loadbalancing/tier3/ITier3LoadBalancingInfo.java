package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.Tier3LaunchHost;

import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Interface for accessing the AUTHHandler information that is required for Tier 3 load balancing.
 */
public interface ITier3LoadBalancingInfo {

   /**
    * @return the LDAP directory context used.
    */
   public DirContext getInitialContext();

   /**
    * @return the client attributes to pass to the Tier-3 load algorithms.
    */
   public Attributes getClientAttributes();

   /**
    * @return the application attributes to pass to the Tier-3 load algorithms.
    */
   public Attributes getAppAttributes();

   /**
    * @return the name of the application (used for logging only).
    */
   public String getAppName();

   /**
    * @return the fully qualified username (used for logging only).
    */
   public String getfqUsername();

   /**
    * @return the local host address (used for logging only).
    */
   public String getLocalHost();

   /**
    * @return the set of possible hosts to balance over in descending order of priority.
    */
   public LaunchGroup<Tier3LaunchHost> getPossibleLaunchHosts();
}
