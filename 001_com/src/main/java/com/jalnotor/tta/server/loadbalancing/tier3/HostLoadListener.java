package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.log.Tier3LoadBalancingLogPolicy;

import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * This class listen for change in load parameters on a per host basis.
 */

public class HostLoadListener implements NamespaceChangeListener, ObjectChangeListener, IConfigNames {

   private static final Tier3LoadBalancingLogPolicy m_jserverLog = Tier3LoadBalancingLogPolicy.POLICY;
   private final Map<String, LaunchLoadData> m_loads;
   DirContext initial;
   DirContext tier3LBCtx;

   /**
    * Looks up the tier-3 load balancing context and registers for changes in it.
    */
   public HostLoadListener(Map<String, LaunchLoadData> m_loads, IServerPolicy policy, DirContext initial) {
      this.m_loads = m_loads;
      try {
         this.initial = initial;
         tier3LBCtx = (DirContext) this.initial.lookup(".../_service/sco/tta/t3lbconfig");
      } catch (javax.naming.NamingException ne) {
         return;
      } catch (Exception e) {
         // ignore.
      }
      try {
         register();
      } catch (javax.naming.NamingException ne) {
         m_jserverLog.loadRegistrationFailed(ne);
      } catch (ConfigException ne) {
         m_jserverLog.loadRegistrationFailed(ne);
      }
   }

   /**
    * register the listener.
    */
   private synchronized void register() throws javax.naming.NamingException, ConfigException {
      EventDirContext edc = (EventDirContext) tier3LBCtx;
      edc.addNamingListener(new CompositeName(), "(objectclass=*)", null, null, this);
      m_jserverLog.loadRegistrationWorked();
   }

   /**
    * Notification that a new object was added. this is the event notification for the addition of a new
    * load data entry.
    * 
    * @param ne
    *           NamingEvent of a new object added in the LDAP store that match the search condition set in the
    *           <i>register</i> method.
    */
   public void objectAdded(NamingEvent ne) {
      String hostName = getHostName(ne.getNewBinding());
      if (hostName == null) {
         return;
      }
      Vector capacity = getCapacity(ne.getNewBinding());
      long timestamp = getTimestamp(ne.getNewBinding());
      int launchState = getLaunchState(ne.getNewBinding());
      if ((capacity.size() == 0) || (timestamp == -1)) {
         m_jserverLog.newHostMissingAttribute(hostName, capacity, timestamp);
         return;
      }
      Date date = new Date(timestamp);
      m_jserverLog.newLoadData(hostName, capacity, date);
      modifyLoadData(hostName, capacity, launchState, timestamp, true);
   }

   /**
    * Notification that an existing object has changed. This is the event notification for the update of an existing
    * load data entry.
    * 
    * @param ne
    *           NamingEvent of an object modified in the LDAP store that match the search condition set in the
    *           <i>register</i> method.
    */
   public void objectChanged(NamingEvent ne) {
      Vector oldCapacity, newCapacity;
      long oldTimestamp, newTimestamp;
      String hostName, oldHostName;

      Binding newObj = ne.getNewBinding();
      Binding oldObj = ne.getOldBinding();
      hostName = getHostName(newObj);
      oldHostName = getHostName(oldObj);

      if (hostName.equals("")) {
         getAllLoadData();
         return;
      }

      /*
       * hostname should not change !!! This should not happen.
       */
      if ((oldHostName != null) && (!hostName.equalsIgnoreCase(oldHostName))) {
         return;
      }

      oldCapacity = getCapacity(oldObj);
      newCapacity = getCapacity(newObj);

      oldTimestamp = getTimestamp(oldObj);
      newTimestamp = getTimestamp(newObj);

      int oldLaunchState = getLaunchState(oldObj);
      int newLaunchState = getLaunchState(newObj);

      if ((newCapacity.size() == 0) || (oldCapacity.size() == 0) || (newTimestamp == -1) || (oldTimestamp == -1)) {
         m_jserverLog.missingAttribute(hostName, oldCapacity, newCapacity, oldTimestamp, newTimestamp);
         return;
      }
      Date oldDate = new Date(oldTimestamp);
      Date newDate = new Date(newTimestamp);
      m_jserverLog.loadChange(hostName, oldCapacity, newCapacity, oldDate, newDate,
                              T3Host.getStateString(oldLaunchState), T3Host.getStateString(newLaunchState));
      modifyLoadData(hostName, newCapacity, newLaunchState, newTimestamp, true);
   }

   private boolean modifyLoadData(String hostName, Vector capacity, int launchState, long timestamp, boolean existing) {
      boolean created = false;
      long currentT = System.currentTimeMillis();
      if (m_loads != null) {
         synchronized (m_loads) {
            if (m_loads.containsKey(hostName)) {
               if (existing) {
                  LaunchLoadData ld = m_loads.get(hostName);
                  ld.name(hostName);
                  ld.launchState(launchState);
                  ld.setSpareCapacities(capacity);
                  ld.setExpiryTime(currentT + ld.getLoadTimeout());
               }
            } else {
               HostConfig hc = HostConfig.getHostConfigData(hostName);
               int cost, lifetime;
               long timeout;
               cost = hc.getSessionCost();
               lifetime = hc.getSessionLifetime();
               timeout = hc.getLoadRefreshTimeout();
               LaunchLoadData ld = new LaunchLoadData(hostName, capacity, cost, lifetime, launchState, timeout,
                                                      (currentT + timeout));
               m_loads.put(hostName, ld);
               created = true;
            }
         }
      }
      return created;
   }

   /**
    * Notification that an existing object has been removed. This is the event notification for the update of an existing
    * load data entry. we don't do anything for the remove operation.
    * 
    * @param ne
    *           NamingEvent of an object deleted from the LDAP store that match the search condition set in the
    *           <i>register</i> method.
    */
   public void objectRemoved(NamingEvent ne) {
   };

   /**
    * Notification that an existing object has been renamed. This is the event notification for the update of an existing
    * load data entry we don't do anything for the rename operation.
    * 
    * @param ne
    *           NamingEvent of an object renamed in the LDAP store that match the search condition set in the
    *           <i>register</i> method.
    */
   public void objectRenamed(NamingEvent ne) {
   };

   /**
    * Notification that a naming exception was thrown. The listener is registered again; registration failures are
    * logged.
    * 
    * @param ne
    *           NamingExceptionEvent of a naming exception
    */
   public void namingExceptionThrown(NamingExceptionEvent ne) {
      try {
         ne.getException();
         register();
      } catch (javax.naming.NamingException ne1) {
         m_jserverLog.loadRegistrationFailed(ne1);
      } catch (ConfigException ce) {
         m_jserverLog.loadRegistrationFailed(ce);
      }
   }

   private String getHostName(Binding dcp) {
      return dcp.getName();
   }

   private long getTimestamp(Binding dcp) {
      Attributes attrs = null;
      if (dcp instanceof SearchResult) {
         attrs = ((SearchResult) dcp).getAttributes();
      }
      Long retval = -1L;
      if (attrs == null) {
         return retval;
      }
      Attribute time = attrs.get(T3LBTIME);
      try {
         retval = (Long) time.get();
      } catch (javax.naming.NamingException ne) {
      } catch (Exception e) {
      }
      return retval;
   }

   private int getLaunchState(Binding binding) {
      Attributes attrs = null;
      if (binding instanceof SearchResult) {
         attrs = ((SearchResult) binding).getAttributes();
      }
      Integer retval = T3LBSTATEUNKNOWN;
      if (attrs == null) {
         return retval;
      }
      Attribute time = attrs.get(T3LBSTATE);
      try {
         retval = (Integer) time.get();
      } catch (javax.naming.NamingException ne) {
      } catch (Exception e) {
      }
      return retval;
   }

   private Vector getCapacity(Binding dcp) {
      Attributes attrs = null;
      Vector results = new Vector();
      if (dcp instanceof SearchResult) {
         attrs = ((SearchResult) dcp).getAttributes();
      }
      if (attrs != null) {
         Attribute load = attrs.get(T3LBVALS);
         try {
            NamingEnumeration ne = load.getAll();
            while (ne.hasMore()) {
               String value = (String) ne.next();
               results.addElement(value);
            }
         } catch (javax.naming.NamingException ne) {
         } catch (Exception e) {
         }
      }
      return results;
   }

   private void getAllLoadData() {
      NamingEnumeration answer = null;
      try {
         SearchControls ctrls = new SearchControls();
         answer = tier3LBCtx.search("", "(objectclass=*)", null, ctrls);
         while ((answer != null) && answer.hasMore()) {
            // Get the next entry.
            SearchResult sr = (SearchResult) answer.next();

            Attributes attrs = sr.getAttributes();
            String hostName = sr.getName();
            Vector capacity = new Vector();
            if ((m_loads != null) && (attrs != null)) {

               Attribute load = attrs.get(T3LBVALS);
               NamingEnumeration ne = load.getAll();
               while (ne.hasMore()) {
                  String value = (String) ne.next();
                  capacity.addElement(value);
               }
               Attribute state = attrs.get(T3LBSTATE);
               Integer launchState = (Integer) state.get();
               Attribute tstamp = attrs.get(T3LBTIME);
               long timestamp = ((Long) tstamp.get()).longValue();

               if ((capacity.size() == 0) || (timestamp == -1)) {
                  m_jserverLog.newHostMissingAttribute(hostName, capacity, timestamp);
                  continue;
               }
               Date date = new Date(timestamp);
               m_jserverLog.newLoadData(hostName, capacity, date);
               modifyLoadData(hostName, capacity, launchState.intValue(), timestamp, true);
            }
         }
         return;
      } catch (javax.naming.NamingException ne) {
         return;
      } catch (Exception e) {
         return;
      } finally {
         if (answer != null) {
            try {
               answer.close();
            } catch (NamingException ne) {
            }
         }
      }
   }
}
