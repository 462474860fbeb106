package com.jalnotor.jndi.provider.dns;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
  @class DNSDomainContext
  A non-terminal context for the DNS Domain heirarchy.
  @see DNSContext
*/
public class DNSDomainContext extends DNSContext
{
    public
    DNSDomainContext(Hashtable environment, DNSContext parentContext,
                     String baseName, DNSRecord record)
    throws NamingException {
        super(environment, parentContext, baseName, record);
    }

    public
    DNSDomainContext(DNSDomainContext that)
    throws NamingException {
        super(that);
    }
}
