/*
 * Creates the objects of the connection namespace: a ConnectionContext when only an environment is
 * given, and a ConnectionObject for a connection owner.
 */
package com.jalnotor.tta.common.jndi.provider.connection;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class ConnectionContextFactory extends BaseContextFactory
{
    @Override
    public Object getObjectInstance(Object refInfo, Name name, Context nameCtx, Hashtable env) throws Exception
    {
        if ((refInfo == null) && (name == null) && (nameCtx == null) && (env != null))
        {
            return(new ConnectionContext(env));
        }
        else if ((refInfo != null) && (refInfo instanceof IEnvelopeConnectOwner))
            return(new ConnectionObject((IEnvelopeConnectOwner)refInfo));

        // Any other input returns null, which JNDI treats as this factory declining.
        return(null);
    }
}
