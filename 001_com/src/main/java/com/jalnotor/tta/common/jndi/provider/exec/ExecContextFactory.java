/*
 * Builds the contexts of the exec provider. A call with only an environment creates the root
 * ExecContext. A call carrying Attributes, a FlatName and an ExecContext wraps those attributes in
 * a ResultContext named by the first name component, so a procedure result can be returned where a
 * DirContext is required. Any other combination yields null.
 */
package com.jalnotor.tta.common.jndi.provider.exec;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.provider.TerminalContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class ExecContextFactory extends BaseContextFactory {

   public Object getObjectInstance(Object obj, Name name, Context nameCtx,
      Hashtable environment) throws Exception {

      if (obj == null && name == null && nameCtx == null &&
         environment != null) {

         return new ExecContext(environment);
      } else if (obj instanceof Attributes && name instanceof FlatName &&
         nameCtx instanceof ExecContext) {

         /*
          * Used to handle manufacturing a context that contains the
          * Attributes returned as a result of creating a subcontext of
          * a ExecContext. e.g. :
          *
          * DirContext xCtx = exec.createSubcontext("ls -ld /");
          *
          * At this point, `xCtx' can be used to call `getAttributes("")',
          * however, the call to createSubcontext() MUST return a
          * DirContext.
          */
         return new ResultContext(environment,
            (ExecContext)nameCtx, name.get(0), (Attributes)obj);
      }

      // Returning null signals, as the JNDI object factory convention has it, that this factory
      // cannot build an object for these arguments.
      return null;
   }


   /**
    * Read-only leaf holding the attributes of one procedure result; only the empty name resolves,
    * and every other name is not found.
    */
   static class ResultContext extends SimplePartialCompositeContext
      implements TerminalContext {


      Attributes attributes;

      ResultContext(Hashtable environment, SimplePartialCompositeContext parentContext,
         String myNNS, Attributes attributes) throws NamingException {
         // myNNS is the procedure name taken from name.get(0) by the factory, and the parent is
         // the ExecContext that ran the procedure.
         super(environment, parentContext, myNNS);
         this.attributes = attributes;
      }


      protected Object f_lookupLink(FlatName name, Continuation cont)
         throws NamingException {

         if (isEmpty(name)) {
            return copy();
         }

         // The context is terminal, so no child names exist below it.
         throw namingException(NameNotFoundException.class, cont);
      }


      protected Attributes f_getAttributes(FlatName name, String[] attrIDs,
         Continuation cont)
         throws NamingException {

         if (isEmpty(name)) {
            // Hands the stored result set and the requested attrIDs to stripAttributes; any
            // non-empty name is rejected below.
            return stripAttributes(attributes, attrIDs);
         }

         throw namingException(NameNotFoundException.class, cont);
      }
   }
}
