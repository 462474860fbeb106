/*
 * Holds a launchable object's name both as plain text and as a directory attribute, plus an
 * optional attribute set that every accessor reads or updates. Subclasses fill the three
 * package-private fields directly. Each method copes with a missing attribute set by returning
 * null rather than failing.
 */
package com.jalnotor.tta.common.jndi.provider.applaunch;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 *
 * Foundation for subclasses to be treated as LaunchObjects
 *
 */
public abstract class AbstractLaunchObject implements ILaunchObject {

    String                      nameStr;
    Attribute                   nameAttr;
    Attributes                  theAttribs;

    /** Returns the name as the string */
    public String toString() {
        return(nameStr);
    }

    public Attribute toAttribute() {
        return(nameAttr);
    }

    public Attributes getAttributes() {
        return(theAttribs);
    }

    public Attribute getHosts() {
        Attribute    hosts = null;
        if(theAttribs != null)
            hosts = theAttribs.get("scottahosts");
        return(hosts);
    }

    public Attribute put(String attribName, Object value) {
        Attribute    status = null;

        // Returns what Attributes.put returns: the earlier attribute with the same ID, or null.
        // With no attribute set, the value is dropped and null comes back, so a null result does
        // not show whether the value was stored.
        if(theAttribs != null)
            status = theAttribs.put(attribName, value);
        return(status);
    }

    public Attribute put(Attribute attrib) {
        Attribute    status = null;

        if(theAttribs != null)
            status = theAttribs.put(attrib);
        return(status);
    }
}
