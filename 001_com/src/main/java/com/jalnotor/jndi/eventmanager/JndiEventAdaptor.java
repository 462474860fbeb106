/*
 * Holds the listeners registered at one name of a namespace and turns each incoming naming event
 * into deliveries to those listeners. fireEvent checks every listener against the old and new
 * binding names, by scope and filter. For each listener that passes, it pushes a copy of the
 * event, sourced from that listener's own event source, onto the shared dispatcher queue. Dispatch
 * then routes the copy to the listener method for the event type. isEventRequired tells the caller
 * in advance which attributes, and whether the object, an event must carry. The listener list is
 * guarded by this object's lock, and delivery works on a snapshot of it.
 */
package com.jalnotor.jndi.eventmanager;

import com.jalnotor.cid.event.AbstractEventDispatcher;
import com.jalnotor.cid.event.EventAdaptor;
import com.jalnotor.cid.event.EventDispatcherQueue;
import com.jalnotor.cid.event.ListenerInfo;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;

/**
 * The listeners registered at one name of a namespace. An event reaches a listener when the
 * changed name lies within the scope of its search controls (the name itself, its children, or
 * the subtree) and, when the binding carries attributes, they match the listener's filter.
 */
class JndiEventAdaptor implements EventAdaptor {

    private final Name name;
    private final String namespaceID;
    private final EventDispatcherQueue queue;
    private final List<JndiListenerInfo> listeners = new ArrayList<JndiListenerInfo>();

    JndiEventAdaptor(Name name, String namespaceID, EventDispatcherQueue queue) {
        // Stored in key form once, so that inScope compares it with changed names normalized the
        // same way.
        this.name = key(name);
        this.namespaceID = namespaceID;
        this.queue = queue;
    }

    /** The registered name, as the names of events are compared to it: without empty parts. */
    private static Name key(Name n) {
        try {
            return new CompositeName(JndiNameSpaceAdaptor.keyName(n));
        } catch (NamingException e) {
            // A name that keyName rejects becomes the empty name, which every name starts with.
            return new CompositeName();
        }
    }

    Name getName() {
        return name;
    }

    /** True if the changed name lies within the scope the controls give from this name. */
    private boolean inScope(Name changed, SearchControls controls) {
        Name c = key(changed);
        // Without controls, a listener hears only about direct children of the registered name.
        int scope = controls == null ? SearchControls.ONELEVEL_SCOPE : controls.getSearchScope();
        int size = name.size();
        String lower = c.toString().toLowerCase();
        String prefix = name.toString().toLowerCase();
        // A changed name passes if it matches component by component, or if its lower-cased text
        // equals the name or starts with the name plus a slash. The textual tests also accept
        // names that differ only in case.
        if (!c.startsWith(name) && !lower.equals(prefix) && !lower.startsWith(prefix + "/")) {
            return false;
        }
        // Example: registered at "a/b" (size 2) and changed "a/b/c" (size 3), object scope fails
        // while one-level and subtree pass; "a/b/c/d" passes only subtree.
        switch (scope) {
        case SearchControls.OBJECT_SCOPE:
            return c.size() == size;
        case SearchControls.ONELEVEL_SCOPE:
            return c.size() == size + 1;
        default:
            return true;
        }
    }

    private static Name nameOf(Binding b) throws NamingException {
        return b == null ? null : new CompositeName(b.getName());
    }

    /** True if the binding's attributes, when it has any, pass the listener's filter. */
    private static boolean matches(JndiListenerInfo info, Binding b) throws NamingException {
        // A listener without a filter, or a binding without attributes, always passes.
        if (info.filterHelper == null || !(b instanceof SearchResult)
                || ((SearchResult) b).getAttributes() == null) {
            return true;
        }
        Name n = nameOf(b);
        String last = n.isEmpty() ? "" : n.get(n.size() - 1);
        // The filter gets the binding's last name component as its only argument, or an empty
        // string for an empty name.
        return info.filterHelper.evaluate(new String[] { last }, false, ((SearchResult) b).getAttributes());
    }

    private boolean wants(JndiListenerInfo info, Name baseName, Name changedName) {
        // Either name being in scope is enough, so a rename out of or into the scope is still
        // seen.
        return (baseName != null && inScope(baseName, info.controls))
                || (changedName != null && inScope(changedName, info.controls));
    }

    /**
     * The search controls that the listeners of the changed names need in an event: all
     * attributes and the object if one of them asks for them; null if none is interested.
     */
    synchronized SearchControls isEventRequired(Name baseName, Name changedName) {
        SearchControls result = null;
        for (JndiListenerInfo info : listeners) {
            if (!wants(info, baseName, changedName)) {
                continue;
            }
            SearchControls c = info.controls;
            if (result == null) {
                result = new SearchControls();
                // The request starts from the narrowest form, no attributes and no object, and
                // each interested listener can only widen it.
                result.setReturningAttributes(new String[0]);
                result.setReturningObjFlag(false);
            }
            // A filter needs attributes to evaluate. A listener that names specific attributes
            // also widens the request to all attributes, not to a union of the lists.
            if (c == null || c.getReturningAttributes() == null || c.getReturningAttributes().length > 0
                    || info.filterHelper != null) {
                result.setReturningAttributes(null);
            }
            if (c != null && c.getReturningObjFlag()) {
                result.setReturningObjFlag(true);
            }
        }
        // A null result means no listener here wants the event.
        return result;
    }

    public void fireEvent(EventObject evt) {
        if (!(evt instanceof NamingEvent)) {
            return;
        }
        final NamingEvent event = (NamingEvent) evt;
        List<JndiListenerInfo> targets;
        synchronized (this) {
            // Iterating a copy lets listeners register or unregister without disturbing this loop,
            // and keeps the lock released while pushing to the queue.
            targets = new ArrayList<JndiListenerInfo>(listeners);
        }
        for (final JndiListenerInfo info : targets) {
            try {
                Binding oldB = event.getOldBinding();
                Binding newB = event.getNewBinding();
                if (!wants(info, nameOf(oldB), nameOf(newB))
                        || !((newB != null && matches(info, newB)) || (oldB != null && matches(info, oldB)))) {
                    continue;
                }
            } catch (NamingException e) {
                // A name that cannot be parsed drops the event for this listener only.
                continue;
            }
            // Each listener receives its own copy, whose source is the event source it registered
            // with.
            final NamingEvent copy = new NamingEvent(info.eventSource, event.getType(),
                    event.getNewBinding(), event.getOldBinding(), event.getChangeInfo());
            queue.push(new AbstractEventDispatcher(copy) {
                public void dispatch() {
                    deliver(copy, (NamingListener) info.listener);
                }
            });
        }
    }

    private static void deliver(NamingEvent e, NamingListener l) {
        // A listener gets only the types its interfaces handle: NamespaceChangeListener gets
        // additions, removals and renames, and ObjectChangeListener gets changes. Other types are
        // dropped.
        switch (e.getType()) {
        case NamingEvent.OBJECT_ADDED:
            if (l instanceof NamespaceChangeListener) {
                ((NamespaceChangeListener) l).objectAdded(e);
            }
            break;
        case NamingEvent.OBJECT_REMOVED:
            if (l instanceof NamespaceChangeListener) {
                ((NamespaceChangeListener) l).objectRemoved(e);
            }
            break;
        case NamingEvent.OBJECT_RENAMED:
            if (l instanceof NamespaceChangeListener) {
                ((NamespaceChangeListener) l).objectRenamed(e);
            }
            break;
        case NamingEvent.OBJECT_CHANGED:
            if (l instanceof ObjectChangeListener) {
                ((ObjectChangeListener) l).objectChanged(e);
            }
            break;
        default:
        }
    }

    public boolean isInterested(EventObject evt) {
        // Every event is accepted here; the selection happens per listener in fireEvent.
        return true;
    }

    public synchronized EventAdaptor addEventListener(ListenerInfo info) {
        listeners.add((JndiListenerInfo) info);
        return this;
    }

    /**
     * Removes the registrations of the info's listener from its event source; a null listener
     * or source stands for any.
     */
    public synchronized void removeEventListener(ListenerInfo info) {
        JndiListenerInfo j = (JndiListenerInfo) info;
        // Listener and source are compared by identity. A non-null namespace id that differs from
        // this adaptor's removes nothing.
        listeners.removeIf(l -> (j.listener == null || j.listener == l.listener)
                && (j.eventSource == null || j.eventSource == l.eventSource)
                && (j.namespaceid == null || j.namespaceid.equals(namespaceID)));
    }

    public synchronized boolean containsEventListener(ListenerInfo info) {
        for (JndiListenerInfo l : listeners) {
            // Only the listener is compared, so the listener counts as present whatever source or
            // controls it was registered with.
            if (l.listener == info.listener) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isEmpty() {
        return listeners.isEmpty();
    }

    public boolean isPermanent() {
        return false;
    }

    public String toString() {
        return name + listeners.toString();
    }
}
