/*
 * Runs the procedures of one server control through JNDI names. The constructor accepts the
 * resolved object only if its exact class name appears in supportedControls, and stores it in
 * control. Lookup, bind and subcontext creation treat the first name component as a procedure
 * name, ask control for that procedure, execute it, and return the result. An
 * ObjectServerControl's result is returned as it is; any other result is passed through
 * getProviderObjectInstance.
 */
package com.jalnotor.tta.common.jndi.provider.exec;

import com.jalnotor.cid.common.Procedure;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.common.jndi.auth.GlobalAdminPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/*
 * Context that executes the procedures of a supported server control.
 */
public class ExecContext extends SimplePartialCompositeContext {
   /*
    * Used to dispatch to the correct control
    */
   ServerControl control;


   /**
    * Field initializers run once super(...) returns, so supportedControls is already filled when
    * the loop below reads it.
    */
   public ExecContext(Hashtable environment) throws NamingException {
      super(environment, null, null);

      // getResolvedObj() must yield a ServerControl; null or any other type ends construction with
      // a ConfigurationException naming the type found.
      Object control = getResolvedObj();

      if (!(control instanceof ServerControl)) {
         throw namingException(ConfigurationException.class, "Bad resolved object: " + (control == null ? "null" : control.getClass()), null);
      }

      /*
       * Only the following controls can be supported in this way
       */
      String controlname = control.getClass().getName();

      // The match is on the exact class name, so a subclass of a listed control is refused with
      // NoPermissionException.
      for (int i = 0; i < supportedControls.length; i++) {
         if (controlname.equals(supportedControls[i])) {
            this.control = (ServerControl)control;
            return;
         }
      }
      throw namingException(NoPermissionException.class, "Unsupported control: " + controlname, null);
   }


   /**
    * The copy shares the same control instance as the original rather than creating a new one.
    */
   public ExecContext(ExecContext other) throws NamingException {
      super(other);
      control = other.control;
   }


   /*
    * Only global administrators may use this context.
    */
   protected IAuthPolicy getAuthPolicy()       throws NamingException {
      return GlobalAdminPolicy.GLOBALADMIN_POLICY;
   }


   /**
    * Only name.get(0) is used, so for a two-component name such as "Flush/x" only "Flush" is
    * passed to getProcedure.
    */
   protected Object f_lookupLink(FlatName name, Continuation cont)
   throws NamingException {

      // An empty name resolves to a copy of this context rather than running a procedure.
      if (isEmpty(name)) {
         return copy();
      }

      try {
         String procname = name.get(0);
         // Lookup passes null attributes, so a procedure reached this way gets no caller-supplied
         // input.
         Procedure procedure = control.getProcedure(procname, null, getEnvironment());
         Object result = procedure.execute();

         if (control instanceof ObjectServerControl) {
            return result;
         } else {
            return getProviderObjectInstance(result, name);
         }
      } catch (Exception e) {
         // Every failure, including a NamingException from the procedure or
         // getProviderObjectInstance, is wrapped in a new plain NamingException with the original
         // as root cause.
         NamingException ne = new NamingException();
         ne.setRootCause(e);
         throw ne;
      }
   }


   protected Attributes f_getAttributes(FlatName name, String[] attrIDs, Continuation cont)
   throws NamingException {

      // Without this, getAttributes("") on the context itself would fail with an empty name.
      if (isEmpty(name)) {
         // We also advertise the object with a class 'top' so that getAttr on "" won't fail
         Attributes attrs = new BasicAttributes(true); // case ignore
         attrs.put(AttributeNames.LCOBJECTCLASS, "top");
         return attrs;
      }

      // ObjectServerControl results are not contexts, so no attributes can be derived and an empty
      // set is returned without running the procedure.
      if (control instanceof ObjectServerControl) {
         return new BasicAttributes();
      }

      // Obtains a context for the name through f_createSubcontext and returns that context's own
      // attributes, read with the empty name.
      return ((DirContext)f_createSubcontext(name, cont)).getAttributes("");
   }


   /**
    * Rebind has no replace behaviour; it behaves exactly like bind.
    */
   protected void f_rebind(FlatName name, Object obj, Attributes attrs, Continuation cont)
   throws NamingException {
      f_bind(name, obj, attrs, cont);
   }


   protected void f_bind(FlatName name, Object obj, Attributes attrs, Continuation cont)
   throws NamingException {

      // Binding is only a way to create a subcontext: a null object runs the procedure with the
      // given attributes, and any non-null object is refused.
      if (obj == null) {
         f_createSubcontext(name, attrs, cont);
      } else {
         throw operationNotSupported(name);
      }
   }

   /*
    * Execute the named procedure of the control and wrap its result
    * in a context (see ServerControl)
    */
   protected DirContext f_createSubcontext(FlatName name, Attributes attrs, Continuation cont)
   throws NamingException {

      // The empty name is this context itself, so creating it reports that the name is already
      // bound.
      if (isEmpty(name)) {
         throw namingException(NameAlreadyBoundException.class, null);
      }

      try {
         String procname = name.get(0);
         // Unlike lookup, the caller's attributes are passed to getProcedure as the procedure's
         // input.
         Procedure procedure = control.getProcedure(procname, attrs, getEnvironment());
         Object result = procedure.execute();

         /*
          * Callers of createSubcontext() expect there to be a
          * context. 'result' in this case should be a DirContext
          */
         return (DirContext)getProviderObjectInstance(result, name);
      } catch (RuntimeException e) {
         // Runtime and naming exceptions propagate unchanged; only other checked exceptions are
         // converted into a NamingException.
         throw e;
      } catch (NamingException e) {
         throw e;
      } catch (Exception e) {
         throw namingException(NamingException.class, e, null);
      }
   }

   /**
    * Fully qualified class names that the constructor accepts as control; any other control class
    * is refused.
    */
   String[] supportedControls = {
      "com.jalnotor.tta.server.controls.ArchiveLogs",
      "com.jalnotor.tta.server.controls.StopServer",
      "com.jalnotor.tta.server.controls.KillServer",
      "com.jalnotor.tta.server.controls.RestartJServer",
      "com.jalnotor.tta.server.controls.ServiceControl",
      "com.jalnotor.tta.server.controls.StatusControl",
      "com.jalnotor.tta.server.controls.PrintControl",
      "com.jalnotor.tta.server.controls.Flush",
      "com.jalnotor.tta.server.controls.Refresh",
      "com.jalnotor.tta.server.controls.Populate",
   };

}
