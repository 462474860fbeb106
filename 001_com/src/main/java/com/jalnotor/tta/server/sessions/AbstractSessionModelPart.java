/*
 * Base for session models kept in a JNDI naming tree. It turns session IDs into names under the
 * ".../_session" prefix and back, searches directory contexts for session entries, and removes a
 * session from a view table while announcing the removal as a naming event. One initial directory
 * context is cached in a static field shared by every instance, filled by the first call that
 * passes a server policy. Registered listeners receive a SessionModelEvent for each session
 * change, in the order they were added, and subclasses supply listSessions.
 */
package com.jalnotor.tta.server.sessions;

import com.jalnotor.jndi.eventmanager.JndiEventManager;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.jndi.provider.views.ViewEventContext;
import com.jalnotor.tta.common.jndi.provider.views.ViewTable;
import com.jalnotor.tta.common.jndi.provider.views.ViewVector;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;

public abstract class AbstractSessionModelPart {
    /**
     * The prefix has two components, "..." and "_session", and is set by the static block at the
     * end; it stays null if parsing fails there.
     */
    public static final Name SESSION_PREFIX;

    protected ArrayList<SessionModelListener> sessionListeners = new ArrayList<SessionModelListener>();

    /**
     * Static and volatile: one context serves all instances, and the volatile write lets the
     * unsynchronised first check see a fully published value.
     */
    private static volatile DirContext sm_initialTFNContext = null;

    protected final DirContext getCachedInitialTFNContext() {
        // This overload never fetches; it returns null until some call of the policy-taking
        // overload has stored the context.
        return sm_initialTFNContext;
    }

    protected final DirContext getCachedInitialTFNContext(IBasicServerPolicy server_policy) throws NamingException, ConfigException {
        // Lazily fetch the TFN context from the server policy and cache it for all instances.
        if (sm_initialTFNContext != null) {
            return sm_initialTFNContext;
        }
        // Double-checked: the lock is taken only while the cache is empty, and the second check
        // inside stops two racing threads from both fetching and overwriting the context.
        synchronized(AbstractSessionModelPart.class) {
            if (sm_initialTFNContext == null) {
                sm_initialTFNContext = server_policy.getInitialTFNContext();
            }
        }
        return sm_initialTFNContext;
    }

    public abstract Enumeration listSessions();

    public void addListener(SessionModelListener listener) {
        // Duplicates are judged by equals, so adding the same listener twice still notifies it
        // once per event.
        if (!sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
    }

    protected String getAttribute(Attributes attrs, String attrname) {
        Attribute attribute = attrs.get(attrname);
        if (attribute != null) {
            try {
                // A non-String value raises ClassCastException and a failed read raises
                // NamingException. Both are swallowed and fall through to the same
                // missing-attribute report as an absent or null value, so callers only ever get a
                // String or null.
                String value = (String) attribute.get();
                if (value != null)
                    return value;
            }
            catch (ClassCastException cce) { }
            catch (NamingException ne) { }
        }
        SessionModelLogPolicy.POLICY.missingAttribute(attrs, attrname);
        return null;
    }

    protected void fireSessionEvent(SessionObject old_session, SessionObject new_session) {
        SessionModelListener listener;
        // One event object is built per change and dispatched to each listener in registration
        // order.
        SessionModelEvent event = new SessionModelEvent(this, old_session, new_session);
        Iterator<SessionModelListener> iterator = sessionListeners.iterator();
        while(iterator.hasNext()) {
            listener = iterator.next();
            event.dispatch(listener);
        }
    }

    protected Name createSessionName(SessionId session_id) {
        // The prefix is cloned because Name.add changes the name in place, and adding to
        // SESSION_PREFIX itself would alter it for every later call. For example, an ID whose
        // toString is "abc" gives the components "...", "_session", "abc".
        Name session_name = (Name) SESSION_PREFIX.clone();
        try {
            session_name = session_name.add(session_id.toString());
        }
        catch (InvalidNameException e) {
            /* Return something reasonable */
        }
        // On InvalidNameException the clone is returned unchanged, that is, just the prefix.
        return session_name;
    }

    protected SessionId createSessionID(Binding binding) {

        try {
            //
            //  Only names under the session prefix are considered; the
            //  last name component is taken as the session ID.
            //
            CompositeName composite_name = new CompositeName( binding.getName() );
            // For example, ".../_session/abc" passes this check, while a name outside the prefix
            // yields null.
            if(!composite_name.startsWith(SESSION_PREFIX)) {
                return null;
            }
            if ( composite_name.get(composite_name.size() - 1).equals("*") ) {
                //
                //  This is a name for a context which contains
                //  sessions (ie a server), not an actual
                //  user session ...
                //
                return null;
            }

            // Only the last component is used, so a deeper name such as ".../_session/srv/abc"
            // also yields the ID for "abc".
            return SessionId.getCachedSessionId( composite_name.get(composite_name.size() - 1) );
        }
        catch (InvalidNameException e) {}
        return null;
    }

    protected NamingEnumeration listGlobalSessions(DirContext dir_context, String object_class) throws NamingException {
        // Recursive search through a TFN context looking for entries of a particular object class.
        SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, true, true);
        // The setting is added to the caller's context, so it stays in that context's environment
        // for later operations too.
        dir_context.addToEnvironment("java.naming.views.provider.search.excludeFailedDeref", Boolean.TRUE);
        // The class name is spliced straight into the filter; for example, "session" gives
        // "(objectclass=session)".
        NamingEnumeration children = dir_context.search("", "(objectclass=" + object_class + ")", controls);
        return children;
    }

    protected void purgeSession(IServerPolicy server_policy, String session_id, HashMap<String, String> tags) throws NamingException, ConfigException {
        //
        //  When using views, the session may not exist, even when it's
        //  not expected to not exist ... it could be that it has
        //  already been purged.
        //
        boolean missing = true;
        AttributeBinding session_binding  = null;
        ViewVector session_vector = null;

        DirContext initial_ctxt = server_policy.getInitialTFNContext();
        ViewEventContext views_ctxt = (ViewEventContext) initial_ctxt.lookup(".../_service/sco/tta/views");
        ViewTable table = views_ctxt.getTable();
        // The template vector carries every tag from the map and selects which vectors listVectors
        // yields for scanning; an empty map adds no tags.
        ViewVector vector = new ViewVector(table.getPool());

        Iterator<String> iter = tags.keySet().iterator();
        String key;
        while(iter.hasNext()) {
            key = iter.next();
            vector.setTag(key, tags.get(key));
        }

        Iterator<ViewVector> session_vectors = table.listVectors(vector);
        // The outer loop checks missing and the inner loop breaks, so after a match session_vector
        // and session_binding still refer to the vector and binding that matched.
        while((session_vectors.hasNext()) && missing) {
            session_vector = session_vectors.next();
            Iterator<AttributeBinding> sessions = table.listBindings(session_vector);
            while (sessions.hasNext()) {
                session_binding = sessions.next();
                Attribute id_attribute = session_binding.getAttributes().get("scottasessionid");
                // The value is compared through toString, so a non-String ID still matches if its
                // text equals session_id; a failing get() propagates as NamingException.
                if ((id_attribute != null) && (session_id.equals( id_attribute.get().toString()) )) {
                    missing = false;
                    break;
                }
            }
        }

        if (!missing) {
            // This binding is the one which is about to be removed
            table.removeBinding(session_vector,   // The ViewVector the binding was found in
                    session_binding.getName(),    // The binding's own name, not the session-id
                    -1L);
            // Fire the removal event directly, using the session-id as the binding name
            try {
                // Failures from here on are discarded, so a removal that already succeeded is
                // neither undone nor reported if announcing it fails.
                DirContext tfn_ctxt = server_policy.getInitialTFNContext();
                StringBuilder deref_name = new StringBuilder(".../_dns/");
                // For example, a peer DNS name "p1" gives ".../_dns/p1/_service/sco/tta/session",
                // the context looked up as the event source.
                deref_name.append( server_policy.getPeerDNSName() );
                deref_name.append("/_service/sco/tta/session");
                // The rename comes only after removeBinding has used the original name, so the
                // event reports the session ID as the removed binding's name.
                session_binding.setName(session_id);

                EventDirContext peer_ctxt = (EventDirContext) tfn_ctxt.lookup(deref_name.toString());
                NamingEvent ne = new NamingEvent(peer_ctxt,
                        NamingEvent.OBJECT_REMOVED,
                        null,
                        session_binding,
                        new Long(System.currentTimeMillis()));
                // The event carries the removed binding as its old value and no new binding, with
                // the current time as change info, and is fired under the "session" key.
                JndiEventManager.getEventManager().fireEvent("session", ne);
            } catch (Exception e) {
                // Discard
            }
        }

    }

    static {
        Name session_context = null;

        try {
            // If parsing throws, the empty catch leaves session_context null, and SESSION_PREFIX
            // with it.
            session_context = new CompositeName(".../_session");
        } catch (NamingException e) {}

        SESSION_PREFIX = session_context;
    }
}
