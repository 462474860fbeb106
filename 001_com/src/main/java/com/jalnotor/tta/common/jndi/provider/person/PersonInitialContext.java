package com.jalnotor.tta.common.jndi.provider.person;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class implements the root context of the Person naming service.
 */
public class PersonInitialContext extends PersonContext {

   /**
    * Returns a person context initialized from a set of specified properties.
    * @param environment the set of properties that should be used to
    *        initialize the new context
    * @exception NamingException if an error occurs
    */
   public PersonInitialContext(Hashtable environment)
      throws NamingException
   {
      super(environment, null, null);
   }

   /**
    * Returns a person context initialized from an existing context.
    * @param ctx the context from which the new context should be copied
    * @exception NamingException if an error occurs
    */
   public PersonInitialContext(PersonInitialContext ctx)
      throws NamingException
   {
      super(ctx);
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
      Attributes attrs = null;
      if (isEmpty(name)) {
         // The root itself has only an objectclass of top, whatever attrIDs asks for.
         attrs = new BasicAttributes(AttributeNames.LCOBJECTCLASS,
                                     "top", true);
      } else {
         attrs = super.f_getAttributes(name, attrIDs, cont);
      }
      return attrs;
   }

   /**
    * Resolve the named (object, link) pair; return the object bound under
    * that name.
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
         String startname;
         String str = name.toString();
         // Entry names are a prefix plus a 1-based position, such as persistent1 or profile2; any
         // other name is not found.
         if (str.startsWith(PERSISTENT_PERSON_OBJ_NAME)) {
            startname = PERSISTENT_PERSON_OBJ_NAME;
         } else if (str.startsWith(WEBTOP_PERSON_OBJ_NAME)) {
            startname = WEBTOP_PERSON_OBJ_NAME;
         } else {
            throw nameNotFound(name, cont);
         }         
         // The search is rerun and counted from 1 on each lookup, so a name is matched against the
         // same order that listing produced; if the underlying results change order, the same name
         // can resolve to a different entry.
         NamingEnumeration enumeration = doSearch(cont, startname);
         int counter = 0;
         while (enumeration.hasMore()) {
            SearchResult entry = (SearchResult)enumeration.next();
            counter++;
            if (name(startname, counter).equals(name.get(0))) {
               return child(startname, entry, counter).getObject();
            }
         }
         throw nameNotFound(name, cont);
      }
      return found;
   }

   /**
    * Return an enumeration of context entries.
    * @param cont the current continuation record
    * @return the enumeration of context entries
    * @exception NamingException if an error is encountered
    */
   protected NamingEnumeration f_listBindings(Continuation cont)
      throws NamingException
   {
      final Continuation fcont = cont;
      final NamingEnumeration fenum = doSearch(fcont, PERSISTENT_PERSON_OBJ_NAME);
      BaseListEnumerator retval = new BaseListEnumerator() {
         long count = 0;
         String startname = PERSISTENT_PERSON_OBJ_NAME;
         NamingEnumeration enm = fenum;
         Continuation cont = fcont;

         public final boolean hasMore() throws NamingException {
            // Once the persistent entries are used up, the counter restarts and the profile
            // entries follow, each numbered from 1.
            if (!enm.hasMore() && startname.equals(PERSISTENT_PERSON_OBJ_NAME)) {
               count = 0;
               startname = WEBTOP_PERSON_OBJ_NAME;
               enm = doSearch(cont, startname);
            }
            return enm.hasMore();
         }

         public final Object next() throws NamingException {
            // The counter is increased before use so the first entry gets number 1, matching the
            // numbering in f_lookupLink.
            count++;
            return child(startname, (SearchResult)enm.next(), count);
         }
      };
      return retval;
   }

   /**
    * A helper method which builds an entry name from a prefix and a counter.
    */
   final private String name(String product, long id) {
      return product + String.valueOf(id);
   }

   /**
    * A helper method which wraps a search result as a named child entry.
    */
   final private SearchResult child(String name, SearchResult result, long id)
      throws NamingException
   {
      String newname = name(name, id);
      return new SearchResult(newname,
                              getObjectInstance(result, new FlatName(newname)),
                              result.getAttributes());
   }

   /**
    * Creates an enumeration of the search results for each user name
    * that the given entry prefix stands for.
    * @param cont the current continuation
    * @param startname the entry name prefix
    * @exception NamingException if a error is encountered
    */
   private NamingEnumeration doSearch(Continuation cont, String startname)
      throws NamingException
   {
      // Lookup the user's base and derive the user's name
      Hashtable env = getEnvironment();
      Name username = (Name)env.get("java.naming.user.fedname");
      DirContext userctx = (DirContext)env.get("java.naming.user.fedcontext");
      // Without the federated user name and context there is nothing to search, so the operation
      // is refused.
      if (username == null || userctx == null) {
         throw operationNotSupported("");
      }

      // Get the user's person name entries
      Attributes attrs = null;
      try {
         // A failure to read the user's attributes is treated like an entry with none of the
         // person attributes.
         attrs = userctx.getAttributes(username);
      } catch (NamingException ex) { }
      Attribute persist = null;
      Attribute webtopusers = null;
      if (attrs != null) {
         persist = attrs.get(TTA_PERSISTENT_ATTRIB_NAME);
         webtopusers = attrs.get(TTA_WEBTOP_EQUIV_ATTRIB_NAME);
      }
      String[] globalnames = null;
      if (startname.equals(WEBTOP_PERSON_OBJ_NAME)) {
         if (webtopusers == null) {
            IAuthAgent authagent = getAuthAgent();
            // When no auth agent covers the user, the user's own name is the only profile entry.
            if (authagent == null || !authagent.representsName(env, username.toString())) {
               globalnames = new String[] { username.toString() };
            }
            else {
              // The environment is cloned so setting the auth set key does not change this
              // context's environment.
              Hashtable tmpenv = (Hashtable) env.clone();
              tmpenv.put("com.jalnotor.tta.server.login.auth.set", startname);
              globalnames = authagent.getNames(tmpenv);
            }
         } else {
            int count = webtopusers.size();
            globalnames = new String[count];
            for (int i = 0; i < count; i++) {
               globalnames[i] = webtopusers.get(i).toString();
            }
         }
      } else if (startname.equals(PERSISTENT_PERSON_OBJ_NAME)) {
         if (persist != null) {
            int count = persist.size();
            globalnames = new String[count];
            for (int i = 0; i < count; i++) {
               globalnames[i] = persist.get(i).toString();
            }
         } else {
            globalnames = new String[] { username.toString() };
         }
      } else {
         throw new NameNotFoundException();
      }         

      // Build the enumeration
      final DirContext ctx = (DirContext)userctx.lookup("");
      final String[] names = globalnames;
      final SearchControls controls =
         new SearchControls(SearchControls.OBJECT_SCOPE, 0, 0,
                            null, true, false);
      final String filter;
      if ( startname.equals(PERSISTENT_PERSON_OBJ_NAME)) {
        // Persistent entries are filtered by a configured property; profile entries by a fixed
        // person or organization filter.
        filter = getPropertyString("person.userfilter");
      } else {
        filter = "(|(objectclass=person)(objectclass=organization*))";
      }        
      BaseListEnumerator retval = new BaseListEnumerator() {
         int i = 0;
         NamingEnumeration enm = null;

         public final boolean hasMore() throws NamingException {
            boolean hasMore = false;
            while (true) {
               if (enm != null) {
                  try {
                     hasMore = enm.hasMore();
                  } catch (NamingException ex) { }
               }
               // Moves on through the names until one search yields a result; names whose search
               // fails or returns nothing add no entries.
               if (hasMore || i >= names.length) {
                  break;
               }
               CompositeName target = new CompositeName(names[i++]);

               // Failed searches are skipped
               try {
                 enm = ctx.search(
                   target, filter, controls);
               }
               catch(Exception e) {
                 enm = null;
               }
            }
            return hasMore;
         }

         public final Object next() throws NamingException {
            if (!hasMore()) {
               throw new NoSuchElementException();
            }
            SearchResult source = (SearchResult)enm.next();
            // The result is renamed to the name it was found under; i was already advanced past
            // it, so that is names[i-1].
            return new SearchResult(names[i-1], source.getObject(),
                                    source.getAttributes());
         }
      };
      return retval;
   }
}
