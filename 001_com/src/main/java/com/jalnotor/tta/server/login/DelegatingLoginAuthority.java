package com.jalnotor.tta.server.login;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.jndi.provider.tfn.TFNBeanMachine;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * A trivial decorator on a login authority. Every call is passed on to the
 * delegate, if there is one.
 *
 * @see UserLoginAuthority
 */
public class DelegatingLoginAuthority extends BaseLoginAuthority {
    /**
     * Kept fixed so serialized instances stay compatible when the class changes; the delegate and
     * its name are plain fields and are written with the object.
     */
    private static final long serialVersionUID = 3291743254106942913L;

    /**
     * May be null, for example after the no-argument constructor or when setDelegate hits a
     * NamingException; every call then falls back to an empty result.
     */
    ILoginAuthority delegate;

    /**
     * Only set by the lookup constructor and setDelegate; when the delegate is passed in directly
     * this stays null and getDelegate wraps it with a null name.
     */
    String delegateName;

    /** Creates an empty delegating login authority. */
    public DelegatingLoginAuthority() {
        // empty
    }

    /**
     * Creates a delegating login authority.
     *
     * @param newDelegate
     *            The delegate.
     */
    public DelegatingLoginAuthority(ILoginAuthority newDelegate) {
        // No name is recorded here, so getDelegate cannot give this delegate a name to look it up
        // again.
        delegate = newDelegate;
    }

    /**
     * Creates a delegating login authority that defers to a login authority
     * looked up by name.
     *
     * @param ctx
     *            Naming context.
     * @param newDelegateName
     *            The delegate name.
     * @throws NamingException
     *             Thrown when unable to perform the lookup.
     */
    public DelegatingLoginAuthority(Context ctx, String newDelegateName) throws NamingException {

        // remember the delegate name
        delegateName = newDelegateName;

        // initialize the delegate
        delegate = (ILoginAuthority)ctx.lookup(delegateName);
    }

    // --> ILoginAuthority interface implementation --------------------- >

    /**
     * Authenticates a uid/password.
     *
     * @param ctx
     *            Directory context.
     * @param uid
     *            The uid.
     * @param pwd
     *            The password.
     * @param attributes
     *            The search attributes.
     * @param connInfo           
     *            The connection information.
     * @param policy          
     *            The server policy.
     * @return Returns the candidates matching the uid/password.
     */
    // javadoc inherited from ILoginAuthority interface
    public LoginResult authenticate(DirContext ctx, String uid, String pwd, String[] attributes, IConnectionInformation connInfo, IServerPolicy policy) {

        // defer (if we can)
        if (delegate != null)
            return delegate.authenticate(ctx, uid, pwd, attributes, connInfo, policy);

        // no-can-do
        return new LoginResult();
    }

    /**
     * Returns all matches.
     *
     * @param ctx
     *            Directory context.
     * @param uid
     *            Search uid.
     * @param attribute
     *            Search attribute.
     * @param filter
     *            The search filter.
     * @param connInfo
     *            The connection information. 
     * @param policy
     *            The server policy.
     * @return Returns the matching candidates.
     */
    // javadoc inherited from ILoginAuthority interface
    public LoginResult getAllMatches(DirContext ctx, String uid, String attribute, String filter, IConnectionInformation connInfo, IServerPolicy policy) {

        // defer (if we can)
        if (delegate != null)
            return delegate.getAllMatches(ctx, uid, attribute, filter, connInfo, policy);

        // no-can-do
        return new LoginResult();
    }

    /**
     * Returns a list of all dynamic directory profile names.
     *
     * @param ctx The authenticated context.
     * @return a list of profile names.
     */
    // javadoc inherited from ILoginAuthority interface
    public Enumeration getRegisteredProfileNames(DirContext ctx) {

        // defer (if we can)
        if (delegate != null)
            return delegate.getRegisteredProfileNames(ctx);

        // no-can-do
        return new Vector(1).elements();
    }

    // --> JavaBean getters/setters ------------------------------------- >

    /**
     * Returns the internal delegate.
     *
     * @return Returns the delegate.
     * @throws NamingException
     *             Thrown when unable to create the named bean.
     */
    public NamedBean getDelegate() throws NamingException {

        // return the delegate
        return TFNBeanMachine.newInstance(delegate, delegateName);
    }

    /**
     * Sets the internal delegate. Note that a name will also be saved.
     *
     * @param newDelegate
     *            The new delegate.
     */
    public void setDelegate(NamedBean newDelegate) {

        // remember the delegate
        try {
            // The name is stored before getBean is called, so if getBean throws, the name is
            // updated but the delegate keeps its old value.
            delegateName = newDelegate.getName();
            // A bean that is not an ILoginAuthority throws ClassCastException here, which the
            // catch below does not handle.
            delegate = (ILoginAuthority)newDelegate.getBean();
        } catch (NamingException nameException) {
            // ignored
        }
    }
}
