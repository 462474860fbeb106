/*
 * Immutable holder: the constructor sets all three final fields, and each getter returns its field
 * unchanged.
 */
package com.jalnotor.tta.common.soap;

/**
 * One named, typed argument of a SOAP call.
 */
public class SOAPArg {

    private final String name;
    /**
     * Kept apart from value, so an argument still carries a type when its value is null.
     */
    private final Class type;
    private final Object value;

    public SOAPArg(String name, Class type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Class getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
