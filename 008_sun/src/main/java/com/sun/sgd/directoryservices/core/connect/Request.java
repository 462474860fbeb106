/*
 * Base for serializable protocol requests: each holds a fixed Type, which is also its default
 * string form, and the LDAP request controls to send with it.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.sgd.directoryservices.core.util.LdapControl;

import java.io.Serializable;

/** A Request is a Service Provider specific request
  * for protocol information
  */
public abstract class Request implements Serializable 
{
    public enum Type
    {
        SEARCH("search"), LOOKUP("lookup"), DELETE("delete"), ADD("add"), MODIFY("modify"),
        COMPARE("compare"), EXTENDED("extended");

        private final String toString;

        /**
         * The label becomes the string form, so LOOKUP prints as "lookup" rather than the constant
         * name.
         */
        Type(String toString)
        {
            this.toString = toString;
        }

        public String toString()
        {
            return toString;
        }
    }

    private final Type type;
    /**
     * Stored and returned as given; null is not rejected.
     */
    private final LdapControl[] controls;

    public Request(Type type, LdapControl[] controls)
    {
        this.type = type;
        this.controls = controls;
    }

    public final Type getType()
    {
        return type;
    }

    public String toString() {
        return type.toString();
    }

    public LdapControl[] getControls()
    {
        return controls;
    }
 }
