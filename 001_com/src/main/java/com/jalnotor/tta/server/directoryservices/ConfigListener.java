package com.jalnotor.tta.server.directoryservices;

import com.jalnotor.tta.common.config.EnhancedConfigListener;
import com.jalnotor.tta.common.jndi.provider.ldap.LdapLogPolicy;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;

/**
 * This is a configuration listener that implements the
 * dynamic login configuration feature. It listens for changes
 * to any of the LDAP/AD login configuration settings on the 
 * configuration server.
 */
public class ConfigListener extends EnhancedConfigListener {
    
    /**
     * Create an instance of this listener for the specified provider context.
     * @param ctx The provider context to listen to.
     */
    public ConfigListener(DirContext ctx) throws NamingException {
        // The parent class handles registration against this context; this class only supplies the
        // filter and event handling.
        super(ctx);
    }
    
    /**
     * An exception has occurred on one of the registered JNDI listeners
     * with the naming provider. All active listeners will be de-registered
     * and removed automatically, so an attempt is made to attach the listeners
     * back onto the provider to renew the registered listeners.
     * 
     * @param nee The exception that occured while the listeners are waiting.
     */
    @Override
    public void namingExceptionThrown(NamingExceptionEvent nee) {
        
        // Log the fact that the listener encountered an error.
        LdapLogPolicy.POLICY.listenerException(nee.getException());
        
        // The provider drops every listener after such an error, so without re-registering no
        // further configuration changes would arrive.
        try {
            // Register this listener again with the specified
            // context.
            registerListener();
        } catch (NamingException ne) {
            // We still fail
            LdapLogPolicy.POLICY.listenerFailed(ne.getMessage());
            // A failed re-registration is logged but not retried, so change events stop until
            // something registers the listener again.
            LdapLogPolicy.POLICY.logVerboseError("Failed to register listener", ne);
        }
    }
    
    /**
     * Override the object changed method so that the event 
     * is passed back to the service provider.
     * 
     * @param nameEvent The name event that is associated with the change.
     */
    public void objectChanged(NamingEvent nameEvent) {
        // Give the event to the config interpreter
        ServiceProvider.getServiceProvider().configChanged(nameEvent);
    }
    
    /**
     * Implements the GetListenSpec method by returning the expected list of
     * objects to listen for changes on the directory.
     * 
     * @return The LDAP filter that the listener should listen on.
     */
    @Override
    protected String getListenSpec() {
        // Builds one OR filter so a single listener covers every login-authority and
        // directory-service object class and attribute.
        StringBuilder ldapUrl = new StringBuilder();
        
        ldapUrl.append("(|");
        
        // Search LDAP login authorities
        ldapUrl.append("(objectclass=scottaconfigldap)"); // base-object
        // Each "=*" term matches any entry holding that attribute, whatever its value.
        ldapUrl.append("(lorranix-config-components-searchldaploginauthority=*)"); // attribute
        
        // Search AD login authorities
        ldapUrl.append("(objectclass=scottaconfigad)"); //base-object
        ldapUrl.append("(lorranix-config-components-adloginauthority=*)"); // attribute
        
        // Search 3rd Party login authorities
        ldapUrl.append("(lorranix-config-components-thirdpartyloginauthority=*)"); // attribute
        
        // Search for reader/writers
        ldapUrl.append("(objectclass=scottaconfigdirectoryservice)");
        // Any term added here must sit before the closing parenthesis below, or the filter becomes
        // malformed.
        ldapUrl.append("(lorranix-config-service-objects=*)");
        
        // Close the query
        ldapUrl.append(")");
        
        return ldapUrl.toString();
    }
}
