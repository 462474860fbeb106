package com.jalnotor.tta.common.jndi.provider.person;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.directory.SearchResult;

/**
 * The ContextFactory for the Person naming service.
 */
public class PersonContextFactory extends BaseContextFactory {

   /**
    * Get an object instance. There are two initialization paths supported by
    * this context factory. The first path is created as a result of an
    * initial context construction. The second path creates a leaf context
    * from a SearchResult whose object is the context the leaf takes its
    * environment from.
    * @param ref a SearchResult object representing the leaf context
    *           that should be created, or null.
    * @param name the name of the object relative to the context parameter. In
    *        this context, only its first component is used.
    * @param ctx a context from which the lookup was resolved
    * @param env a hashtable of environment properties to be
    *        used in this instance
    * @return the newly created object instance, or null
    * @exception Exception if an error is encountered
    */
   public Object getObjectInstance(Object ref, Name name, Context ctx,
                                   Hashtable env)
      throws Exception
   {
      Object retval = null;
      // Initial context path: no object, name or context, only an environment.
      if (ref == null && name == null && ctx == null && env != null) {
         // The user is constructing a context with an initial context
         // constructor.  Initialize from the environment only.
         retval = new PersonInitialContext(env);
      } else if (ref != null && ref instanceof SearchResult &&
                 ctx != null && ctx instanceof PersonContext &&
                 name != null && !name.isEmpty()) {
         // Leaf path: the first name component becomes the entry name and the search result's
         // object supplies the user environment for the leaf.
         retval = new PersonLeafContext(
            env, (PersonContext)ctx, name.get(0),
            (Context)((SearchResult)ref).getObject(),
            ((SearchResult)ref).getAttributes());
      }
      return retval;
   }
}
