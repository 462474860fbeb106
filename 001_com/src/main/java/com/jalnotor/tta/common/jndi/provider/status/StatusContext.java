/*
 * Serves a store-backed naming context whose access is governed by the global admin policy, and
 * stamps server status objects with the current time on lookup. Each lookup goes through the
 * parent store first. Only results whose first name component is "server" are unwrapped and
 * returned as the status object itself.
 */
package com.jalnotor.tta.common.jndi.provider.status;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.provider.store.StoreContext;
import com.jalnotor.jndi.provider.store.models.JndiStore;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.common.jndi.auth.GlobalAdminPolicy;
import com.jalnotor.tta.server.server.IServerStatus;

import java.util.Hashtable;

import javax.naming.NamingException;

public class StatusContext extends StoreContext {

    public StatusContext(StatusContext ctx) throws NamingException {
        super(ctx);
    }

    protected StatusContext(Hashtable env, SimplePartialCompositeContext pc, String rs, JndiStore modl)
        throws NamingException {
        super(env, pc, rs, modl);
    }

    /**
     * @see com.jalnotor.jndi.provider.store.StoreContext#getAuthPolicy()
     */
    protected IAuthPolicy getAuthPolicy() throws NamingException {
        return GlobalAdminPolicy.GLOBALADMIN_POLICY;
    }

    public Object f_lookupLink(FlatName fname, Continuation conx) throws NamingException {

        Object reply = super.f_lookupLink(fname, conx);
        // This check comes first because fname.get(0) would fail on an empty name.
        if (this.isEmpty(fname))
            return reply;
        else {

            // server status objects get the current time stamped on lookup
            String namespace = fname.get(0);
            if (namespace.equals("server")) {
                // A name under "server" must resolve to an AttributeBinding holding an
                // IServerStatus, because the cast is unchecked. The stamp is written into that
                // same object, so each lookup overwrites the previous time.
                IServerStatus ss = (IServerStatus) ((AttributeBinding) reply).getObject();
                ss.setCurrentTime(System.currentTimeMillis());
                return ss;
            }
        }
        return reply;
    }
}
