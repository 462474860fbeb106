package com.jalnotor.jndi.provider.dns;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
  @class DNSContextFactory
  Objects of this class serve as the factory for the <B><I>dns</I></B> URL scheme.
  @see BaseContextFactory
*/

public class DNSContextFactory extends BaseContextFactory {


    public
    DNSContextFactory() {
        super();
    }



    public Object
    getObjectInstance(Object ref, Name name, Context nameCtx, Hashtable environment)
    throws Exception
    {
        Object        ctx = null;

        if (ref == null && name == null && nameCtx == null && environment != null) {
            ctx = new DNSInitialContext(environment);
        }
        else if (ref != null
                 && ref instanceof DNSRecord
                 && nameCtx != null
                 && nameCtx instanceof DNSContext
                 && name != null
                 && name instanceof FlatName)
            {
                // Determine whether this context is associated with hostname (via
                // corresponding DNSRecord in ref) or a domain.
                //
                DNSRecord thisRecord = (DNSRecord) ref;
                InetAddress addrs[] = thisRecord.getInetAddresses();
                DNSContext parent = (DNSContext) nameCtx;

                if (addrs == null || addrs.length == 0) {

                    // addrs is missing for records created while decomposing
                    // a host name into its parent domains.
                    //
                    ctx = new DNSDomainContext(environment,
                                               parent,
                                               name.get(0),
                                               thisRecord);

                } else {

                    ctx = new DNSHostContext(environment,
                                             parent,
                                             name.get(0),
                                             thisRecord);
                }
        }
        return ctx;
    }

}
