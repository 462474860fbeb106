/*
 * Builds service session objects whose attributes initFactory first completes with defaults before
 * handing them to the launchable-session parent. Comparison and attribute stripping add nothing of
 * their own, so both fall through to the parent.
 */
package com.jalnotor.tta.server.sessions;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

/**
 * Service session object. Can be instantiated using {@link #initFactory}.
 */
public class ServiceSessionObject extends LaunchableSessionObject {

    /**
     * @param sessionId
     *            the session identifier.
     * @param sessionObjectAttributes
     *            the session object attributes.
     */
    public ServiceSessionObject(SessionId sessionId, Attributes sessionObjectAttributes) {

        super(sessionId, sessionObjectAttributes);
    }

    /**
     * Creates an instance of this class, first filling in default values for
     * any missing attributes.
     * 
     * @return the new instance.
     */
    public static LaunchableSessionObject initFactory(SessionId sessionId,
            Attributes sessionObjectAttributes) {
        // Each check only fills a gap, so an attribute already present is kept even when its value
        // is DEFAULT_STRING. The puts change the caller's Attributes in place, and that argument
        // must not be null because get is called on it.
        if (null == sessionObjectAttributes.get("scottasessionclientip")) {
            sessionObjectAttributes.put(new BasicAttribute("scottasessionclientip",
                    DEFAULT_STRING));
        }
        if (null == sessionObjectAttributes.get("sgdsessionxforwardclientip")) {
            sessionObjectAttributes.put(new BasicAttribute("sgdsessionxforwardclientip",
                    DEFAULT_STRING));
        }
        if (null == sessionObjectAttributes.get("sgdsessiontccclientip")) {
            sessionObjectAttributes.put(new BasicAttribute("sgdsessiontccclientip",
                    DEFAULT_STRING));
        }
        if (null == sessionObjectAttributes.get("scottasessionsecurity")) {
            sessionObjectAttributes.put(new BasicAttribute("scottasessionsecurity", DEFAULT_STRING));
        }
        if (null == sessionObjectAttributes.get("scottasessionpeid")) {
            sessionObjectAttributes.put(new BasicAttribute("scottasessionpeid", DEFAULT_STRING));
        }
        if (null == sessionObjectAttributes.get("scottapename")) {
            sessionObjectAttributes.put(new BasicAttribute("scottapename", DEFAULT_STRING));
        }
        // Unlike the other defaults, a missing state becomes "initialized" rather than
        // DEFAULT_STRING.
        if (null == sessionObjectAttributes.get("scottasessionstate")) {
            sessionObjectAttributes.put(new BasicAttribute("scottasessionstate", "initialized"));
        }

        LaunchableSessionObject returnValue = new ServiceSessionObject(sessionId,
                sessionObjectAttributes);
        return returnValue;
    }

    public boolean equals(Object cmp) {
        // The exact class test stops a ServiceSessionObject from ever equalling an instance of its
        // parent or of a subclass before the typed overload is used.
        return ((cmp != null) && (cmp.getClass() == getClass())
                && this.equals((ServiceSessionObject) cmp));
    }

    public boolean equals(ServiceSessionObject cmp) {
        return super.equals(cmp);
    }

    public int hashCode() {
        // Every call throws, so instances cannot serve as keys in hash-based collections.
        throw new UnsupportedOperationException();
    }

    /**
     * The array is static, so it is already set when the parent constructor calls the override
     * below. Being empty, it makes the loop remove nothing.
     */
    private static final String[] SERVICE_ATTRIB_NAMES = new String[] {};

    protected Attributes stripRecognisedAttributes(Attributes attrs) {
        for (int i = 0; i < SERVICE_ATTRIB_NAMES.length; i++) {
            attrs.remove(SERVICE_ATTRIB_NAMES[i]);
        }
        return super.stripRecognisedAttributes(attrs);
    }

}
