package com.jalnotor.tta.admin.common;

import com.jalnotor.tta.admin.authentication.AuthJNDIOp;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;

public class CCConfigContextProvider {

  /**
   * Add a naming listener to the directory bound at the given name.
   *
   * @param env directory connection properties as in
   * InitialDirContext.
   * @param name name of the event context to look up.
   * @param lname name of object to listen to as in
   * EventDirContext.addNamingListener.
   * @param filter Filter as in EventDirContext.addNamingListener.
   * @param args filter arguments as in EventDirContext.addNamingListener.
   * @param controls search controls as in EventDirContext.addNamingListener.
   * @param listener Listener to pass back naming events.
   * @throws Exception on any unexpected exception.
   *
   * @see javax.naming.event.EventDirContext
   *
   */
  public static void 
  addNamingListener(Hashtable env, 
                    final Name name,
                    final String lname,
                    final String filter,
                    final Object[] args,
                    final SearchControls controls,
                    final NamespaceChangeListener listener) throws Exception {

    // A missing or "always" prompt setting is downgraded to "sometimes" for the listener
    // connection. The table is cloned first so the caller's env is left unchanged.
    String prompt = (String)env.get("com.jalnotor.tta.admin.authentication.prompt");
    if(prompt == null || prompt.equalsIgnoreCase("always")) {
      env = (Hashtable)env.clone();
      env.put("com.jalnotor.tta.admin.authentication.prompt", 
              "sometimes");
    }

    // The context is created outside the operation so the same instance is returned by getContext
    // and used by execute.
    final InitialDirContext ctx = 
      new InitialDirContext(env);

    // The lookup and registration run inside the authenticated operation, so authentication
    // failures are handled by the toolkit rather than thrown raw here.
    try {
    CCToolkit.runAuthenticatedJNDIOp(new AuthJNDIOp() {
        public DirContext getContext() {
          return ctx;
        }

        public void execute() throws Exception {
          // The object bound at name must implement EventDirContext, otherwise this cast throws
          // ClassCastException.
          EventDirContext edc = 
            (EventDirContext)ctx.lookup(name);

          edc.addNamingListener(lname, filter, args, controls, listener);
        }
      });
    } catch (Exception e) {
      try {
        ctx.close();
      } catch (Exception closeFailure) {
        // The original exception is the one reported.
      }
      throw e;
    }
  }
}
