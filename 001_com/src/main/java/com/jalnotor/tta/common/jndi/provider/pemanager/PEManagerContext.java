package com.jalnotor.tta.common.jndi.provider.pemanager;

import com.jalnotor.cid.common.Alarm;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.server.sessions.EmulatorSessionModel;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The PEManagerContext answers queries about the sessions owned by a
 * given user.
 */
public class PEManagerContext extends SimplePartialCompositeContext {

   /**
    * Returns a process environment manager context initialized from another
    * context.
    * @param ctx the context from which the new context will be initialized
    * @exception NamingException if a naming exception is encountered
    */
   public PEManagerContext(PEManagerContext ctx)
      throws NamingException
   {
      super(ctx);
   }
   /**
    * Returns a process environment manager context.
    * @param environ the environment for the new context
    * @param rootctx the root context passed on to the superclass
    * @param name an arbitrary string used to describe the context
    */
   public PEManagerContext(Hashtable environ, SimplePartialCompositeContext rootctx, String name)
      throws NamingException
   {
      super(environ, rootctx, name);
   }

   /**
    * Searches the sessions of the owner given in the attributes and returns
    * a context holding the owner, the earliest last activity and the counts
    * of running and suspended sessions.
    * @param name the name of the object that should be created
    * @param attrs the attributes of the query
    * @param cont the current continuation
    * @return the query response context
    * @exception NamingException if a naming error is encountered
    */
   public DirContext f_createSubcontext(FlatName name, Attributes attrs,
      Continuation cont)
      throws NamingException
   {
      Alarm al = null;
      NamingEnumeration e = null;

      try {
        // The alarm bounds only the search call; it is cancelled in the finally block even when
        // the search throws, so no alarm outlives this method.
        al = Alarm.setAlarm(EmulatorSessionModel.auxServerTimeout);
        e = EmulatorSessionModel.getInstance().getAuxServerContext().search(
          ".../_session", "(objectclass=scottaapplication)",
          new SearchControls(SearchControls.SUBTREE_SCOPE, 0L, 0,
             null, false, true));
      } finally {
        if (al != null)
          al.cancel();
      }

      // The owner attribute is required; a query without scottasessionowner fails here before any
      // session is read.
      Attribute ownerAttr = attrs.get("scottasessionowner");
      String session_owner = ownerAttr.get().toString();
      String skip_session_id = null;
      // A value of -1 means no activity was found yet; it is returned unchanged when no session of
      // the owner carries an activity.
      int last_activity = - 1;
      int running = 0;
      int suspended = 0;
   
      // The session id is optional; without it every session of the owner is scanned.
      Attribute skipAttr = attrs.get("scottasessionid");
      if (skipAttr != null) {
         skip_session_id = skipAttr.get().toString();
      }
   
      try {
      while (e.hasMore()) {
        Attributes sess_attrs = ((SearchResult) e.next()).getAttributes();
      
        // Owners are compared ignoring case, so a session owned by "Bob" counts for an owner given
        // as "bob".
        if (session_owner.equalsIgnoreCase(
             sess_attrs.get("scottasessionowner").get().toString())) {
          // same owner 
          if (skip_session_id != null && 
              skip_session_id.equalsIgnoreCase(
                 sess_attrs.get("scottasessionid").get().toString()) ) 
          {
            // the given session: take its activity and stop searching
            Attribute activityAttr = sess_attrs.get("scottaemulatorsessionlastactivity");
            // Reaching the given session ends the scan, so sessions listed after it are not
            // counted, and its own activity replaces the minimum gathered so far even if larger.
            if (activityAttr != null)
               last_activity = Integer.parseInt(activityAttr.get().toString());
            break;
          }
          Attribute activityAttr = sess_attrs.get("scottaemulatorsessionlastactivity");
          // Sessions without an activity attribute are left out of the minimum and also out of the
          // running and suspended counts.
          if (activityAttr != null) {
             int activity = Integer.parseInt(activityAttr.get().toString());
             // Keeps the smallest activity value: with sessions at 40, 15 and 70 the result is 15.
             if (last_activity < 0 || activity < last_activity) {
                last_activity = activity;
             }
             Attribute stateAttr = sess_attrs.get("scottasessionstate");
             if (stateAttr != null) {
                String state = stateAttr.get().toString();
                // States other than running or suspended, compared ignoring case, are ignored.
                if (state.equalsIgnoreCase("running")) {
                   running++;
                } else if (state.equalsIgnoreCase("suspended")) {
                   suspended++;
                }
             }
          }                            
        }                                
      }
      } finally {
        e.close();
      }

      // The response holds the owner attribute as given, the activity and the two counts as
      // decimal strings.
      Attributes attributes = new BasicAttributes();
      attributes.put(ownerAttr);

      attributes.put(new BasicAttribute("scottaemulatorsessionlastactivity", 
         Integer.toString(last_activity)));
      attributes.put(new BasicAttribute("sunsgdrunningsessions", 
         Integer.toString(running)));
      attributes.put(new BasicAttribute("sunsgdsuspendedsessions", 
         Integer.toString(suspended)));

      return new PEQueryResponseContext(getEnvironment(), attributes);
        
   }

}
