package com.jalnotor.tta.common.jndi.provider.person;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.TerminalContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * This class implements the leaf context of the Person naming service.
 * These contexts are created for the entries listed or looked up below
 * the person root.
 */
public class PersonLeafContext extends PersonContext implements TerminalContext {

   /** The attributes of the entry this context stands for */
   protected Attributes attributes;

   /**
    * Returns a person leaf context.
    * @param environment the set of properties that should be used to
    *        initialize the new context
    * @param root the parent person context
    * @param name the name of this entry
    * @param authinfo the context from which the user properties are taken
    * @param underlying the attributes of the entry
    * @exception NamingException if an error occurs
    */
   public PersonLeafContext(Hashtable environment, PersonContext root, 
                            String name, Context authinfo, 
                            Attributes underlying)
      throws NamingException
   {
      super(environment, root, name);
      this.attributes = (Attributes)underlying.clone();

      // The user properties are taken from the environment of the _service context under the given
      // context, not from the passed environment.
      Hashtable authenv = ((Context)authinfo.lookup(
         "/_service")).getEnvironment();
      // The copied user properties let this leaf act as the person found by the search.
      addToEnvironment("java.naming.user.stepover", "true");
      addToEnvironment("java.naming.user.name", authenv.get("java.naming.user.name"));
      addToEnvironment("java.naming.user.context", authenv.get("java.naming.user.context"));
      addToEnvironment("java.naming.user.fedname", authenv.get("java.naming.user.fedname"));
      addToEnvironment("java.naming.user.fedcontext", authenv.get("java.naming.user.fedcontext"));
   }

   /**
    * Returns a person context initialized from an existing context.
    * @param ctx the context from which the new context should be copied
    * @exception NamingException if an error occurs
    */
   public PersonLeafContext(PersonLeafContext ctx)
      throws NamingException
   {
      super(ctx);
      // Unlike the main constructor, a copy shares the attribute set of its source rather than
      // cloning it.
      this.attributes = ctx.attributes;
   }

   /**
    * Return a set of attributes describing the requested name.
    * @param name the name of the object whose attributes are to be returned
    * @param attrIDs the names of the attributes which are to be returned
    * @param cont the current continuation record
    * @return the attributes for the named object
    * @exception NamingException if an error is encountered
    */
   protected Attributes f_getAttributes(FlatName name, String[] attrIDs,
                                        Continuation cont)
      throws NamingException
   {
      Attributes retval = null;
      if (isEmpty(name)) {
         // The empty name returns a copy of the whole stored set; attrIDs is not applied to it.
         retval = (Attributes)attributes.clone();
      } else {
         retval = super.f_getAttributes(name, attrIDs, cont);
      }
      return retval;
   }

   /**
    * Resolve the named (object, link) pair. Only the empty name, which
    * stands for this context, can be resolved.
    * @param name the name of the object which is to be resolved
    * @param cont the current continuation record
    * @return the named object
    * @exception NamingException if an error is encountered
    */
   protected Object f_lookupLink(FlatName name, Continuation cont)
      throws NamingException
   {
      Object found = null;
      if (isEmpty(name)) {
         found = copy();
      } else {
         throw nameNotFound(name, cont);
      }
      return found;
   }
}
