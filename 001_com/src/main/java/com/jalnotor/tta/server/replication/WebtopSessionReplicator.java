/*
 * Replicates directory events for webtop session entries and adds the webtop state attribute to
 * the attributes that the superclass maps. When a positive TTL is given, it holds each event in a
 * pending-work queue keyed by entry name instead of sending it at once. A later event for the same
 * name takes the place of the queued one: compatible pairs merge into one event, and any other
 * pair sends the queued event straight away. Queued events reach the superclass through a
 * dispatcher that calls defaultReplicate. Queue access is serialised by locking both this object
 * and the queue.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.event.PendingWork;
import com.jalnotor.cid.event.SimplePendingWork;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamingEvent;

public final class WebtopSessionReplicator extends SessionNameReplicator {

    /**
     * Tag-to-attribute pairs handed to the superclass constructor along with the webtop session
     * search filter.
     */
    static final String webtopTagMappings[][] = { { "_user", "scottasessionowner" },
            { "_profile", "scottasessiontemplateowner" } };

    Thread eventQueueThread;
    long defaultTTL;
    final PendingWork pendingEvents;

    public WebtopSessionReplicator(Hashtable env, ThreadGroup ownThreadGroup, long replicationTTL)
            throws NamingException, ReplicationException {
        super("(objectclass=scottawebtopsession)", webtopTagMappings, env);
        defaultTTL = replicationTTL;
        // A TTL of zero or less turns off queueing: no queue or thread is created, and replicate
        // passes every event straight to the superclass.
        if (defaultTTL <= 0) {
            pendingEvents = null;
            return;
        }
        SimplePendingWork work = new SimplePendingWork();
        pendingEvents = work;
        eventQueueThread = new Thread(ownThreadGroup, work,
                "Webtop session event queue for Pisa optimisations");
        // Daemon, so the queue thread does not keep the JVM alive at shutdown.
        eventQueueThread.setDaemon(true);
        eventQueueThread.start();
    }

    protected Attributes mapReplicationAttributes(NamingEvent evt, Context iCtx, Binding bnd) throws NamingException {
        // Only directory search results carry attributes to copy; any other context or binding
        // gives null, and so does a null mapping from the superclass.
        if (!(iCtx instanceof DirContext) || !(bnd instanceof SearchResult)) {
            return null;
        }
        SearchResult src = (SearchResult) bnd;
        Attributes attrs = src.getAttributes();
        Attributes repl = super.mapReplicationAttributes(evt, iCtx, bnd);
        if (repl == null) {
            return repl;
        }
        Attribute attr;

        // The state attribute is read from the search result itself, not from the superclass
        // mapping, and is added only when present.
        attr = attrs.get("scottawebtopstate");
        if (attr != null) {
            repl.put(attr);
        }
        return repl;
    }

    /**
     * Lets a dispatcher deliver through the superclass, which skips the queueing done in this
     * class's replicate.
     */
    final void defaultReplicate(NamingEvent evt) {
        super.replicate(evt);
    }

    /**
     * WebtopSessionDispatchers are used to add replication events to the pending event queue. On timeout these WebtopSessionDispatchers will call
     * WebtopSessionReplicator's defaultReplicate method to deliver the event to the server.
     */
    class WebtopSessionDispatcher implements Runnable {
        NamingEvent evt;

        WebtopSessionDispatcher(NamingEvent event) {
            evt = event;
        }

        public void run() {
            defaultReplicate(evt);
        }

        public NamingEvent getEvent() {
            return evt;
        }
    }

    protected synchronized void replicate(NamingEvent evt) {

        if (defaultTTL <= 0) {
            super.replicate(evt);
            return;
        }

        long attr_max_age = 0;
        String event_name = null;

        // Added and changed events carry a new binding and are queued for defaultTTL. Removals
        // have only an old binding and are queued with age 0. An event with neither binding is
        // delivered at once.
        if (evt.getNewBinding() != null) {
            event_name = evt.getNewBinding().getName();
            attr_max_age = defaultTTL;
        } else {

            if (evt.getOldBinding() == null) {
                super.replicate(evt);
                return;
            } else {
                event_name = evt.getOldBinding().getName();
            }
        }
        if (pendingEvents == null) {
            return;
        }

        synchronized (pendingEvents) {
            // Removing the queued entry before adding the new one leaves at most one queued event
            // per name.
            WebtopSessionDispatcher dispatchedEvent = ((WebtopSessionDispatcher) pendingEvents.removeWork(event_name));
            NamingEvent evt_to_deliver = null;
            NamingEvent pending_evt = null;
            NamingEvent new_evt = evt;

            if (dispatchedEvent != null) {
                NamingEvent old_evt = dispatchedEvent.getEvent();
                int old_type = old_evt.getType();
                int new_type = new_evt.getType();

                // Merges: added then changed stays added, changed then changed stays changed,
                // changed then removed becomes removed. The merged event keeps the earlier old
                // binding and the later new binding and change info. For example, added then
                // changed gives an added event holding the latest binding.
                if ((old_type == NamingEvent.OBJECT_ADDED && new_type == NamingEvent.OBJECT_CHANGED)
                        || (old_type == NamingEvent.OBJECT_CHANGED && new_type == NamingEvent.OBJECT_CHANGED)
                        || (old_type == NamingEvent.OBJECT_CHANGED && new_type == NamingEvent.OBJECT_REMOVED)) {
                    evt_to_deliver = new NamingEvent(evt.getEventContext(),
                            new_type == NamingEvent.OBJECT_REMOVED ? NamingEvent.OBJECT_REMOVED : old_type,
                            new_evt.getNewBinding(), old_evt.getOldBinding(), new_evt.getChangeInfo());
                } else {
                    // Any other pair, such as removed then added, is not merged: the older event
                    // goes out now and the newer one is queued.
                    evt_to_deliver = new_evt;
                    pending_evt = old_evt;
                }
            } else {
                evt_to_deliver = new_evt;
                pending_evt = null;
            }

            // Sending the older event before queueing the newer one keeps the events for a name in
            // order.
            if (pending_evt != null) {
                super.replicate(pending_evt); // deliver the old event if there is one
            }

            pendingEvents.addWork(event_name, new WebtopSessionDispatcher(evt_to_deliver), attr_max_age);

        }
    }
}
