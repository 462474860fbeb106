/*
 * Holds the common fields of a session, read once from a set of directory attributes at
 * construction, and keeps every attribute it does not recognise as a separate extended set. The
 * constructor reads each known attribute through getStringValue, then passes a clone of the input
 * to stripRecognisedAttributes. Subclasses extend that method to remove their own names, so the
 * extended set holds only what no class in the chain reads. Setters change single fields
 * afterwards, and equals compares the id exactly and the rest ignoring case. The helper readers
 * turn absent or malformed values into defaults instead of throwing.
 */
package com.jalnotor.tta.server.sessions;

import com.jalnotor.cid.common.util.EasyCloneHashtable;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.tta.common.asad.AsadValues;
import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Base class of session objects built from a set of session attributes.
 */
public class SessionObject implements Cloneable {

    /**
     * These are the names that stripRecognisedAttributes removes. scottadevicemapping is read by
     * the constructor but not listed, so it also stays in the extended attributes.
     */
    private static final String[] SESSION_ATTRIB_NAMES = {
        AttributeNames.LCOBJECTCLASS, "scottasessionid",
        "scottasessionowner", "scottasessiontemplateowner",
        "scottasessionclientip", "sgdsessionxforwardclientip",
        "sgdsessiontccclientip", "scottasessionsecurity",
        "scottasessionpeerdnsname", "scottasessionexternaldnsname"};

    protected static final String DEFAULT_STRING = "";

    private final String sessionID;

    private String clientIp;

    private String xforwardClientIp;

    private String tccClientIp;

    private String connectionSecurity;

    // TFN token
    private String token;

    private String owner;

    private String templateOwner;

    private String peerDNSName;

    protected String externalDNSName;

    private Attributes extendedAttributes;

    private Attribute deviceMapping;

    /**
     * Initialises a session object from a set of attributes.
     */
    protected SessionObject(SessionId sessID, Attributes sessionAttrs) {
        // sessID and sessionAttrs must not be null. Any absent attribute read below gives
        // DEFAULT_STRING rather than null, because getStringValue falls back to it.
        sessionID = sessID.toString();
        owner = getStringValue(sessionAttrs, "scottasessionowner");
        templateOwner = getStringValue(sessionAttrs, "scottasessiontemplateowner");

        clientIp = getStringValue(sessionAttrs, "scottasessionclientip");
        xforwardClientIp = getStringValue(sessionAttrs, "sgdsessionxforwardclientip");
        tccClientIp = getStringValue(sessionAttrs, "sgdsessiontccclientip");
        connectionSecurity = getStringValue(sessionAttrs, "scottasessionsecurity");
        peerDNSName = getStringValue(sessionAttrs, "scottasessionpeerdnsname");
        externalDNSName = getStringValue(sessionAttrs, "scottasessionexternaldnsname");

        // Kept as the raw Attribute so all its values stay available; it is null when absent.
        deviceMapping = sessionAttrs.get("scottadevicemapping");
        if (connectionSecurity.equals(DEFAULT_STRING)) {
            AsadValues.stringOfSSLConnectionLevel(0);
        }
        // Keep the attributes not recognised by this class.
        extendedAttributes = stripRecognisedAttributes((Attributes) sessionAttrs.clone());
        // The strip above works on a clone, so the caller's sessionAttrs keep every attribute.
        // compact then runs only when that clone is a SchemaBasedAttributes.
        if (extendedAttributes instanceof SchemaBasedAttributes) {
            ((SchemaBasedAttributes) extendedAttributes).compact();
        }
    }

    public String getSessionID() {
        return sessionID;
    }

    /**
     * Returns the owner read from scottasessionowner, or whatever setLorranixUser last stored.
     */
    public String getLorranixUser() {
        return owner;
    }

    public String getTemplateOwner() {
        return templateOwner;
    }

    public String getClientIP() {
        return clientIp;
    }

    public String getXForwardClientIP() {
        return xforwardClientIp;
    }

    public String getTCCClientIP() {
        return tccClientIp;
    }

    public String getConnectionSecurity() {
        return connectionSecurity;
    }

    public String getPeerDNSName() {
        return peerDNSName;
    }

    public String getExternalDNSName() {
        return externalDNSName;
    }

    /**
     * Retrieves the scottadevicemapping attribute.
     * 
     * @return the attribute, or null if absent.
     */
    public Attribute getDeviceMappingAttr() {
        return deviceMapping;
    }

    /**
     * Returns the field itself rather than a copy, so a caller's changes alter what equals
     * compares.
     */
    public Attributes getExtendedAttributes() {
        return extendedAttributes;
    }

    public void setClientIP(String clientIP) {
        this.clientIp = clientIP;
    }

    public void setXForwardClientIP(String clientIP) {
        this.xforwardClientIp = clientIP;
    }

    public void setTCCClientIP(String clientIP) {
        this.tccClientIp = clientIP;
    }

    public void setConnectionSecurity(String connectionSecurity) {
        this.connectionSecurity = connectionSecurity;
    }

    public void setLorranixUser(String userName) {
        this.owner = userName;
    }

    public void setTemplateOwner(String templateName) {
        this.templateOwner = templateName;
    }

    public void setPeerDNSName(String peerDNSName) {
        this.peerDNSName = peerDNSName;
    }

    public void setExternalDNSName(String externalDNSName) {
        this.externalDNSName = externalDNSName;
    }

    public void setExtendedAttributes(Attributes extendedAttributes) {
        if (null == extendedAttributes) {
            this.extendedAttributes = null;
        } else {
            // As in the constructor, the argument is cloned before stripping, so the caller's set
            // is untouched. Here compaction depends on EasyCloneHashtable instead of
            // SchemaBasedAttributes.
            this.extendedAttributes = stripRecognisedAttributes((Attributes)
                    extendedAttributes.clone());
            if (this.extendedAttributes instanceof EasyCloneHashtable) {
                ((EasyCloneHashtable) this.extendedAttributes).compact();
            }
        }
    }

    public boolean equals(Object cmp) {
        // Requires the exact same runtime class, so a base SessionObject never equals a subclass
        // instance even when all fields match.
        return ((cmp != null) && (cmp.getClass() == getClass())
                && this.equals((SessionObject) cmp));
    }

    public int hashCode() {
        // Every call throws, so session objects cannot be keys in hash-based collections.
        throw new UnsupportedOperationException();
    }

    public boolean equals(SessionObject cmp) {
        // The id is compared exactly and the other fields ignoring case. A null
        // extendedAttributes, set through setExtendedAttributes(null), equals only another null.
        return (sessionID.equals(cmp.getSessionID()))
                && (owner.equalsIgnoreCase(cmp.getLorranixUser()))
                && (templateOwner.equalsIgnoreCase(cmp.getTemplateOwner()))
                && (clientIp.equalsIgnoreCase(cmp.getClientIP()))
                && (xforwardClientIp.equalsIgnoreCase(cmp.getXForwardClientIP()))
                && (tccClientIp.equalsIgnoreCase(cmp.getTCCClientIP()))
                && (connectionSecurity.equalsIgnoreCase(cmp.getConnectionSecurity()))
                && (peerDNSName.equalsIgnoreCase(cmp.getPeerDNSName()))
                && (externalDNSName.equalsIgnoreCase(cmp.getExternalDNSName()))
                && (extendedAttributes == null ? cmp.getExtendedAttributes() == null
                        : extendedAttributes.equals(cmp.getExtendedAttributes()));
    }

    /** Super.clone works fine in this case. */
    public Object clone() {
        try {
            // Object.clone gives a shallow copy, so the clone shares the same extendedAttributes
            // and deviceMapping instances with this object. Cloneable is implemented, so the catch
            // is not reached in practice.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Can't get here!
        }
        return null;
    }

    public static long timeAsLong(String timestamp) {
        try {
            // Null or non-numeric text gives 0: "1500" gives 1500 but "15s" gives 0. A stored 0
            // therefore cannot be told apart from a failed parse.
            return (timestamp == null) ? 0 : Long.parseLong(timestamp);
        } catch (NumberFormatException err) {
            return 0;
        }
    }

    protected int getIntValue(Attributes sessionAttrs, String attribName) {
        String valueStr = getStringValue(sessionAttrs, attribName);
        // Absent, multi-valued, empty and unparsable values all give 0 through getStringValue's
        // default. For example, "42" gives 42 and "4.2" gives 0.
        if (valueStr != null && valueStr.length() > 0) {
            try {
                return Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    protected long getLongValue(Attributes sessionAttrs, String attribName) {
        String valueStr = getStringValue(sessionAttrs, attribName);
        // Same rules as getIntValue but parsed as a long, so values beyond the int range, such as
        // "3000000000", still parse.
        if (valueStr != null && valueStr.length() > 0) {
            try {
                return Long.parseLong(valueStr);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Returns the value of a single valued attribute as a string, or the
     * default string if absent or not single valued.
     */
    protected String getStringValue(Attributes sessionAttrs, String attribName) {
        String retVal = DEFAULT_STRING;
        if (attribName != null) {
            Attribute attrES = sessionAttrs.get(attribName);
            try {
                // Only an attribute with exactly one value is read. Two values, no values, a null
                // value or a NamingException all leave the default in place.
                if (attrES != null && attrES.size() == 1) {
                    Object valueObj = attrES.get();
                    if (null != valueObj) {
                        retVal = valueObj.toString();
                    }
                }
            } catch (NamingException exc) {
                // We return default value
            }
        }
        return retVal;
    }

    /**
     * Returns all values of an attribute as strings, or null if absent.
     */
    protected String[] getStringValues(Attributes sessionAttrs, String attribName) {
        String[] retVal = null;

        if (attribName != null) {
            Attribute attrES = sessionAttrs.get(attribName);
            try {
                if (attrES != null) {
                    // The array is sized from size() before reading. If a NamingException stops
                    // the loop, the partly filled array is still returned with its unread slots
                    // null.
                    retVal = new String[attrES.size()];
                    int i = 0;
                    NamingEnumeration<?> enAttr = attrES.getAll();
                    while (enAttr.hasMore()) {
                        retVal[i++] = enAttr.next().toString();
                    }
                }
            } catch (NamingException exc) {
                // We return default value
            }
        }
        return retVal;
    }

    /**
     * Returns all values of an attribute, or null if absent.
     */
    protected Object[] getValues(Attributes sessionAttrs, String attribName) {

        Object[] retVal = null;

        // Unlike getStringValues, the values keep their own types rather than being turned into
        // strings. A null name or an absent attribute gives null.
        if (attribName == null) {
            return retVal;
        }

        Attribute attrES = sessionAttrs.get(attribName);

        if (attrES == null) {
            return null;
        }

        try {

            // As in getStringValues, an exception in mid-loop returns the array with its unread
            // slots null.
            retVal = new Object[attrES.size()];

            int i = 0;

            NamingEnumeration<?> enAttr = attrES.getAll();

            while (enAttr.hasMore()) {
                retVal[i++] = enAttr.next();
            }

        } catch (NamingException exc) {
            // We return default value
        }

        return retVal;
    }

    /**
     * "remove recognized attributes" -- removes from the session object the
     * attributes recognized by the parent class.
     * 
     * subclasses may override in order to remove more attributes.
     * 
     * @param attrs
     *            as taken from the session object.
     * @return attributes unused by this class.
     */
    protected Attributes stripRecognisedAttributes(Attributes attrs) {

        // remove parent class recognized attributes.
        for (int i = 0; i < SESSION_ATTRIB_NAMES.length; i++) {
            // Removes names in place from the given set and returns that same instance. An
            // override such as ServiceSessionObject's removes its own names and then calls this.
            // Because the constructor calls it, an override runs before its own class's instance
            // fields are set.
            attrs.remove(SESSION_ATTRIB_NAMES[i]);
        }

        return attrs;
    }

    /**
     * Inherit this session's state. By default this does nothing.
     * 
     * @param prev
     *            the previous session that this one replaces.
     */
    public void inheritState(SessionObject prev) {

    }

    /**
     * Called when the session has terminated.
     */
    public void terminated() {
    }

}
