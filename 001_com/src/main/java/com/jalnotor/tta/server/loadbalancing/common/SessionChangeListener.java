package com.jalnotor.tta.server.loadbalancing.common;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.loadbalancing.log.LoadBalancingLogPolicy;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * Keeps a SessionLoadTable's per-host session counts in step with application session entries in
 * the views tree by reacting to directory events.
 */
public class SessionChangeListener implements NamespaceChangeListener, ObjectChangeListener {

    /**
     * A failed registration is logged, so the table then only changes on reinitialise or
     * explicit calls.
     */
    public SessionChangeListener(SessionLoadTable sessions) {
        this.sessions = sessions;
        try {
            register();
        } catch (NamingException ne) {
            // Listener registration failed - logged
            LoadBalancingLogPolicy.POLICY.objectChangedError(ne);
        } catch (ConfigException ce) {
            // Listener registration failed - logged
            LoadBalancingLogPolicy.POLICY.objectChangedError(ce);
        }
    }

    /**
     * Subscribes to subtree events for application session objects under the global views service
     * root.
     */
    private void register() throws NamingException, ConfigException {
        // Register this listener with TFN Views package in
        // order to keep track of the number of sessions and launches coming
        // from each t2 server
        IServerPolicy policy = ServerPolicy.getServerPolicy();

        DirContext initial = policy.getInitialTFNContext();

        Name path = policy.getTFNGlobalServiceRoot("views");
        DirContext toListen = (DirContext)initial.lookup(path);

        // The cast fails with ClassCastException if the looked-up context does not support events;
        // that exception is not caught by the constructor.
        EventDirContext ctx = (EventDirContext)toListen;

        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Only the three listed attributes are fetched, so the handlers can read nothing else from
        // the bindings.
        ctls.setReturningObjFlag(false);

        // Create a list of object attributes to retrieve from Views
        String[] appSession = {"scottasessionpeerdnsname",
                               "scottasessionlaunchhostname",
                               "scottasessionstate"};
        ctls.setReturningAttributes(appSession);

        // Register to listen for object additions and attribute changes.
        ctx.addNamingListener("", "(objectclass=scottaapplicationsession)", ctls, this);
    }

    // A new application session has been added - increment the session count
    // for the t2 and the t3 servers
    public void objectAdded(NamingEvent evt) {
        // A missing peer or launch host attribute gives a NullPointerException, which the generic
        // catch logs; if the peer attribute is missing the T3 count is also skipped.
        try {
            SearchResult result = (SearchResult)evt.getNewBinding();
            Attributes attrs = result.getAttributes();

            String t2PeerDNSName = (String)attrs.get("scottasessionpeerdnsname").get();
            sessions.incrementT2Count(t2PeerDNSName);

            String t3LaunchHost = (String)attrs.get("scottasessionlaunchhostname").get();
            sessions.incrementT3Count(t3LaunchHost);
        } catch (NamingException ne) {
            // Log
            LoadBalancingLogPolicy.POLICY.objectChangedError(ne);
        } catch (Exception e) {
            // Log
            LoadBalancingLogPolicy.POLICY.objectChangedError(e);
        }
    }

    // An application session has been removed - decrement the session count
    // for the t2 and the t3 servers
    public void objectRemoved(NamingEvent evt) {
        // Counts are decremented here to balance the increment made when the session was added or
        // changed.
        try {
            SearchResult result = (SearchResult)evt.getOldBinding();
            Attributes attrs = result.getAttributes();

            String peername = null;
            // This attribute is not in the requested list, so it is normally absent and the check
            // is passed over.
            Attribute peernameAttr = attrs.get("scottapename");
            if (peernameAttr != null) {
                peername = (String)peernameAttr.get();
                if ((peername == null) || (peername.length() == 0)) {
                    // An empty peer name marks a peer deletion, not a session end, so counts are
                    // left unchanged.
                    return; // Application peer being deleted
                }
            }

            String t2PeerDNSName = (String)attrs.get("scottasessionpeerdnsname").get();
            sessions.decrementT2Count(t2PeerDNSName);

            String t3LaunchHost = (String)attrs.get("scottasessionlaunchhostname").get();
            sessions.decrementT3Count(t3LaunchHost);
        } catch (NamingException ne) {
            // Log
            LoadBalancingLogPolicy.POLICY.objectChangedError(ne);
        } catch (Exception e) {
            // Log
            LoadBalancingLogPolicy.POLICY.objectChangedError(e);
        }
    }

    // An application session has been renamed - ignore
    public void objectRenamed(NamingEvent evt) {
    }

    // Something has happened to the naming context - rebuild the sessions table
    public void namingExceptionThrown(NamingExceptionEvent evt) {
        // Rebuild the counts and try to reregister for events; failures are logged
        try {
            // Reinitialise skips the rebuild if another thread holds the write lock, but
            // registration is still attempted.
            sessions.reinitialise();
            register();
        } catch(NamingException ex) {
            // treat as an exception from an initialise
            // or a register failed because of other error
            LoadBalancingLogPolicy.POLICY.objectChangedError(ex);
        } catch (ConfigException e) {
            // treat as an exception from an initialise
            // or a register failed because of other error
            LoadBalancingLogPolicy.POLICY.objectChangedError(e);
        }
    }

    /**
     * Despite the names, oldState is read from the new binding and newState from the old one, and
     * host names come from the old binding.
     */
    @Override
    public void objectChanged(NamingEvent evt) {
        // State taken from the new binding
        String oldState = null;
        // A read failure leaves the state null, which the check below treats as no state.
        try {
            Attribute stateAttr = ((SearchResult)
                evt.getNewBinding()).getAttributes().get("scottasessionstate");
            if (stateAttr != null) {
                oldState = (String)stateAttr.get();
            }
        } catch (NamingException ne) {
            oldState = null;
        }

        // Now get the state and host names from the old binding
        String newState = null;
        String t2PeerDNSName = null;
        String t3LaunchHost = null;
        // A failure part way leaves later values null, so only the host names already read are
        // incremented.
        try {
            Attributes attrs = ((SearchResult)evt.getOldBinding()).getAttributes();
            Attribute stateAttr = attrs.get("scottasessionstate");
            if (stateAttr != null) {
                newState = (String)stateAttr.get();
            }
            stateAttr = attrs.get("scottasessionpeerdnsname");
            if (stateAttr != null) {
                t2PeerDNSName = (String)stateAttr.get();
            }
            stateAttr = attrs.get("scottasessionlaunchhostname");
            if (stateAttr != null) {
                t3LaunchHost = (String)stateAttr.get();
            }
        } catch (NamingException ne) {
        }

        // If the old binding was 'initialized' and the new binding has no
        // state, increase the counts so that the later decrement on removal
        // has a matching increment
        if (oldState == null   // New binding - no state
            && newState != null // Old binding - 'initialized'
            && newState.equals("initialized")) {
            // Session change - need to increase the counts
            if (t2PeerDNSName != null) {
                // Example: the old binding is "initialized" and the new one has no state, so each
                // named host's count rises by 1.
                sessions.incrementT2Count(t2PeerDNSName);
            }
            if (t3LaunchHost != null) {
                sessions.incrementT3Count(t3LaunchHost);
            }
        }
    }

    /**
     * Shared with the owning table, which created this listener.
     */
    private SessionLoadTable sessions; //! read-only after initialization
}
