/*
 * Listens for directory naming events on webtop entries and turns them into CSH events for
 * whichever listener types the webtop event handler has registered. Each callback checks the
 * registered type names and calls a matching process method, which reads attributes from the
 * event's old or new SearchResult binding. It builds a data string with generateData and passes it
 * to fireToAllListeners, which queues it or delivers it to each listener. Most process methods
 * catch and discard every exception, so a malformed entry produces no event rather than an error.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * Registered as both an object-change and a namespace-change listener, so changes, additions,
 * removals and renames all arrive here.
 */
public class WebtopChangeHandler extends ChangeHandler implements ObjectChangeListener,NamespaceChangeListener {

    private CSHWebtopEventHandler  m_handler;
    private DirContext             m_ctx;
    private CSHEventAdaptor        m_adaptor;
    private String                 m_sessionId;
    private ClientSessionObject    m_cso;

    public WebtopChangeHandler(CSHWebtopEventHandler handle,CSHEventAdaptor adaptor,DirContext ctx,String sessionId,ClientSessionObject cso) {
        m_handler = handle;
        m_ctx = ctx;
        m_adaptor = adaptor;
        m_sessionId = sessionId;
        m_cso = cso;
    }

    /**
     * Each type is checked on its own, so one change can feed several paths in this order;
     * processSessionChangedEvent has an empty body, so "EmulatorSessionChanged" registrations get
     * nothing here.
     */
    public void objectChanged(NamingEvent evt) {
        List list;
        // Emulator Session
        // WebTopStateChanged 
        list = m_handler.getRegisteredListeners();
        if (list.contains("EmulatorSession"))
            processSessionEvent(evt,m_adaptor.getListeners("EmulatorSession"));
        if (list.contains("EmulatorSessionChanged"))
            processSessionChangedEvent(evt,m_adaptor.getListeners("EmulatorSessionChanged"));
        if (list.contains("WebtopStateChanged"))
            processWebtopStateEvent(evt,m_adaptor.getListeners("WebtopStateChanged"));
        // AutomaticLogout is checked both here and on removal, so either a delete action or a
        // removed entry can close the application.
        if (list.contains("AutomaticLogout"))
            processAutomaticLogoutEvent(evt);
    }

    public void objectAdded(NamingEvent evt) {
        List list = m_handler.getRegisteredListeners();
        // WebTopContentChanged
        if (list.contains("WebtopContentChanged"))
            processWebtopChangedAdded(evt,m_adaptor.getListeners("WebtopContentChanged"));
    }

    public void objectRemoved(NamingEvent evt) {
        List list = m_handler.getRegisteredListeners();
        // WebTopContentChanged
        if (list.contains("WebtopContentChanged"))
            processWebtopChangedRemoved(evt,m_adaptor.getListeners("WebtopContentChanged"));
        if (list.contains("AutomaticLogout"))
            processAutomaticLogoutEvent(evt);
    }

    public void objectRenamed(NamingEvent evt) {
        List list = m_handler.getRegisteredListeners();
        // WebTopContentChanged
        if (list.contains("WebtopContentChanged"))
            processWebtopChangedRenamed(evt,m_adaptor.getListeners("WebtopContentChanged"));
    }

    /**
     * After a naming exception the listener registration is renewed at one-level scope on the
     * session's webtop context, and failures to do so are ignored.
     */
    public void namingExceptionThrown(NamingExceptionEvent evt) {
        List list = m_handler.getRegisteredListeners();

        if (list == null || list.isEmpty()) return;
        // The registered type names are copied into an array before the listener is registered
        // again.
        String[] keys = (String[])list.toArray(new String[list.size()]);
        // Re-register this listener and tell each registered listener type
        try {
            EventContext ectx = (EventContext) m_cso.getWebtopContext(m_sessionId);
            ectx.addNamingListener("", EventContext.ONELEVEL_SCOPE, this);
        } catch (NamingException e00) {
        } catch (SOAPCallException e01) {}
        // Only the first listener of each registered type gets exceptionThrown; types with no
        // listeners are skipped.
        for (int i = 0; i < keys.length; i++) {
            List listeners = m_adaptor.getListeners(keys[i]);
            if (listeners == null || listeners.size() <= 0) continue;
            ((CSHEventListener)listeners.get(0)).exceptionThrown();
        }
    }

    /**
     * Compares the old and new scottasessionid values and fires one event per session id that
     * appears in only one of them. If the old attribute is absent, every new value fires as
     * "EmulatorSession". Otherwise, with old {a,b} and new {b,c}, "a" fires because it is not in
     * the copy of new values, "b" is removed from that copy, and the "c" left over fires
     * afterwards.
     */
    private void processSessionEvent(NamingEvent evt,List listener) {
        try {
            Attributes old = ((SearchResult)evt.getOldBinding()).getAttributes();
            Attributes nnew = ((SearchResult)evt.getNewBinding()).getAttributes();
            Attribute  oattr = old.get("scottasessionid");
            Attribute  nattr = nnew.get("scottasessionid");
            Attribute  asize = nnew.get("sunsgdsessionvappname");
            String appname = null;
            // The application name comes from sunsgdsessionvappname when present; otherwise it
            // comes from scottawebtopobjectname.
            if (asize != null)
                appname = asize.get().toString();
            else
                appname = nnew.get("scottawebtopobjectname").get().toString();
            Attribute action = nnew.get("scottaaction");
            String    what = "added";
            // Every event from this call shares one action: "removed" only when scottaaction
            // equals "delete" ignoring case, otherwise "added".
            if (action.get().toString().equalsIgnoreCase("delete"))
                what = "removed";
            if (oattr == null) {
                if (nattr == null) {
                    return;
                }
                int nsize = nattr.size();
                for (int i = 0; i < nsize; i++) {
                    fireToAllListeners(listener,generateSessionData("EmulatorSession",what,nattr.get(i).toString(),appname),"EmulatorSession",nnew);
                }
            }
            else {
                Vector dup = new Vector();
                NamingEnumeration enumeration = nattr.getAll();
                while (enumeration.hasMore())
                    dup.addElement(enumeration.nextElement().toString());
                int osize = oattr.size();
                for (int i = 0; i < osize; i++) {
                    String str = oattr.get(i).toString();
                    if (!dup.removeElement(str)) {
                        // Fire the listener
                        fireToAllListeners(listener,generateSessionData("EmulatorSession",what,str,appname),"EmulatorSessionChanged",nnew);
                    }
                }
                Enumeration e2 = dup.elements();
                while (e2.hasMoreElements()) {
                    fireToAllListeners(listener,generateSessionData("EmulatorSession",what,e2.nextElement().toString(),appname),"EmulatorSessionChanged",nnew);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fires "enabled" or "disabled" for an application when a change crosses its
     * scottamaxinstances limit. The limit is read from the application entry found by name through
     * the directory context, and a zero or missing limit means no event.
     */
    private void processWebtopStateEvent(NamingEvent evt,List listener) {
        try {
            Attributes old = ((SearchResult)evt.getOldBinding()).getAttributes();
            Attributes anew = ((SearchResult)evt.getNewBinding()).getAttributes();
            Attribute  oattr = old.get("scottasessionid");
            Attribute  nattr = anew.get("scottasessionid");
            String   appname = anew.get("scottawebtopobjectname").get().toString();
            Attribute attr = anew.get("scottaaction");
            String action = null;
            if (attr != null)
                action = attr.get().toString();
            // Look up the attributes for max instances
            DirContext app = (DirContext)m_ctx.lookup(appname);
            Attributes  attrs = app.getAttributes("");
            attr = attrs.get("scottamaxinstances");
            int         max = 0;
            if (attr != null) max = Integer.valueOf(attr.get().toString());
            // From here on, running counts come from the second value of scottasessionstate and
            // used counts from the number of scottasessionid values.
            if (max == 0) return;
            // Get the number of running sessions before and after the change
            int oldnum = getRunning(old.get("scottasessionstate"));
            int newnum = getRunning(anew.get("scottasessionstate"));
            int oldused = 0;
            if (oattr != null) oldused = oattr.size();
            int nused = 0;
            if (nattr != null) nused = nattr.size();

            // Running counts are compared first, then used counts. With max 3: running going from
            // 3 to 2 gives "enabled". Used going from 2 to 3 gives "disabled", unless the action
            // is delete. Any other combination returns without firing.
            String state = null;
            // Now do the comparisions
            // First see if we transitioned to from a non enabled state to an
            // enabled state
            if (oldnum == max && newnum < max)
                state = "enabled";
            else if (oldnum < max && newnum == max)
                state = "disabled";
            else if (oldused >= max && nused < max)
                state = "enabled";
            else if (oldused < max && nused >= max) {
                if (action.equalsIgnoreCase("delete")) return; // Do nothing
                state = "disabled";
            }
            else
                return;
            // The state has changed; notify the listeners
            fireToAllListeners(listener,generateData("WebtopStateChanged",state,appname),"WebtopStateChanged",anew);
        } catch (Exception e) {
        }
    }

    /**
     * The new binding supplies the created object's name.
     */
    private void processWebtopChangedAdded(NamingEvent evt,List listener) {
        try {
            Attributes anew = ((SearchResult)evt.getNewBinding()).getAttributes();
            fireToAllListeners(listener,generateData("WebtopContentChanged","created",anew.get("scottawebtopobjectname").get().toString()),"WebtopContentChanged",anew);
        } catch (Exception e) {}
    }

    /**
     * A removed entry is read from the old binding, which is the binding that carries its
     * attributes.
     */
    private void processWebtopChangedRemoved(NamingEvent evt,List listener) {
        try {
            Attributes anew = ((SearchResult)evt.getOldBinding()).getAttributes();
            fireToAllListeners(listener,generateData("WebtopContentChanged","deleted",anew.get("scottawebtopobjectname").get().toString()),"WebtopContentChanged",anew);
        } catch (Exception e) {}
    }

    private void processWebtopChangedRenamed(NamingEvent evt,List listener) {
        try {
            // A hint
            SearchResult sr = (SearchResult)evt.getNewBinding();
            // A rename sends "changed" with no object name, only the new binding's attributes.
            fireToAllListeners(listener,generateData("WebtopContentChanged","changed",null),"WebtopContentChanged",sr.getAttributes());
        } catch (Exception e) {}
    }

    private void processSessionChangedEvent(NamingEvent evt,List listener) {
        // Intentionally does nothing
    }

    /**
     * Closes the application when the event has no new binding or when scottaaction equals
     * "delete"; other actions are ignored.
     */
    protected void processAutomaticLogoutEvent(NamingEvent evt) {
        // Close the application when the entry reports a delete action or is removed
        try {
            if (evt.getNewBinding() == null) {
                m_cso.handleApplicationClosure(m_sessionId,null);
                return;
            }
            Attributes anew = ((SearchResult)evt.getNewBinding()).getAttributes();
            String action = anew.get("scottaaction").get().toString();
            if (!action.equalsIgnoreCase("delete")) return;
            m_cso.handleApplicationClosure(m_sessionId,null);
        } catch (NamingException e) {
        }
    }

    /**
     * Joins the session id and application name with "&", for example "s1&Calc", or uses the
     * session id alone when the name is null.
     */
    private String generateSessionData(String info,String action,String session,String appname) {
        StringBuilder sb = new StringBuilder(session);
        if (appname != null) {
            sb.append("&");
            sb.append(appname);
        }
        return generateData(info,action,sb.toString());
    }

    /**
     * Uses the second value of a multi-valued attribute as the running count; an absent or
     * single-valued attribute counts as 0. A non-numeric value throws, and the caller's catch then
     * discards the event.
     */
    private int getRunning(Attribute attr) throws NamingException {
        if (attr == null) return 0;
        if (attr.size() > 1)
            return Integer.parseInt(attr.get(1).toString());
        return 0;
    }

    /**
     * For each listener, "externalhandler" and "websockethandler" destinations (matched ignoring
     * case) get only the data string on the event manager's queue. Other listeners receive a
     * CSHEvent built from their own session id, the type and the attributes through messageSent.
     */
    protected void fireToAllListeners(List<CSHEventListener> list,String data,String type,Attributes attr) {
        if (list == null||list.size() == 0) return;
        CSHEventListener         next;
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            next = (CSHEventListener)i.next();
            if ("externalhandler".equalsIgnoreCase(next.getDestination())||
                "websockethandler".equalsIgnoreCase(next.getDestination()))
                    CSHEventManager.getEventManager().getCSHEventQueue().addEvent(next,data);
            else {
                String id = next.getSessionId(); 
                CSHEvent event = new CSHEvent(id,type,data);
                event.setAttributes(attr);
                next.messageSent(event);
            }
        }
    }
}
