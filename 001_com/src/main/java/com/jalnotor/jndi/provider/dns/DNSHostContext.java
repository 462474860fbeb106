package com.jalnotor.jndi.provider.dns;

import com.jalnotor.jndi.toolkit.provider.TerminalContext;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
  @class DNSHostContext
  A terminal context for the DNS heirarchy.
  This provides attributes (including addresses) for
  a host in the DNS domain.
  @see DNSContext
  @see TerminalContext
*/
public class DNSHostContext extends DNSContext implements TerminalContext
{
    public
    DNSHostContext(Hashtable environment, DNSContext parentContext,
                   String baseName, DNSRecord record)
    throws NamingException {
        super(environment, parentContext, baseName, record);
    }

    public
    DNSHostContext(DNSHostContext that)
    throws NamingException {
        super(that);
    }
}
