/*
 * Carries the user's directory context, peer flag and full name through BaseCtx, plus the
 * connection information that LogoutAsadOp locks on and reads both addresses from.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.connection.IConnectionInformation;

import javax.naming.directory.DirContext;

public class LogoutCtx extends BaseCtx implements ILogoutCtx
{

    private IConnectionInformation connectionInfo;

    public LogoutCtx(DirContext userContext, boolean peer, String FQName, IConnectionInformation connectionInfo)
    {
        super(userContext, peer, FQName);
        this.connectionInfo = connectionInfo;
    }

    public IConnectionInformation getConnectionInfo()
    {
        return connectionInfo;
    }

}
