/*
 * Serves a naming context whose entries live in a Tier3LoadBalancingModel as AttributeBinding
 * values keyed by name. Bind, unbind, rebind, subcontext and attribute calls change the model and
 * then fire added, removed or changed events stamped by changeID. The replication methods load a
 * peer's model in, hand this model out, and keep a serial that incrementSerial only ever raises.
 * Serial changes, purging and incoming copies run under the model's read-write guard. Rebind and
 * destroySubcontext also hold the model's monitor, so those two never overlap.
 */
package com.jalnotor.tta.common.jndi.provider.tier3loadbalancing;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.provider.store.StoreContext;
import com.jalnotor.jndi.provider.store.models.StoreException;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;
import com.jalnotor.tta.common.jndi.auth.GlobalAdminPolicy;
import com.jalnotor.tta.common.jndi.replication.SynchronisableContext;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public class Tier3LoadBalancingContext extends StoreContext implements SynchronisableContext {

    /**
     * The inherited store cast to its model type by both constructors; a store of another type
     * fails there with ClassCastException.
     */
    private Tier3LoadBalancingModel sameStore = null;

    public Tier3LoadBalancingContext(Hashtable inputEnv, SimplePartialCompositeContext inputRoot, String inputPrefix, Tier3LoadBalancingModel store) throws NamingException {
        super(inputEnv, inputRoot, inputPrefix, store);
        sameStore = (Tier3LoadBalancingModel) this.store;
    }

    public Tier3LoadBalancingContext(Tier3LoadBalancingContext inputContext) throws NamingException {
        super(inputContext);
        sameStore = (Tier3LoadBalancingModel) this.store;
    }

    @Override
    public Attributes f_getAttributes(FlatName inputName, String[] sel, Continuation cont) throws NamingException {

        Attributes Attr = super.f_getAttributes(inputName, sel, cont);

        // For the context's own empty name, the superclass result is cloned before anything is
        // added, so it is left unchanged. The clone gains dataversion set to the current serial (a
        // serial of 42 gives "42") and the scottasynchronisableobject objectclass.
        if (isEmpty(inputName)){

            Attr = (Attributes) Attr.clone();
            Attr.put("dataversion", Long.toString(serial()));
            Attr.put(simpleObjectclass("scottasynchronisableobject"));
        }

        return Attr;

    }

    @Override
    public NamingEnumeration f_listBindings(Continuation cont) throws NamingException {
        // Enumerates the model's name-to-binding map directly.
        return new SimpleListEnumerator(sameStore.data);

    }

    @Override
    public void f_bind(FlatName inputName, Object obj, Attributes attr, Continuation cont) throws NamingException {

        // An entry needs an object or attributes. When only attr is null, a case-insensitive set
        // holding objectclass javacontainer is supplied.
        if ((obj == null) && (attr == null)) throw operationNotSupported(inputName);

        if (attr == null){
            attr = new BasicAttributes(true);
            attr.put(simpleObjectclass("javacontainer"));
        }

        AttributeBinding Binding = new AttributeBinding(inputName.toString(), obj, attr);

        // The model throws StoreException for a name already bound, which becomes
        // NameAlreadyBoundException. The added event fires only after a successful bind.
        try {
            store.bind(inputName, Binding);
            fireObjectAddedEvent(inputName, getObjectInstance(Binding, inputName), attr, changeID());
        }

        catch (StoreException exception) {
            throw namingException(NameAlreadyBoundException.class, exception, cont);
        }

    }

    @Override
    public void f_unbind(FlatName inputName, Continuation cont) throws NamingException {
        // Unbinding is the same operation as destroying, so a missing name raises
        // NameNotFoundException here too.
        f_destroySubcontext(inputName, cont);
    }

    @Override
    public DirContext f_createSubcontext(FlatName inputName, Attributes attr, Continuation cont) throws NamingException {

        // A subcontext is a binding with attributes and no object; the returned DirContext is
        // built from that binding.
        AttributeBinding Binding = new AttributeBinding(inputName.toString(), null, attr);

        try {
            store.bind(inputName, Binding);
            fireObjectAddedEvent(inputName, getObjectInstance(store.lookup(inputName), inputName), attr, changeID());
        }

        catch (StoreException exception) {
            throw namingException(NameAlreadyBoundException.class, exception, cont);
        }

        return (DirContext)getObjectInstance(Binding, inputName);

    }

    @Override
    public void f_destroySubcontext(FlatName inputName, Continuation cont) throws NamingException {

        try {
            // The monitor covers both the unbind and the event, so a rebind, which takes the same
            // monitor, cannot run between them.
            synchronized (store) {
                AttributeBinding Binding = (AttributeBinding) store.unbind(inputName);
                fireObjectRemovedEvent(inputName, getObjectInstance(Binding, inputName), Binding.getAttributes(), changeID());
            }
        }

        catch(StoreException exception) {
            throw namingException(NameNotFoundException.class, exception, cont);
        }

    }

    @Override
    public void f_rebind(FlatName inputName, Object obj, Attributes attr, Continuation cont) throws NamingException {

        AttributeBinding AttrBinding = null;

        synchronized (store) {

            // A missing old binding is not an error: AttrBinding stays null, which selects the
            // added event instead of the changed one.
            try {
                AttrBinding = (AttributeBinding) store.unbind(inputName);
            }
            catch(StoreException exception) {}

            try {
                store.bind(inputName, new AttributeBinding(inputName.toString(), obj, attr));

                if (AttrBinding == null) {
                    fireObjectAddedEvent(inputName, getObjectInstance(store.lookup(inputName), inputName), ((AttributeBinding)store.lookup(inputName)).getAttributes(), changeID());
                }

                else {
                    fireObjectChangedEvent(inputName, getObjectInstance(AttrBinding, inputName), AttrBinding.getAttributes(), getObjectInstance((AttributeBinding) store.lookup(inputName), inputName), ((AttributeBinding) store.lookup(inputName)).getAttributes(), changeID());
                }

            }
            catch(StoreException exception) {
                // If the new bind fails, the old binding is put back, ignoring any failure there,
                // before the error is raised as a plain NamingException.
                if (AttrBinding != null) {
                    try {
                        store.bind(inputName, AttrBinding);
                    }
                    catch(StoreException restoreException) {}
                }
                throw namingException(NamingException.class, exception, cont);
            }

        }

    }

    @Override
    public void f_modifyAttributes(FlatName inputName, ModificationItem[] mods, Continuation cont) throws NamingException {

        try {
            AttributeBinding Binding = (AttributeBinding) store.lookup(inputName);
            Attributes attr = ((AttributeBinding) store.lookup(inputName)).getAttributes();
            // attr is the set held inside the stored binding, so simpleModifyAttributes edits the
            // entry in place. Old is taken first to give the event the prior state, and the event
            // fires only when a change is reported.
            Attributes Old = (Attributes) attr.clone();

            if (simpleModifyAttributes(attr, mods)) {
                fireObjectChangedEvent(inputName, getObjectInstance(Binding, inputName), Old, getObjectInstance(store.lookup(inputName), inputName), attr, changeID());
            }

        }

        catch(StoreException se) {
            throw namingException(NameNotFoundException.class, se, cont);
        }

    }

    @Override
    protected IAuthPolicy getAuthPolicy() throws NamingException {
        return GlobalAdminPolicy.GLOBALADMIN_POLICY;
    }

    /**
     * Null during a silent operation, otherwise the current time in milliseconds.
     */
    public Long changeID() {
        return silentOperation() ? null : new Long(System.currentTimeMillis());
    }

    /**
     * Takes the serial and map reference of an incoming model under the write lock. It then fires
     * one changed event on the root name with every other value null, and always returns null. Any
     * other type of data is rejected with NamingException.
     */
    public Runnable synchroniseIn(Object data, boolean contextExists) throws NamingException {

        if (!(data instanceof Tier3LoadBalancingModel)) {
            throw new NamingException("Bad object " + data.getClass());
        }

        Tier3LoadBalancingModel Store = (Tier3LoadBalancingModel) data;
        ReentrantReadWriteLock.WriteLock writeLock = sameStore.getReadWriteGuard().writeLock();
        writeLock.lock();

        try {
            sameStore.copy(Store);
        }

        finally {
            writeLock.unlock();
        }

        fireObjectChangedEvent(new FlatName(), null, null, null, null, null);

        return null;

    }

    public Serializable synchroniseOut() throws NamingException {
        // Hands out the live model itself, not a copy.
        return sameStore;
    }

    /**
     * Taking and at once releasing the read lock waits until any writer holding the guard, such as
     * a running synchroniseIn, has finished.
     */
    public void flush() throws NamingException {
        ReentrantReadWriteLock.ReadLock readLock = sameStore.getReadWriteGuard().readLock();
        readLock.lock();
        readLock.unlock();
    }

    public long incrementSerial(String ns, long serial) throws NamingException {
        return incrementSerial(serial);
    }

    /**
     * Returns a value strictly above the stored serial: the caller's serial if larger, else the
     * clock if ahead, else stored plus one. With stored 500 and clock 900, serial 700 gives 700
     * and serial 100 gives 900. With stored 1000 and clock 900, serial 100 gives 1001.
     */
    public long incrementSerial(long serial) throws NamingException {

        long time = 0L;
        ReentrantReadWriteLock.WriteLock guard = sameStore.getReadWriteGuard().writeLock();
        guard.lock();

        try {
            time = System.currentTimeMillis();
            long newSerial = sameStore.getSerial();

            if (newSerial < serial) {
                newSerial = serial;
            }

            else if (newSerial < time) {
                newSerial = time;
            }

            else {
                ++newSerial;
            }

            sameStore.setSerial(newSerial);
            return newSerial;
        }

        finally {
            guard.unlock();
        }

    }

    /**
     * Resets the serial to zero and destroys every top-level name while holding the write lock.
     * The guard is reentrant, so this thread can still take it again inside those calls.
     */
    public void purge() throws NamingException {

        ReentrantReadWriteLock.WriteLock guard = sameStore.getReadWriteGuard().writeLock();
        guard.lock();

        try {
            sameStore.setSerial(0L);
            NamingEnumeration options = list("");
            // Names are gathered first and destroyed afterwards, so nothing is removed while the
            // listing is still being read.
            Vector OptionsList = new Vector();

            while (options.hasMore()) {
                OptionsList.addElement(options.next());
            }

            for (int i = 0; i < OptionsList.size(); i++) {
                destroySubcontext(((NameClassPair) OptionsList.elementAt(i)).getName());
            }
        }

        finally {
            guard.unlock();
        }

    }

    /**
     * The name is ignored, as is the namespace in incrementSerial: each model has a single serial.
     */
    public long serial(String name) throws NamingException {
        return serial();
    }

    public long serial() throws NamingException {
        return sameStore.getSerial();
    }

}
