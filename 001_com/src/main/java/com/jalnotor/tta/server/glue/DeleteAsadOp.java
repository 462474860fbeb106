package com.jalnotor.tta.server.glue;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.common.asadutils.AsadConvert;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * implementation of Delete ASAD operation - part of ASAD/JNDI gluecode.
 * ASAD Object Delete - delete an object from this cobolet
 * deletes an object from the Directory.
 */
public class DeleteAsadOp extends AsadOp implements IDelete
{
   /**
    * Dummy constructor.
    */
   public DeleteAsadOp()
   {
      // The label passed to the base class here is "Delete".
      super("Delete");
   }

   public boolean delete(IDeleteCtx ctrl)
   {
      if(ctrl == null)
         return false;

      // grab the context upon which this operation is to be executed
      DirContext ctx = ctrl.getUserContext();
      // Error code 12 is kept when there is no user context.
      int errorcode = 12;

      if(ctx != null)
      {
         try
         {
            // Unbind the object with the specified name from the target context. 
            ctx.unbind(ctrl.getFQName()); 
            // The audit runs only after a successful unbind; failures are audited separately in
            // the catch.
            audit(ctx, ctrl.getFQName(), null);
            errorcode = 0;
         } 
         catch(NamingException e)
         {
            audit(ctx, ctrl.getFQName(), e);
            log(e);
            errorcode = AsadConvert.mapToAsadError(e);
            ctrl.setExtendedError(errorcode, e);
         } 
      }

      ctrl.setErrorcode(errorcode);

      // Always returns true for a non-null ctrl; the outcome is in the error code.
      return true;
   }

   /**
    * called from {@link #delete(IDeleteCtx) delete(IDeleteCtx)} which outputs an
    * audit log-glue event
    *
    * @param ctx
    * @param fullname
    * @param e
    */
   void audit
   (
      Context ctx,
      String fullname,
      Exception e
   )
   {
      if(AuditGlueLogPolicy.POLICY.deleteEvent().test())
         try
         {
            Hashtable env = ctx.getEnvironment();
            IAuthAgent agent = (IAuthAgent) env.get("java.naming.auth.agent");
            String authenticationName = agent.getNames(env)[0]; 
            AuditGlueLogPolicy.POLICY.delete(authenticationName, fullname, e);
         } catch(Exception ex){}
   }
}
