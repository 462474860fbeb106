/*
 * Turns change-notification messages from a connection into NamingEvents and passes them to an
 * event manager handle. fireEventMessage ignores invalid messages and other commands. When the
 * server reports an error, it deregisters the listener stored under the message's transaction id.
 * Otherwise it decodes the old and new objects into SearchResults and fires one event. notifyClose
 * removes every listener from the handle.
 */
package com.jalnotor.jndi.provider.asadpeer;

import com.jalnotor.jndi.eventmanager.EventManagerHandle;
import com.jalnotor.jndi.toolkit.provider.BaseContext;
import com.jalnotor.jndi.toolkit.utils.JavaAttributeConversion;
import com.jalnotor.tta.common.asad.AsadChangeNotifyParamEvent;
import com.jalnotor.tta.common.connection.asad.IAsadEventAcceptor;
import com.jalnotor.tta.common.connection.asad.XAsadMessage;

import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;

/** Gets Event messages from an XAsadConnection and forwards to an EventContext. */
class AsadEventAcceptor implements IAsadEventAcceptor {

    EventManagerHandle handle;
    DirContext schema;
    
    /**
     * Every fired NamingEvent uses this one shared source, built over the JVM system properties,
     * so listeners get no per-context source.
     */
    static EventContext dummy_source = new BaseContext(System.getProperties());
    
    public AsadEventAcceptor (EventManagerHandle handle, DirContext schema) {
        this.handle = handle;
        this.schema = schema;
    }
    
    public void fireEventMessage (XAsadMessage msg) {
        
        if (!msg.isValid()) return;
        // only change notifications are handled
        if (msg.command().command() != 11) return;
        
        // A nonzero error code ends the subscription. The listener registered under this
        // transaction id in the handle's namespace table is deregistered, and no event is fired.
        if (msg.errorcode() != 0) {
            // something went wrong, the server will stop sending responses for this msg
            try {
                Integer tid = msg.transactionid();
                IListenerAdaptor la = (IListenerAdaptor) AbstractAsadContext.getListenerTable(handle.getNameSpaceID()).get(tid);
                if (la != null) {
                    la.deregister();
                }
            } catch (NamingException e) {
                // ignore
            }
            return;
        }
        
        AsadChangeNotifyParamEvent pe = new AsadChangeNotifyParamEvent(msg.param());
        if (!pe.isValid()) return;
        
        // Any NamingException raised while building names or attributes drops the message without
        // firing an event.
        try {
            // Object names get this prefix, so with transaction id 42 an object named a/b is
            // reported as id-42/a/b.
            String changelocation = "id-"+msg.transactionid();
            int type = 0;
            // Event codes 1, 2, 4 and 8 map to added, removed, renamed and changed; any other code
            // drops the message without an event.
            switch (pe.event()) {
            case 1:
                type = NamingEvent.OBJECT_ADDED;
                break;
            case 2:
                type = NamingEvent.OBJECT_REMOVED;
                break;
            case 4:
                type = NamingEvent.OBJECT_RENAMED;
                break;
            case 8:
                type = NamingEvent.OBJECT_CHANGED;
                break;
            default:
                return;     // unknown code
            }
            
            SearchResult old_sr = null;
            SearchResult new_sr = null;
            
            // decode data fields
            if (pe.old_object_set() != 0) {
                String oname = pe.old_object().header().name().toString();
                oname = (new CompositeName(changelocation).addAll(new CompositeName(oname))).toString();
                Object o = null;
                // The object becomes a Java value only when its schema-based attributes represent
                // one; otherwise the SearchResult holds a null object plus the attributes.
                Attributes oattrs = AbstractAsadContext.getSchemaBasedAttributes(pe.old_object(), schema);
                if (JavaAttributeConversion.representsJavaObject(oattrs)) {
                	o = JavaAttributeConversion.convertToJavaObject(oattrs);
                }
                old_sr = new SearchResult(oname, o, oattrs);
            }
            
            if (pe.new_object_set() != 0) {
                String nname = pe.new_object().header().name().toString();
                nname = (new CompositeName(changelocation).addAll(new CompositeName(nname))).toString();
                Object o = null;
                Attributes nattrs = AbstractAsadContext.getSchemaBasedAttributes(pe.new_object(), schema);
                if (JavaAttributeConversion.representsJavaObject(nattrs)) {
                	o = JavaAttributeConversion.convertToJavaObject(nattrs);
                }
                new_sr = new SearchResult(nname, o, nattrs);
            }
            
            // The transaction id is passed to the event as its change info.
            Long seq = new Long(msg.transactionid());
            
            // The new binding comes before the old one, following NamingEvent's constructor order.
            // Either may be null when its object-set flag was zero.
            NamingEvent e = new NamingEvent(dummy_source, type, new_sr, old_sr, seq);
            
            handle.fireEvent(e);
        } catch (NamingException e) { // go away
       }
    }

    public void notifyClose () {
        handle.removeAllListeners();
    }

}
