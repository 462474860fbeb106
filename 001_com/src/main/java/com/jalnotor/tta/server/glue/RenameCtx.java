/*
 * Rename context: BaseCtx plus the target name that RenameAsadOp passes to DirContext.rename as
 * the new name.
 */
package com.jalnotor.tta.server.glue;

import javax.naming.directory.DirContext;

public class RenameCtx extends BaseCtx implements IRenameCtx
{

    private String to;

    public RenameCtx(DirContext userContext, boolean peer, String FQName, String to)
    {
        super(userContext, peer, FQName);

        this.to = to;
    }

    public String getTarget()
    {
        return to;
    }

}
