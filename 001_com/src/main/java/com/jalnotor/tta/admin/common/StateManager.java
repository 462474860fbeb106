/*
 * Process-wide singleton that writes objects' persistent data into a directory under a per-user
 * name. The single instance is created lazily under the class lock and registered with Persistence
 * when created. saveState binds the data at a name built from the current user name, a fixed
 * preferences path and the object's class name; saveAllState does this for each registered client.
 * The directory context is resolved on first use and then cached.
 */
package com.jalnotor.tta.admin.common;

import com.jalnotor.cid.common.Persistence;
import com.jalnotor.tta.admin.authentication.AdminAuth;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class StateManager {
   // =======================================================
   //    Instance Variables
   // =======================================================
   private static volatile StateManager stateManagerInstance = null;

   /**
    * Elements are cast to PersistentData in saveAllState, so any other type there makes that call
    * throw ClassCastException.
    */
   private Vector clients = new Vector();
   private DirContext ctx;

   protected StateManager()
   {
   }

   // =======================================================
   //    static methods
   // =======================================================
   public static StateManager instance() {
      synchronized (StateManager.class) {
         // The null check sits inside the lock, so concurrent first calls still create and
         // register one instance.
         if (stateManagerInstance == null) {
            stateManagerInstance = new StateManager();
            Persistence.add(stateManagerInstance);
         }
      }

      return stateManagerInstance;
   }

   // =======================================================
   //    protected helper methods
   // =======================================================
   protected synchronized DirContext getTFNContext() throws NamingException
   {
      // Resolved only on first use; if resolution throws, ctx stays null and the next call tries
      // again.
      if (this.ctx == null)
      {
         this.ctx = CCContextProvider.resolveToContextInTFN("");
      }
      return ctx;
   }

   // =======================================================
   //    public methods
   // =======================================================
   public synchronized void saveState(final PersistentData data)
   throws NamingException {
      // rebind replaces any object already bound at that name, so each save overwrites the
      // previous one.
      getTFNContext().rebind(getName(data), data.getPersistentData());
   }

   protected synchronized Name getName(final PersistentData data) throws InvalidNameException
   {
      CompositeName userName = null;
      CompositeName treeName = null;
      CompositeName className = null;
      // Components join in order user, preferences path, class name: user "u" and class a.B give
      // "u/.../_service/sco/tta/prefs/a.B", so each user and each runtime class gets its own
      // binding.
      userName = new CompositeName(AdminAuth.instance().userName());
      treeName = new CompositeName(".../_service/sco/tta/prefs");
      className = new CompositeName(data.getClass().getName());
      userName.addAll(treeName);
      userName.addAll(className);
      return userName;
   }

   public synchronized void saveAllState() throws NamingException {
      // The method holds the manager's lock for the whole loop, and the first failing save stops
      // the rest.
      Enumeration enu = clients.elements();
      while(enu.hasMoreElements()) {
         this.saveState((PersistentData)enu.nextElement());
      }
   }
}
