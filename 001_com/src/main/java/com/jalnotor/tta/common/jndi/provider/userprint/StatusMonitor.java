/*
 * Follows which peer acts as print master and watches that peer's local-printing status attribute
 * in the config namespace, telling registered MonitorListener objects when it changes. register
 * attaches a replication array-change listener that reruns calcPrintMaster; whenever the computed
 * master differs, registerForConfigEvents swaps in a naming listener filtered on that peer's host
 * entry and seeds the status from a search. Every status update passes through setStatus, which
 * queues one callback per listener on the server's background work queue. Field changes happen
 * under the config namespace lock, while the listener vector is iterated under its own monitor.
 */
package com.jalnotor.tta.common.jndi.provider.userprint;

import com.jalnotor.cid.event.AbstractEventDispatcher;
import com.jalnotor.cid.event.EventDispatcherQueue;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.jndi.provider.config.ConfigContext;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.printing.PrintLogPolicy;
import com.jalnotor.tta.server.replication.ArrayChangeEvent;
import com.jalnotor.tta.server.replication.IArrayChangeListener;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

import javax.naming.ConfigurationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;

/**
 * The status monitor is a single instance that attaches to a master 
 * peer, monitors the status of said master and informs the registered
 * listeners of status changes.
 * 
 */
class StatusMonitor {
   private static final String LOCALPRINTING_STATUS = "lorranix-config-host-localprinting-status";
   /**
    * Latest status attribute; null until a search result or change event supplies one.
    */
   Attribute status;
   final Vector listeners = new Vector();
   IArrayChangeListener arrayListener;
   NamingListener configListener;
   /**
    * Peer currently watched; null forces the next calcPrintMaster to register a config listener.
    */
   String printMaster;
   IReplicationManager mgr;

   EventDirContext cfgCtx;

   private LogEvent logEvent;

   public void register()
         throws NamingException {
      // Array-change recalculations take this same lock, so they wait until setup has finished.
      synchronized (ConfigContext.configNamespaceLock()) {
         try {
            // the initial context needs the server's auth agent
            IBasicServerPolicy bsp = BasicServerPolicy.getBasicServerPolicy();
            DirContext ictx = bsp.getInitialTFNContext();
            // The auth agent is only added when running as a server; otherwise the initial context
            // is used as returned.
            if (bsp.isServer()) {
               IAuthAgent aa = bsp.getServerAuthAgent();
               if (aa == null) {
                  System.out.println("No auth agent from bsp");
               } else {
                  ictx.addToEnvironment("java.naming.auth.agent", aa);
               }
            }
            // cfgCtx and mgr must be set before calcPrintMaster, which reads both.
            this.cfgCtx = (EventDirContext) ictx.lookup(".../_service/sco/tta/config");
            mgr = ReplicationManager.getInstance(ictx);
            arrayListener = new IArrayChangeListener() {
               @Override
               public void arrayChanged(ArrayChangeEvent ace) {
                  try {
                     calcPrintMaster();
                  } catch (NamingException ex) {
                     logEvent = PrintLogPolicy.POLICY.calcMasterErrorEvent();
                     if (logEvent.test()) {
                        PrintLogPolicy.POLICY.calcMasterErrorMessage(ex);
                     }
                  }
               }
            };

            this.mgr.addArrayChangeListener(this.arrayListener);
            // printMaster is null here, so this first call always registers the config listener
            // and loads the initial status.
            calcPrintMaster();
         } catch (ConfigException ex) {
            // Each failure path undoes any listeners already attached before rethrowing; a
            // ConfigException becomes a NamingException, reusing its root cause when that already
            // is one.
            deregister();
            if (ex.getRootCause() instanceof NamingException) {
               throw (NamingException) ex.getRootCause();
            } else {
               NamingException ne = new ConfigurationException();
               ne.setRootCause(ex);
               throw ne;
            }
         } catch (NamingException ex) {
            deregister();
            throw ex;
         } catch (RuntimeException ex) {
            deregister();
            throw ex;
         }
      }
   }

   public void deregister()
         throws NamingException {
      synchronized (ConfigContext.configNamespaceLock()) {
         // Clearing printMaster makes a later register start from scratch.
         printMaster = null;
         if (arrayListener != null) {
            IArrayChangeListener oldArrayListener = arrayListener;
            arrayListener = null;
            mgr.removeArrayChangeListener(oldArrayListener);
         }
         if (configListener != null) {
            // The field is cleared before removal so a pending namingExceptionThrown on the old
            // listener sees it is no longer current and does not re-register.
            NamingListener oldConfigListener = configListener;
            configListener = null;
            cfgCtx.removeNamingListener(oldConfigListener);
         }
      }
   }

   public void registerMonitorListener(MonitorListener ml) {
      listeners.addElement(ml);
   }

   public void deregisterMonitorListener(MonitorListener ml) {
      listeners.removeElement(ml);
   }

   public Attribute getStatus() {
      return status;
   }

   // newStatus is assumed to be never changed. it should be owned
   // by one and only one monitor.
   public void setStatus(Attribute newStatus) {
      // The first status ever set only initialises; listeners hear only later changes where the
      // value differs, and a null after a non-null status counts as a change.
      synchronized (ConfigContext.configNamespaceLock()) {
         Attribute oldStatus = status;
         status = newStatus;
         // The first status ever set only initialises; listeners hear only later changes where the
         // value differs. A null new status after a non-null one is reported as a change.
         if (oldStatus != null && !oldStatus.equals(status)) {
            statusChanged(oldStatus, status);
         }
      }
   }

   public void statusChanged(Attribute oldStatus, Attribute newStatus) {
      // Listeners are not called here, while the caller may still hold the config lock; each gets
      // its own dispatcher pushed to the queue, with a null event source.
      EventDispatcherQueue queue = ServerPolicy.getServerPolicy().getBackgroundWorkQueue();
      EventObject ed = null;
      synchronized (listeners) {
         Enumeration en = listeners.elements();
         while (en.hasMoreElements()) {
            final MonitorListener ml = (MonitorListener) en.nextElement();
            queue.push(new AbstractEventDispatcher(ed) {
               @Override
               public void dispatch() {
                  ml.statusChanged(oldStatus, newStatus);
               }
            });
         }
      }
   }

   public void setStatus(SearchResult sres) {
      // If the entry lacks the status attribute, get returns null and setStatus reports that as a
      // change from any earlier non-null status.
      setStatus(sres.getAttributes().get(LOCALPRINTING_STATUS));
   }

   void calcPrintMaster()
         throws NamingException {
      synchronized (ConfigContext.configNamespaceLock()) {
         // Example: masters ["peerA", "peerB"] gives peerA; an empty array makes this peer its own
         // master.
         String mys[] = mgr.getMasters();
         String myPrintMaster;
         if (mys.length == 0) {
            // we are our own master
            myPrintMaster = mgr.getPeerName();
         } else {
            myPrintMaster = mys[0];
         }
         // The listener is only rebuilt when the master actually changes, so repeated array events
         // for the same master do nothing.
         if (printMaster == null || !printMaster.equals(myPrintMaster)) {
            printMaster = myPrintMaster;
            registerForConfigEvents();
         }
      }
   }

   void registerForConfigEvents()
         throws NamingException {
      synchronized (ConfigContext.configNamespaceLock()) {
         // A failed removal is logged, not rethrown, so a new listener is still registered.
         if (configListener != null) {
            NamingListener oldConfigListener = configListener;
            configListener = null;
            try {
               cfgCtx.removeNamingListener(oldConfigListener);
            } catch (NamingException ex) {
               logEvent = PrintLogPolicy.POLICY.configListenerDeregErrorEvent();
               if (logEvent.test()) {
                  PrintLogPolicy.POLICY.configListenerDeregErrorMessage(ex);
               }
            }
         }
         configListener = new ObjectChangeListener() {
            @Override
            public void namingExceptionThrown(NamingExceptionEvent nee) {
               try {
                  // Only the current listener re-registers; an exception reported to a replaced
                  // listener is ignored, which avoids duplicate listeners.
                  if (configListener == this) {
                     registerForConfigEvents();
                  }
               } catch (NamingException ex) {
                  logEvent = PrintLogPolicy.POLICY.configListenerRegisterErrorEvent();
                  if (logEvent.test()) {
                     PrintLogPolicy.POLICY.configListenerRegisterErrorMessage(ex);
                  }
               }
            }

            @Override
            public void objectChanged(NamingEvent nevt) {
               // A change event's new binding is treated as a search result carrying the host
               // entry's attributes.
               setStatus((SearchResult) nevt.getNewBinding());
            }
         };
         SearchControls sc = null;
         // JNDI replaces {0} with printMaster, escaping it as a filter value.
         String filter = "(&(objectClass=scottaconfighost)(lorranix-config-host-dns-peer={0}))";
         Object[] filterArgs = new Object[] { printMaster };

         // The listener is added before the search so a change landing between the two is not
         // lost; null search controls mean the defaults.
         cfgCtx.addNamingListener("", filter, filterArgs, sc, configListener);
         NamingEnumeration nenu;
         nenu = cfgCtx.search("", filter, filterArgs, sc);
         // Each matching entry feeds setStatus in turn, so with several matches the last one read
         // ends as the status.
         while (nenu.hasMore()) {
            setStatus((SearchResult) nenu.next());
         }
      }
   }
}
