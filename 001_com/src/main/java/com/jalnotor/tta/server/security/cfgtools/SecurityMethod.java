package com.jalnotor.tta.server.security.cfgtools;

import com.jalnotor.tta.server.security.IServerSecurityValues;

/**
 * SecurityMethod
 * Class to store each individual security method ("std" or "ssl").
 */
public class SecurityMethod implements IServerSecurityValues
{

    /**
     * The shared STDMETHOD and SSLMETHOD instances are what allows() compares against through
     * equals().
     */
    public static final String STDTYPE = "std";
    public static final SecurityMethod STDMETHOD = new SecurityMethod(STDTYPE);
    public static final String SSLTYPE = "ssl";
    public static final SecurityMethod SSLMETHOD = new SecurityMethod(SSLTYPE);

    private String securityString = null;

    /**
     * 0 for "std", 1 for "ssl"; these are the same codes allows(int) accepts.
     */
    private int securityEnum;

    private boolean isStatusInfoAvaliable = false;

    private boolean securityStatus;

    private boolean isValid = false;

    /**
     * Constructor; the method is valid only for "std" or "ssl"
     * (case-insensitive).
     */
    public SecurityMethod(String _securityStringIn)
    {
        // An unrecognised string still keeps its lower-cased text in securityString, but status
        // and validity stay false.
        if (!extractSecurityInfo(_securityStringIn)) return;
        isStatusInfoAvaliable = true;
        securityStatus = true;
        isValid = true;
    }

    public String getSecurityString()
    {
        return securityString;
    }

    public int getSecurityEnum()
    {
        return securityEnum;
    }

    public boolean getSecurityStatus()
    {
        return securityStatus;
    }

    public boolean getIsStatusInfoAvaliable()
    {
        return isStatusInfoAvaliable;
    }

    public boolean getIsValid()
    {
        return isValid;
    }

    private boolean extractSecurityInfo(String _securityStringIn)
    {
        // Lower-casing makes matching case-insensitive, so "SSL" and "Ssl" both give enum 1. A
        // null input throws NullPointerException here.
        securityString = _securityStringIn.toLowerCase();
        if (securityString.equals(STDTYPE)) securityEnum = 0;
        else if (securityString.equals(SSLTYPE)) securityEnum = 1;
        else return false;
        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality uses only the lower-cased string, so "STD" equals STDMETHOD and a set holds at
        // most one entry per method.
        if ((o == null) || !(o instanceof SecurityMethod))
        {
            return false;
        }

        SecurityMethod that = (SecurityMethod) o;

        return (this.securityString.equals(that.securityString));
    }

    @Override
    public int hashCode()
    {
        int hash = 5;
        // Hashes the same field equals() compares, which keeps HashSet lookups in SecuritySet
        // consistent.
        hash = 59 * hash + (this.securityString != null ? this.securityString.hashCode() : 0);
        return hash;
    }

    /**
     * Check whether this method matches a security method enum.
     *
     * @param method - security method enum (0 = std, 1 = ssl) to check for compatibility
     * @return true - method is compatible, false - method incompatible
     */
    public boolean allows(int method)
    {
        // Any code other than 0 or 1 is refused, whatever this method holds.
        switch (method)
        {
        case 0:
            return this.equals(STDMETHOD);
        case 1:
            return this.equals(SSLMETHOD);
        default:
            return false;
        }
    }

    /**
     * Check whether a security string is compatible
     *
     * @param secstring - security string to check for compatibility
     * @return true - method is compatible, false - method incompatible
     */
    public boolean allows(String secstring)
    {
        // Both sides are upper-cased, so the argument matches in any case; a null argument throws
        // NullPointerException.
        String token = secstring.toUpperCase();
        if (token.equals(STDTYPE.toUpperCase())) return this.equals(STDMETHOD);
        else if (token.equals(SSLTYPE.toUpperCase())) return this.equals(SSLMETHOD);
        else return false;
    }
}
