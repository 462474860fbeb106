package com.jalnotor.tta.server.directoryservices;

import com.jalnotor.tta.common.jndi.provider.ldap.LdapLogPolicy;

import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

public class PasscacheListener implements ObjectChangeListener
{

    /**
     * TFN context passcache entries show up in
     */
    public final static String LISTEN_CTX = ".../_service/sco/tta/passcache/\".../_array\"";

    /**
     * Object filter of passcache entries to listen on
     */
    public final static String LISTEN_SPEC = "(objectclass=scottapasscacheentry)";

    /**
     * Registered event listening context
     */
    protected EventDirContext listenerctx;

    /**
     * DirContext used for registering
     */
    private transient DirContext initialTFNContext;

    /**
     * Registration happens in the constructor, so a failure leaves the listener unregistered and
     * only logged.
     */
    public PasscacheListener(DirContext lookupContext)
    {
        initialTFNContext = lookupContext;
        registerListener();
    }

    /**
     * Adds the credential as one name component below the passcache context, so separator
     * characters in it are not split.
     */
    public String getCredTfn(String credential) throws NamingException
    {
        CompositeName credname = new CompositeName(LISTEN_CTX);
        credname.add(credential);
        return credname.toString();
    }

    /**
     * Event generated when a problem occurs with our open listener channel
     */
    public void namingExceptionThrown(NamingExceptionEvent evt) {
        LdapLogPolicy.POLICY.passcacheListenerException(evt.getException());
        // Registers again after a channel failure; listenerctx is cleared, so a fresh context is
        // looked up.
        synchronized (this)
        {
            listenerctx = null;
        }
        registerListener();
    }

    /**
     * Passes a change of a passcache entry on to the service provider.
     */
    public void objectChanged(NamingEvent evt)
    {
        ServiceProvider.getServiceProvider().passcacheChanged(evt);
    }

    protected synchronized void registerListener()
    {
        try
        {
            // Looked up only once; a failed registration clears it, so the next attempt looks it
            // up again.
            if (listenerctx == null)
                listenerctx = (EventDirContext)initialTFNContext.lookup(LISTEN_CTX);
            // listen for changes of the passcache entry objects
            listenerctx.addNamingListener("", LISTEN_SPEC, null, PasscacheListener.this);
        }
        catch (Exception e)
        {
            LdapLogPolicy.POLICY.passcacheListenerFailed(e.getMessage());
            LdapLogPolicy.POLICY.logVerboseError("Failed to register passcache listener", e);
            // Clearing the context makes the next registerListener call start with a fresh lookup.
            listenerctx = null;
        }
    }
}
