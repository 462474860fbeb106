package com.jalnotor.jndi.provider.dns;

import com.jalnotor.jndi.toolkit.utils.BaseParser;

import javax.naming.Name;
import javax.naming.NamingException;

/**
  @class DNSNameParser
  The NameParser for the DNSContext.
  Essentially we parse in fully qulaified DNS names, but don't do any heavy duty support
  like partial names.
*/
public class DNSNameParser extends BaseParser{

    /**
      Parse a DNSName.
    */
    public Name
    parse(String name)
    throws NamingException
    {
        return new DNSName(name);
    }

    public static Name
    parseName(String name)
    throws NamingException
    {
        return new DNSName(name);
    }
}
