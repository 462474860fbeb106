/*
 * Directory context over a JndiStore whose keys are FlatNames and whose entries are
 * AttributeBindings. Bind, create, rebind, destroy and modify write to the store and then fire
 * naming events stamped by changeId; lookups and listings read entries back, passing them through
 * getObjectInstance except in f_lookupLink. A StoreException becomes NameAlreadyBoundException on
 * bind and create and NameNotFoundException on reads, modify and removal, while f_rebind swallows
 * it. Destroy and rebind hold the store's monitor so the unbind and the event see the same
 * binding.
 */
package com.jalnotor.jndi.provider.store;

import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.provider.store.models.JndiStore;
import com.jalnotor.jndi.provider.store.models.StoreException;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;

public class StoreContext extends BaseStoreContext {
    /**
     * Last binding built or looked up; f_bind, f_createSubcontext and f_getAttributes each
     * overwrite it, so its value only means something within the call that set it.
     */
    private AttributeBinding temp;

    public StoreContext(StoreContext c) throws NamingException {
        super(c);
    }

    protected StoreContext(Hashtable env, SimplePartialCompositeContext p, String n, JndiStore store) throws NamingException {
        super(env, p, n, store);
    }

    public void addNamingListener(Name target, String filter, Object[] args, SearchControls ctls, NamingListener l) throws NamingException {
        addListener(target, filter, args, ctls, l, null);
    }

    public void removeNamingListener(NamingListener l) throws NamingException {
        super.removeListener(l);
    }

    /**
     * At least one of obj and attrs is required; with only obj, the entry gets a case-ignoring set
     * holding a javacontainer objectclass. The added event fires only after store.bind succeeds,
     * and a store failure is reported as the name already being bound.
     */
    public void f_bind(FlatName name, Object obj, Attributes attrs, Continuation cont) throws NamingException {
        if (obj == null && attrs == null)
            throw operationNotSupported(name);

        if (attrs == null) {
            attrs = new BasicAttributes(true);
            attrs.put(simpleObjectclass("javacontainer"));
        }

        temp = new AttributeBinding(name.toString(),obj,attrs);

        try {
            store.bind(name,temp);
            fireObjectAddedEvent(name,getObjectInstance(temp,name),attrs,changeId());
        } catch (StoreException e) {
            throw namingException(NameAlreadyBoundException.class,
                                  e, cont);
        }
    }

    public void f_unbind(FlatName name, Continuation cont) throws NamingException {
        f_destroySubcontext(name, cont);
    }

    /**
     * Stores a binding with no object and returns getObjectInstance of it cast to DirContext, so
     * that call must turn such a binding into a context. The event uses a fresh store lookup, the
     * returned context uses temp.
     */
    public DirContext f_createSubcontext(FlatName name, Attributes attrs, Continuation cont) throws NamingException {
        if (attrs == null) {
            attrs = new BasicAttributes(true);
            attrs.put(simpleObjectclass("javacontainer"));
        }

        temp = new AttributeBinding(name.toString(),null,attrs);

        try {
            store.bind(name,temp);
            fireObjectAddedEvent(name,getObjectInstance(store.lookup(name),name),attrs,changeId());
        } catch (StoreException e) {
            throw namingException(NameAlreadyBoundException.class,
                                  e, cont);
        }

        return (DirContext)getObjectInstance(temp,name);
    }

    /**
     * Also serves f_unbind, so every unbind removes the entry and fires a removed event carrying
     * the old binding and its attributes. Holding the store lock keeps the other locked writers
     * out between the unbind and the event.
     */
    public void f_destroySubcontext(FlatName name, Continuation cont) throws NamingException {
        try {
            synchronized(store) {
                AttributeBinding temp2 = (AttributeBinding)store.unbind(name);
                fireObjectRemovedEvent(name, getObjectInstance(temp2,name),temp2.getAttributes(),changeId());
            }
        } catch (StoreException e) {
            throw namingException(NameNotFoundException.class,
                                  e, cont);
        }
    }

    /**
     * The root has no stored entry, so its attributes are made up as objectclass top. Other names
     * return their stored attributes filtered by attrIds through stripAttributes.
     */
    public Attributes f_getAttributes(FlatName name, String[] attrIds, Continuation cont) throws NamingException {
        if (isEmpty(name))
			// We make up a fake top objectClass for the root.
            return new BasicAttributes(ISchemaConstants.LCOBJECTCLASS, "top",true);

        try {
            temp = (AttributeBinding)store.lookup(name);
            return stripAttributes(temp.getAttributes(), attrIds);
        } catch (StoreException e) {
            throw namingException(NameNotFoundException.class,
                                  e, cont);
        }
    }

    /**
     * Unbind and bind run under one store lock. A missing old entry leaves temp2 null, which
     * selects an added event; otherwise a changed event carries the old and new object and
     * attributes. Unlike f_bind, null attrs are stored as given, and when the bind fails nothing
     * is fired or thrown.
     */
    public void f_rebind(FlatName name, Object obj, Attributes attrs, Continuation cont)  throws NamingException {
         AttributeBinding temp2 = null;

        synchronized (store) {
            try {
                temp2 = (AttributeBinding)store.unbind(name);
            } catch (StoreException e) {
                /*
                 * StoreExceptions are ignored when they occur within the
                 * unbind operation in this method.
                 */
            }

            try {
                AttributeBinding temp3 = new AttributeBinding(name.toString(),obj,attrs);
                store.bind(name,temp3);

                if(temp2 == null) {
                   fireObjectAddedEvent(name,getObjectInstance(store.lookup(name),name),((AttributeBinding)store.lookup(name)).getAttributes(),changeId());
                } else {
                   fireObjectChangedEvent(name,getObjectInstance(temp2,name),
                                          temp2.getAttributes(),
                                          getObjectInstance(store.lookup(name),name),
                                          ((AttributeBinding)store.lookup(name)).getAttributes(),
                                          changeId());
                }
            } catch (StoreException e1) {
                /*
                 * StoreExceptions while binding are ignored as well.
                 */
            }
        }
    }

    /**
     * Non-empty names return the store entry itself, not the result of getObjectInstance.
     */
    public Object f_lookupLink(FlatName name, Continuation cont) throws NamingException {
        if (isEmpty(name))
            return copy(); // Copy returned so location can be set.

        try {
            return store.lookup(name);
        } catch (StoreException e) {
            throw namingException(NameNotFoundException.class,
                                      e, cont);
        }
    }

    /**
     * Lists every key of the store; cont is not used.
     */
    public NamingEnumeration f_listBindings(Continuation cont) throws NamingException {
        return new AttributeCtxEnumeration();
    }

    /**
     * Uses the schema-based attribute type without a schema.
     */
    public int simpleAttributeType(Attribute mod, Attribute existing, Attribute added) {
        // The null argument is the schema, so no schema rules are applied.
        return schemaSimpleAttributeType(mod, existing, added, null);
    }

    /**
     * before is what simpleModifyAttributes edits, so a clone is taken first to report the prior
     * values. The changed event fires only when simpleModifyAttributes returns true, and a name
     * missing from the store becomes NameNotFoundException.
     */
    public void f_modifyAttributes(FlatName name, ModificationItem[] mods, Continuation cont) throws NamingException {
        try {
            AttributeBinding ctxData = (AttributeBinding)store.lookup(name);
            Attributes before = ((AttributeBinding)store.lookup(name)).getAttributes();
            Attributes oldAttrs = (Attributes)before.clone();

            if(simpleModifyAttributes(before, mods)) {
                fireObjectChangedEvent(name,getObjectInstance(ctxData,name),
                                      oldAttrs, getObjectInstance(store.lookup(name),name),((AttributeBinding)store.lookup(name)).getAttributes(),changeId());
            }
        } catch (StoreException e) {
            throw namingException(NameNotFoundException.class,
                                      e, cont);
        }
    }

    public Object changeId() {
		/*
		 * The current time is used as the change identifier.
		 */

        return new Long(System.currentTimeMillis());
    }

    /**
     * Walks the key enumeration taken from the store when the listing starts; each next looks the
     * key up again and wraps the result in a Binding named by the key's string. A key that no
     * longer resolves raises NameNotFoundException.
     */
    private class AttributeCtxEnumeration extends BaseListEnumerator {
        Enumeration storeKeys;
        AttributeBinding temp;
        Object result;
        FlatName nextName;

        public AttributeCtxEnumeration() {
            this.storeKeys = store.getKeys();
        }

        public boolean hasMore() throws NamingException {
            return storeKeys.hasMoreElements();
        }

        public Object next() throws NamingException {
            try {
                nextName = (FlatName)storeKeys.nextElement();
                temp = (AttributeBinding)store.lookup(nextName);
            } catch (StoreException e) {
                throw new NameNotFoundException("Name " + nextName + " not found in AttributeCtxEnumeration.");
            }

            result = new Binding(nextName.toString(), getObjectInstance(temp, nextName));
            return result;
        }
    }
}
