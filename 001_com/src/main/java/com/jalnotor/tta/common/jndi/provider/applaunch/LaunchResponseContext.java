package com.jalnotor.tta.common.jndi.provider.applaunch;

import com.jalnotor.jndi.toolkit.provider.BaseContext;
import com.jalnotor.jndi.toolkit.provider.TerminalContext;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.sessions.LaunchableSessionObject;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Terminal, read-only context holding a snapshot of session attributes; names other than the empty
 * one go to the base class.
 */
class LaunchResponseContext extends BaseContext implements TerminalContext
{
    protected Attributes      attributes;

    public LaunchResponseContext(Hashtable environment,
                                 LaunchableSessionObject session)
    {
        super(environment);

        // cache extended attributes plus a subset of base attributes
        attributes = (Attributes) session.getExtendedAttributes().clone();

        // These base attributes are written after the clone, so they replace any extended
        // attribute with the same ID.
        attributes.put(AttributeNames.LCOBJECTCLASS,       "scottaapplicationsession");
        attributes.put("scottasessionid",                  session.getSessionID());
        attributes.put("scottasessionport",                session.getPort());
        attributes.put("scottasessioncookie",              session.getCookie());
        attributes.put("scottasessionstate",               session.getCurrentState());
        attributes.put("scottasessionexternaldnsname",     session.getExternalDNSName());
        attributes.put("scottasessionpeerdnsname",         session.getPeerDNSName());
        attributes.put("scottasessionsecurity",            session.getConnectionSecurity());
    }

    public LaunchResponseContext(Hashtable environment,
                                 Attributes attribs)
    {
        super(environment);

        // cache attributes necessary for this object in the attribute cache
        attributes = (Attributes) attribs.clone();
    }

    public LaunchResponseContext(LaunchResponseContext source)
        throws NamingException
    {
        // The base class copies the environment only; the attributes are cloned separately below
        // so copies do not share them.
        super(source);  // pick-up environment, but on further 'clone' attributes

        // cache attributes necessary for this object in the attribute cache
        attributes = (Attributes) source.attributes.clone();
    }

    // TerminalContext methods    
    @Override
    public String getNameSpaceID() throws NamingException {
        // there is no namespace for this context
        return(null);
    }
    
    /**
     * Name parsing is unsupported, so anything that needs a parser fails with an
     * operation-not-supported error.
     */
    @Override
    protected NameParser getNameParser() throws NamingException {
        // there is no name parser for this context
        throw operationNotSupported("");
    }
    
    @Override
    protected String getPropertyProtocolName() {
        return("launch");   // all lower-case
    }
    
    @Override
    public void verifyProperties() throws NamingException {
        // there are no properties
    }
    
   @Override
    public Attributes getAttributes(Name nm, String[] bindingAttrIDs)
        throws NamingException
    {
        // An empty name means this context itself, served from the cached snapshot filtered to the
        // requested IDs.
        if(isEmpty(nm))
            return(stripAttributes(attributes, bindingAttrIDs));
        else
            return(super.getAttributes(nm, bindingAttrIDs));
    }

   @Override
    public Attributes getAttributes(Name nm)
        throws NamingException
    {
        // A null ID list is passed on to stripAttributes as the request for all attributes.
        return(getAttributes(nm, null));
    }
}
