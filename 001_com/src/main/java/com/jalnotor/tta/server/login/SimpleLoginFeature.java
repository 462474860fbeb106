package com.jalnotor.tta.server.login;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * A login feature that is just a name and a value.
 */
public class SimpleLoginFeature implements ILoginFeature {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Object value;

    public SimpleLoginFeature(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * A feature named after the attribute, with its first value.
     */
    public SimpleLoginFeature(Attribute attribute) throws NamingException {
        this(attribute.getID(), attribute.size() > 0 ? attribute.get() : null);
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
