/*
 * Renames a directory entry through the user's directory context and audits the attempt. rename
 * returns false only for a null context. Otherwise it sets error code 12 when the context, the old
 * name or the target is missing, 0 after a successful rename, or the mapped naming error. audit
 * records successes and failures whenever the policy's rename event test passes.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.common.asadutils.AsadConvert;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class RenameAsadOp extends AsadOp implements IRename
{

    public RenameAsadOp()
    {
        super("Search");
    }

    public boolean rename(IRenameCtx renameCtx)
    {
        if (null == renameCtx) return false;

        DirContext userContext = renameCtx.getUserContext();
        String toRename = renameCtx.getFQName();
        String toTarget = renameCtx.getTarget();

        int error = 12;

        if (null != userContext && null != toRename && null != toTarget)
        {
            try
            {
                userContext.rename(toRename, toTarget);
                // The audit runs after the rename succeeds, and again with the exception if it
                // fails.
                audit(userContext, toRename, toTarget, null);
                error = 0;
            }
            catch (NamingException ne)
            {
                audit(userContext, toRename, toTarget, ne);
                log(ne);
                error = AsadConvert.mapToAsadError(ne);
                renameCtx.setExtendedError(error, ne);
            }
        }

        renameCtx.setErrorcode(error);
        return true;
    }

    void audit(Context ctx, String fqname, String to, Exception ex)
    {
        // Exceptions inside the try, such as a missing auth agent, are dropped, so auditing leaves
        // the error code untouched.
        if (AuditGlueLogPolicy.POLICY.renameEvent().test() )
        {
            try
            {
                Hashtable env = ctx.getEnvironment();
                // there is always an agent in the environment, so don't test
                String user = ((IAuthAgent) env.get("java.naming.auth.agent")).getNames(env)[0];
                AuditGlueLogPolicy.POLICY.rename(user, fqname, to, ex);
            }
            catch (Exception ex2)
            {
                // no logging
            }
        }
    }

}
