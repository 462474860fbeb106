package com.jalnotor.jndi.provider.dns;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
  @class DNSInitialContext
  The initial context for the DNS URL scheme.
  Its name in the namespace is empty, and its string form is the
  address of the local host.
  @see DNSContext
*/
public class DNSInitialContext extends DNSContext
{

    public
    DNSInitialContext()
    throws NamingException {
        this(new Hashtable());
    }

    public
    DNSInitialContext(Hashtable environment)
    throws NamingException {
        super(environment, null, "", null);
    }

    public
    DNSInitialContext(DNSInitialContext that)
    throws NamingException {
        super(that);
    }

    public String
    getNameInNamespace()
    throws NamingException {
        return "";
    }

    public String
    toString() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return e.toString();
        }
    }
}
