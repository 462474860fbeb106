package com.jalnotor.tta.server.services;

import com.jalnotor.jndi.util.event.SimpleNamespaceAndObjectChangeListener;
import com.jalnotor.tta.common.jndi.provider.passcache.StringPair;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Binding;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;

/**
 * In response to objects being added, removed, modified to our 
 * ENS tree for host objects ("(objectClass=sgdttahypervisorhost)"), 
 * and to our cache tree for password changes. 
 * Will update the configuration data stored by the JammService
 */
public class JammServiceListener extends SimpleNamespaceAndObjectChangeListener
{
    private static final Logger LOG = Logger.getLogger(JammServiceListener.class.getName());
    private static final String PWD_SPEC = "(objectClass=scottapasscacheentry)";
    
    private DirContext initialCtx;
    private EventDirContext ensAppserverCtx;
    private SearchControls sc;
    private String filter;
    
    private JammService jammService;

    /**
     * Public constructor
     * @param js - a JammService to be notified of host object changes
     * @param initCtx - an initial directory context
     * @param searchString - a search spec string
     */
    public JammServiceListener(JammService js, DirContext initCtx, String searchString)
    {
        this.jammService = js;
        this.filter = searchString;
        this.initialCtx = initCtx;
        try {
            // Both subscriptions share one SearchControls with subtree scope; a failure in either
            // is only logged, so later updates are silently missed.
            ensAppserverCtx = (EventDirContext) this.initialCtx.lookup(".../_ens/o=appservers");
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ensAppserverCtx.addNamingListener("", filter, sc, this);
            // Password cache changes are watched too, so a host is configured again once its
            // credentials arrive.
            EventDirContext ctx = (EventDirContext) this.initialCtx.lookup(".../_service/sco/tta/passcache");
            ctx.addNamingListener("", PWD_SPEC, sc, this);
        } catch (NamingException e) {
            LOG.log(Level.FINE, "Unable to register for namespace updates: {0}", e);
        }
    }
    
    @Override
    public void objectRemoved(NamingEvent namingEvent) {
         updateJammService(namingEvent);
    }

    @Override
    public void objectAdded(NamingEvent namingEvent) {
        updateJammService(namingEvent);
    }
    
    /**
     * Renames are ignored; a renamed host keeps its old config.
     */
    @Override
    public void objectRenamed(NamingEvent namingEvent) {

    }

    @Override
    public void objectChanged(NamingEvent namingEvent) {  
        updateJammService(namingEvent);
    }

    @Override
    public void namingExceptionThrown(NamingExceptionEvent namingExceptionEvent) {
    }     
    
    private void updateJammService(NamingEvent namingEvent)
    {
        try {
            final Binding oldBind = namingEvent.getOldBinding();
            final Binding newBind = namingEvent.getNewBinding();        
            SearchResult result = null;            
            Attributes oldAttrs = null;
            Attributes newAttrs = null;            
            String dn = null;
            // An event with only an old binding is a removal; a new binding overrides this to
            // false and takes precedence for the name.
            boolean remove = true; // assume entry removed
            if (oldBind != null && oldBind instanceof SearchResult) {
                result = (SearchResult) oldBind;
                oldAttrs = result.getAttributes();
                dn = result.getName();
            }
            if (newBind != null && newBind instanceof SearchResult) {
                result = (SearchResult) newBind;
                newAttrs = result.getAttributes();
                dn = result.getName();
                remove = false; // a new entry added or changed
            }
            // get the target dn, which would be a '...' short dn 
            // -- indicating an ens entry update
            DirContext ctx = null;
            String absoluteDN;
            boolean isEnsUpdate = true;
            // Quoted names come from the passcache tree, where the component is the quoted full
            // host name.
            if (dn.startsWith("\"")) {
                // it must be a cache entry update. 
                // If it's an entry add, we we won't get very far, because
                // logging into the jammy bean requires cached credentials, and we
                // expect that the cache entry update was already sent. 
                // If it's an entry removed, then we won't need to process it 
                // anyway
                if (remove == true) 
                    return; 
                if (!dn.startsWith("\".../_ens/o=appservers")) 
                    return;
                // For "\".../_ens/o=appservers/h\"..." the split gives n[1] as the host's full
                // name.
                String[] n = dn.split("\"", -1);
                if (n.length <= 2) // shouldn't happen
                    return;
                absoluteDN = n[1];
                isEnsUpdate = false;
            } else {
                absoluteDN = ".../_ens/o=appservers/" + dn;
            }
            // now that we know the dn for sure, we can get the attributes
            Attribute objectClass, url, timeout;
            Attributes fromEvent = null;
            Attributes preChange = null; // pre-change attrs, set only on modification
            Object fromLookup = null;
            // A passcache event carries no host attributes, so they are read from the host entry
            // itself.
            if (isEnsUpdate == false) {
                // first lookup the dir ctx specified by the cache entry update
                ctx = (DirContext) this.initialCtx.lookup(absoluteDN);
                try {
                    // get the attributes from the DirContext
                    fromLookup = ctx.getAttributes("");
                } finally {
                    ctx.close();
                }
            } else if (oldAttrs == null && newAttrs != null) {
                // new entry add. Not null because we already checked
                fromEvent = newAttrs;
            } else if (oldAttrs != null && newAttrs == null) {
                // entry being removed
                fromEvent = oldAttrs;
            } else {
                // modification
                preChange = oldAttrs;
                fromEvent = newAttrs; // new attrs
            }
            // we really only need the type, url, timeout attributes. 
            final Attributes a = (fromLookup != null) ? 
                                   (Attributes) fromLookup : fromEvent;
            objectClass = a.get("objectClass");
            url = a.get("scottadnsname");
            timeout = a.get("sgdhypervisortimeout");    
            // Entries without a type or URL cannot be configured, so the event is dropped.
            if (objectClass == null || (objectClass != null && objectClass.size() == 0)
                || url == null || (url != null && url.size() == 0)) {
                //something missing, so we just return
                return;
            }
            // The cached credentials give the jammybean its login settings; without them the
            // host is configured without a login, as JammService.start does, and the later
            // passcache event configures it with them.
            StringPair cached = JammService.getCredentials(absoluteDN);
            // Now we can perform the JAMM call
            if (preChange == null) {
                // a cache password update, or a host object add/remove
                LOG.log(Level.FINEST, "Updated config for the JammService for {0}", absoluteDN);                 
                jammService.updateConfig(objectClass, url, timeout, cached, remove);
            } else {
                // Connection modified, need to disconnect existing
                final Attribute preObjectClass, preUrl, preTimeout;
                preObjectClass = preChange.get("objectClass");
                preUrl = preChange.get("scottadnsname");
                preTimeout = preChange.get("sgdhypervisortimeout");  
                // Attribute objects are compared by value, so only a real change of type or URL
                // takes this branch.
                if (!Objects.equals(preObjectClass, objectClass) || !Objects.equals(preUrl, url)) {
                    LOG.log(Level.FINEST, "Added new config to the JammService for {0}", 
                            new Object[]{absoluteDN});
                    // The new config is added before the old one is removed.
                    jammService.updateConfig(objectClass, url, timeout, cached, false);
                    LOG.log(Level.FINEST, "Removed config from the JammService for {0}", 
                            new Object[]{absoluteDN});
                    jammService.updateConfig(preObjectClass, preUrl, preTimeout, cached, true);
                } else {
                    // only the timeout is handled here;
                    // other attribute changes are ignored
                    if (!Objects.equals(preTimeout, timeout)) {
                        // A timeout change re-adds the host: remove the old config, then add the
                        // new one.
                        jammService.updateConfig(preObjectClass, preUrl, preTimeout, cached, true);
                        jammService.updateConfig(objectClass, url, timeout, cached, false);
                        LOG.log(Level.FINEST, "Updated the timeout in the JammService for {0}", 
                                new Object[]{absoluteDN});                            
                    }
                }
            }
        } catch (NamingException | ServiceException e) {
            LOG.log(Level.FINE, "Error processing event: {0}", e);
        }        
    }
}
