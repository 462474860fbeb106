/*
 * Watches configuration entries that match the host-master filter and passes license-key changes
 * on to the license model. When the constructor finds the config context, it calls
 * namingExceptionThrown(null). That call registers this object as a naming listener and replays
 * each matching entry as an OBJECT_ADDED event. The same method runs again after a naming
 * exception event, which re-registers the listener and rescans. configChanged skips an event only
 * when old and new bindings both exist and their license-keys attributes are both absent or equal.
 * Any other event goes to ViewsSpaceMonitor.getLicenseModel().configChange along with the context.
 * Renames are ignored.
 */
package com.jalnotor.tta.server.license;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.jndi.provider.config.ConfigContext;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * We want to monitor changes in the configuration namespace
 * because the host license keys are stored there.
 **/
public class ConfigSpaceMonitor
    implements ObjectChangeListener,
               NamespaceChangeListener
{
    /**
     * Null when the lookup failed; in that case no listener is registered and no entries are
     * replayed.
     */
    private final EventDirContext configContext;
    /**
     * Presence filter: it matches entries that hold the host-master attribute with any value.
     */
    private static final String configSearchSpec = "(lorranix-config-host-master=*)";

    public ConfigSpaceMonitor( DirContext ctx )
    {
        EventDirContext edc = null;

        try
        {
            edc = (EventDirContext)ctx.lookup( ".../_service/sco/tta/config" );
        }
        catch ( NamingException exc )
        {
        }

        configContext = edc;
        // Registration and the initial scan happen here, and only when the context was found.
        if ( configContext != null )
            namingExceptionThrown( null );
    }

    public void objectAdded( NamingEvent evt )
    {
        configChanged( evt );
    }

    public void objectChanged( NamingEvent evt )
    {
        configChanged( evt );
    }

    public void objectRemoved( NamingEvent evt )
    {
        configChanged( evt );
    }

    private void configChanged( NamingEvent evt )
    {
        // Either binding can be null, and replayed entries never have an old binding.
        SearchResult newContainer = (SearchResult)evt.getNewBinding();
        SearchResult oldContainer = (SearchResult)evt.getOldBinding();

        // we're only interested in changes to the license keys
        if (( newContainer != null ) && ( oldContainer != null ))
        {
            Attribute oldkeys = oldContainer.getAttributes().get( "lorranix-config-host-license-keys" );
            Attribute newkeys = newContainer.getAttributes().get( "lorranix-config-host-license-keys" );

            // no license keys in either
            if (( oldkeys == null ) && ( newkeys == null ))
                return;

            // if they both have license keys, and they're the same
            if (( oldkeys != null ) && ( newkeys != null ) && ( oldkeys.equals( newkeys )))
                return;
        }

        // was a license key added, removed or changed?        
        ViewsSpaceMonitor.getLicenseModel().configChange( evt, configContext );
    }

    public void objectRenamed( NamingEvent evt )
    {
        // nothing here
    }

    /**
     * Adds this object as a listener on the context and replays every matching entry. It runs from
     * the constructor, with a null event, and again after each naming exception reported on the
     * listener.
     */
    public void namingExceptionThrown(NamingExceptionEvent evt)
    {
        try
        {
            Object[] filterArgs = new Object[0];
            // The config namespace lock is taken before the context's own monitor. Code that needs
            // both should take them in the same order.
            synchronized ( ConfigContext.configNamespaceLock() )
            {
                synchronized ( configContext )
                {
                    // The listener is added before the search runs.
                    configContext.addNamingListener("", configSearchSpec, filterArgs, null, this);
                    NamingEnumeration searchResults = configContext.search("", configSearchSpec, filterArgs, null);

                    while ( searchResults.hasMore() )
                    {
                        SearchResult newEntry = (SearchResult) searchResults.next();
                        // The old binding is null, so configChanged skips the key comparison and
                        // forwards every existing entry.
                        configChanged(new NamingEvent(configContext, NamingEvent.OBJECT_ADDED, newEntry, null, null));
                    }
                }
            }
        }
        catch ( NamingException ignored ) {}
    }

    private Object[] getMasterFilterArg()
        throws NamingException
    {
        try
        {
            IBasicServerPolicy policy = null;
            IArrayAuthority authority = ArrayAuthority.getInstance();
            if ( authority == null )
            {
                policy = BasicServerPolicy.getBasicServerPolicy();
                authority = ArrayAuthority.getInstance(policy.getInitialTFNContext());
            }

            String[] masters = authority.getMasters();

            if ( masters.length == 0  )
            {
                if ( policy == null )
                    policy = BasicServerPolicy.getBasicServerPolicy();
                masters = new String[] {policy.getPeerDNSName()};
            }

            return masters;
        }
        catch ( ConfigException exc )
        {
            NamingException namingExc = new NamingException();
            namingExc.setRootCause(exc);
            throw namingExc;
        }
    }
}
