package com.jalnotor.tta.common.jndi.provider.session;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.sessions.EmulatorSessionModel;
import com.jalnotor.tta.server.sessions.ServiceSessionObject;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Resolves a leaf node in the session tree for a Service Session object.
 * 
 */
public class ServiceSessionObjectContext extends LaunchableSessionObjectContext
{

    /**
     * Default constructor for a ServiceSessionObjectContext.
     */
    public ServiceSessionObjectContext(Hashtable<?, ?> environment,
            ServiceSessionObject sessionObject, SessionContext parent, String path)
            throws NamingException
    {

        // set up an SessionObjectContext with a ServiceSessionObject as
        // the child
        super(environment, sessionObject, parent, path);
        // The superclass constructor has already stored this same object, so this assignment
        // repeats it with no change in value.
        this.sessionObject = sessionObject;
    }

    /**
     * Copy constructor.
     */
    public ServiceSessionObjectContext(ServiceSessionObjectContext parentCtx)
            throws NamingException
    {
        // The superclass copy already copies sessionObject, so the next line writes the same
        // reference again.
        super(parentCtx);
        sessionObject = parentCtx.sessionObject;
    }

    /**
     * Overriding created leaf operation for retrieval of object's attribute
     *  values.
     */
    @Override
    protected Attributes f_getAttributes(FlatName path, String[] attrIds,
            Continuation contCtx) throws NamingException
    {
        // get the attributes as defined for the default LaunchableSessionObjectContext
        Attributes attrs = super.f_getAttributes(path, null, contCtx);

        // add in the attributes specific to an ServiceSessionObject
        attrs.get(AttributeNames.LCOBJECTCLASS).add("scottaservicesession");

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
