package com.jalnotor.tta.common.jndi.provider.person;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * This is the base class for both the initial and the leaf contexts used
 * in this service.
 */
public abstract class PersonContext extends SimplePartialCompositeContext {

   /** @name Attribute Names */
   //@{

   /**
    * The name of the user attribute which lists the WebTop users that
    * the person context is to act on behalf of.
    */
   public static final String TTA_WEBTOP_EQUIV_ATTRIB_NAME =
                                 "scottawebtopequiv";
   /**
    * The name of the user attribute which lists the persistent persons
    * that the person context is to act on behalf of. When absent, the
    * user's own name is used.
    */
   public static final String TTA_PERSISTENT_ATTRIB_NAME =
                                 "scottapersistentperson";
   //@}

   /** @name Entry Name Prefixes */
   //@{

   /**
    * The name prefix of the entries for persistent persons.
    */
   public static final String PERSISTENT_PERSON_OBJ_NAME = "persistent";
   /**
    * The name prefix of the entries for WebTop users.
    */
   public static final String WEBTOP_PERSON_OBJ_NAME = "profile";
   //@}

   /**
    * Constructs a PersonContext.
    * @param environment the user environment for this Context
    * @param root the root context passed on to the superclass
    * @param name an arbitrary string used to describe the context
    * @exception NamingException if an error occurs
    */
   protected PersonContext(Hashtable environment, SimplePartialCompositeContext root,
                           String name)
      throws NamingException
   {
      super(environment, root, name);
   }

   /**
    * Copies a person context from an existing context. Used internally to
    * implement the copy() methods in derived classes.
    * @param from a person context to copy from
    * @exception NamingException if an error occurs
    */
   protected PersonContext(PersonContext from) throws NamingException
   {
      super(from);
   }

   /**
    * Looks up the named context and returns its attributes.
    */
   protected Attributes f_getAttributes(FlatName name, String[] ids, Continuation cont)
      throws NamingException
   {
      // Resolves the name to a context and asks it for its own attributes, so each subclass
      // decides what its entries hold.
      DirContext ctx = (DirContext)f_lookupLink(name, cont);
      return ctx.getAttributes("", ids);
   }
}
