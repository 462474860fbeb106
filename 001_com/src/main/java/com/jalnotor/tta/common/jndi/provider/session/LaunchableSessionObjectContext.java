package com.jalnotor.tta.common.jndi.provider.session;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.sessions.EmulatorSessionModel;
import com.jalnotor.tta.server.sessions.LaunchableSessionObject;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Resolves a leaf node in the session tree for an SCOTTALaunchableSessionObject
 *  object.
 * 
 */
public class LaunchableSessionObjectContext extends SessionObjectContext
{

    /**
     * Default constructor for a LaunchableSessionObjectContext.
     */
    public LaunchableSessionObjectContext(Hashtable<?, ?> environment, LaunchableSessionObject sessionObject,
            SessionContext parent, String path) throws NamingException
    {

        // set up an SessionObjectContext with a LaunchableSessionObject as
        // the child
        super(environment, sessionObject, parent, path);
    }

    /**
     * Copy constructor.
     */
    public LaunchableSessionObjectContext(LaunchableSessionObjectContext parentCtx)
            throws NamingException
    {
        // The session object is carried over by the SessionObjectContext copy constructor, so
        // nothing more is needed here.
        super(parentCtx);
    }

    /**
     * Overriding created leaf operation for retrieval of object's attribute
     *  values.
     */
    @Override
    protected Attributes f_getAttributes(FlatName path, String[] attrIds,
            Continuation contCtx) throws NamingException
    {
        // get the attributes as defined for the default SessionObjectContext
        Attributes attrs = super.f_getAttributes(path, null, contCtx);

        // add in the attributes specific to an SCOTTALaunchableSessionObject
        attrs.get(AttributeNames.LCOBJECTCLASS).add("scottalaunchablesession");
        // The cast relies on the constructors only accepting a LaunchableSessionObject, so the
        // inherited sessionObject field is always of this type here.
        LaunchableSessionObject lo = (LaunchableSessionObject) sessionObject;
        // Each of these values is added on top of the base session attributes, and the full set is
        // built before stripAttributes narrows it to attrIds.
        attrs.put("scottasessioncookie", lo.getCookie());
        attrs.put("scottasessionport", lo.getPort());
        attrs.put("scottasessionpeid", lo.getPEId());
        attrs.put("scottapename", lo.getPEName());
        attrs.put("scottasessionlaunchtime", lo.getLaunchTime());
        attrs.put("scottasessionlaunchhostname", lo.getLaunchHostName());
        attrs.put("scottasessionlaunchhostens", lo.getLaunchHostENSName());
        attrs.put("scottasessionstate", lo.getCurrentState());

        // return remaining attributes requested.
        return stripAttributes(attrs, attrIds);
    }

    /**
     * Overriding non-compound terminal unbind().
     */
    @Override
    protected void f_unbind(FlatName path, Continuation contCtx)
            throws NamingException
    {

        // if path is non-empty, throw an exception
        if ( !isEmpty(path)) throw nameNotFound(path, contCtx);

        // mark the session as needing to destroy itself
        EmulatorSessionModel.getInstance().terminateLaunchableSession(
                sessionObject.getSessionID());
    }

}
