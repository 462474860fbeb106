package com.sun.jndi.nis;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses names of the NIS namespace, which is flat: a map key, such as
 * "21/tcp", is one component.
 */
class NISNameParser implements NameParser {
    private static final Properties syntax = new Properties();
    static {
        syntax.put("jndi.syntax.direction", "flat");
    }

    public Name parse(String name) throws NamingException {
        return new CompoundName(name, syntax);
    }
}
