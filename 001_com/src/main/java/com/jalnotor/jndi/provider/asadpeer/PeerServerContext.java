/*
 * Forwards JNDI naming, directory and event operations to a peer ASAD context, optionally under an
 * offset name inside an initial context. With no offset, the given context is the peer from the
 * start; with an offset, names are prefixed with it and sent to the initial context until
 * getEquivalentAsadContext looks the offset up, after which the result replaces both the initial
 * context and the offset. getOtherAsadContext and peerName work as a pair, so a name reaches the
 * same entry before and after that switch. Each pc_ operation may run checkPermission first, and
 * event listeners are wrapped so that events name this context as their source.
 */
package com.jalnotor.jndi.provider.asadpeer;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.PartialCompositeContext;
import com.jalnotor.tta.common.asad.AsadObject;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventContext;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;

/**
 * The specific services offered by the peer server context.
 * <p>
 * Operations are delegated to a peer ASAD context, optionally below
 * an offset name within an initial context.
 */

public class PeerServerContext extends PartialCompositeContext implements AsadObjectContext {

	/**
	 * Null until the offset has been resolved when an offset was given; once set, it is used in
	 * place of initialctx and offset.
	 */
	protected AsadObjectContext peerctx; // effective context if it exists
	/**
	 * Set only when a non-empty offset was given, and cleared to null once peerctx has been
	 * resolved from it.
	 */
	protected AsadObjectContext initialctx; // initial context used to create peerctx
	Name offset;
	/**
	 * Holds three states: null means the property has not been read yet, otherwise the cached
	 * result.
	 */
	protected Boolean doPermissionChecking;

	/**
	 * Holds the wrappers registered by addNamingListener; it stays null until the first listener
	 * is added.
	 */
	Vector listeners;

    /**
     * Copies both contexts through copy() and shares the offset reference; that is harmless
     * because peerName clones the offset before extending it. The cached permission setting
     * carries over, but listeners is not set, so the copy starts with no registered wrappers.
     */
    public PeerServerContext (PeerServerContext clone) throws NamingException {
	super(clone);
	if (null != clone.peerctx) peerctx = (AsadObjectContext) clone.peerctx.copy();
	if (null != clone.initialctx) initialctx = (AsadObjectContext) clone.initialctx.copy();
	this.offset = clone.offset;
	this.doPermissionChecking = clone.doPermissionChecking;
    }

		
    protected PeerServerContext(Hashtable environment,
			      CompositeName base,
			      AsadObjectContext ctx,
			      Name offset)
		throws NamingException {
	super(environment, base);

	// A null or empty offset means ctx already is the target context. Any other offset keeps ctx
	// as the initial context, to be resolved later.
	if (offset == null || offset.isEmpty()) {
	    peerctx = ctx;
	    this.offset = null;
	} else {
	    this.offset = offset;
	    initialctx = ctx;
	}
    }

	/**
	 * Delegates to the peer or initial context.
	 * @return
	 * @throws NamingException
	 */
	public String remoteTFNHost() throws NamingException {
		return getOtherAsadContext().remoteTFNHost();
	}
		
	/**
	 * Delegates getAsadObject() to the equivalent context.
	 * @throws NamingException
	 */
	public AsadObject getAsadObject() throws NamingException {
		return getEquivalentAsadContext().getAsadObject();
	}

	/**
	 * Delegates setAsadObject(asadobject) to the equivalent context.
	 * @throws NamingException
	 */
	public AsadObject setAsadObject(AsadObject that) throws NamingException {
		return getEquivalentAsadContext().setAsadObject(that);
	}

	/**
	 * Delegates verifyProperties() to the peer or initial context.
	 * @throws NamingException
	 */
	public void verifyProperties() throws NamingException {
		getOtherAsadContext().verifyProperties();
	}

	/**
	 * Delegates ping() to the peer or initial context.
	 * @throws NamingException
	 */
	public void ping() throws NamingException {
		getOtherAsadContext().ping();
	}

	/**
	 * Closes the peer AsadContext immediately, if there is one.
	 */
	public void closeNow() throws NamingException {
		// An instance whose offset has not been resolved has a null peerctx, so nothing is closed
		// and initialctx is left open.
		if(peerctx instanceof AsadContext) ((AsadContext) peerctx).closeNow();
	}

    protected String getPropertyProtocolName() { return "asad"; }

    protected AsadObjectContext getOtherAsadContext() throws NamingException {
	// Before resolution this gives initialctx, so callers must also pass their names through
	// peerName to add the offset.
	return peerctx != null ? peerctx : initialctx;
    }

    protected AsadObjectContext getEquivalentAsadContext()
		throws NamingException {
	// Precondition: initialctx is non-null whenever peerctx is null, which the constructor
	// guarantees. The lookup runs only once per instance. Clearing offset makes later peerName
	// calls return names unchanged; for example, with offset a/b, the name c goes to initialctx as
	// a/b/c before resolution and to the resolved peer as c afterwards.
	if (peerctx == null) {
	    peerctx = (AsadObjectContext)initialctx.lookup(offset);
	    initialctx = null;
	    offset = null;
	}

	return peerctx;
    }

    Context peerContext() throws NamingException {
	return getOtherAsadContext();
    }
    
    DirContext peerDirContext() throws NamingException {
	return getOtherAsadContext();
    }

    Name peerName(Name n) throws NamingException {
	// The clone is needed because addAll changes its receiver; without it the stored offset would
	// grow on every call.
	return offset == null ? n : ((Name)offset.clone()).addAll(n);
    }

    public Object addToEnvironment(String key, Object value)
		throws NamingException {
	// The peer is updated before the local environment, so if the peer throws, this context's
	// environment stays unchanged.
	peerContext().addToEnvironment(key, value);
	return super.addToEnvironment(key, value);
    }

    public Object removeFromEnvironment(String key) throws NamingException {
	peerContext().removeFromEnvironment(key);
	return super.removeFromEnvironment(key);
    }

    public Object lookup(Name name) throws NamingException {
	// An empty name resolves the peer before the inherited lookup runs, so the context it hands
	// back refers to the resolved peer instead of initialctx plus offset.
	if (isEmpty(name)) getEquivalentAsadContext();
	return super.lookup(name);
    }

	public Object lookupLink(Name name) throws NamingException {
		if (isEmpty(name)) getEquivalentAsadContext();
		return super.lookupLink(name);
	}

    /*
     * Permission checking is conditional: it is done only when the
     * "provider.checkPermission" property is set. The setting is read once
     * and cached.
     */

    public void checkPermission(int operation,
				Name name1, Object objectOrAttribute,
				Attributes attrs,
				Name name2, Object o,
				Attributes a,
				Continuation c)
		throws NamingException {
	// The property is read only on the first call. Because the copy constructor carries the cached
	// value over, copies never read it again.
	if (doPermissionChecking == null) {
	    boolean value = getPropertyBoolean("provider.checkPermission",
					       false);

	    doPermissionChecking = value ? Boolean.TRUE : Boolean.FALSE;
	}
	// When the setting is false, every permission check is skipped silently and no exception is
	// thrown.
	if (doPermissionChecking.booleanValue())
	    super.checkPermission(operation,
				  name1, objectOrAttribute, attrs,
				  name2, o, a,
				  c);
    }

    /*
     * Actual operations that implement naming and directory services,
     * delegated to the peer context under the offset name.
     */

    protected Object pc_lookup(CompositeName n, Continuation c)
		throws NamingException {
	// For an empty name the result is a copy of this context, made after resolution so that the
	// copy constructor copies the resolved peerctx.
	if (n.isEmpty()) {
	    getEquivalentAsadContext();
	    return this.copy();
	} else {
	    checkPermission(1, n, null, null, null, null, null, c);
	    return peerContext().lookup(peerName(n));
	}
    }

	protected Object pc_lookupLink(CompositeName n, Continuation c)
		throws NamingException {
	if (n.isEmpty()) {
	    getEquivalentAsadContext();
	    return this.copy();
	} else {
	    checkPermission(1, n, null, null, null, null, null, c);
	    return peerContext().lookupLink(peerName(n));
	}
    }

    protected void pc_bind(CompositeName n, Object o, Continuation c)
		throws NamingException {
	checkPermission(64, null, null, null, n, o, null, c);
	peerContext().bind(peerName(n), o);
    }

    protected void pc_bind(CompositeName n, Object o,
			   Attributes a, Continuation c)
	throws NamingException {
	checkPermission(64, null, null, null, n, o, a, c);
	peerDirContext().bind(peerName(n), o, a);
    }
    
    protected void pc_rebind(CompositeName n, Object o, Continuation c)
		throws NamingException {
	// The name n is passed both as the existing name and as the target of the new binding, along
	// with the object.
	checkPermission(96, n, null, null, n, o, null, c);
	peerContext().rebind(peerName(n), o);
    }

    protected void pc_rebind(CompositeName n, Object o,
			     Attributes a, Continuation c)
	throws NamingException {
	checkPermission(96, n, null, null, n, o, a, c);
	peerDirContext().rebind(peerName(n), o, a);
    }

    protected void pc_unbind(CompositeName n, Continuation c)
		throws NamingException {
	checkPermission(128, n, null, null, null, null, null, c);
	peerContext().unbind(peerName(n));
    }

    
    protected void pc_rename(CompositeName n, CompositeName nn,
			     Continuation c) 
		throws NamingException {
	// Both the old and the new name get the offset prefix, so a rename stays inside the subtree
	// under the offset.
	checkPermission(256, n, null, null, nn, null, null, c);
	peerContext().rename(peerName(n), peerName(nn));
    }

    protected NamingEnumeration pc_list(CompositeName n, Continuation c)
		throws NamingException {
	// This context is passed as the object argument, and the same is done for listBindings and
	// search.
	checkPermission(2, n, this, null, null, null, null, c);
	return peerContext().list(peerName(n));
    }

    protected NamingEnumeration pc_listBindings(CompositeName n, Continuation c)
		throws NamingException {
	checkPermission(4, n, this, null, null, null, null, c);
	return peerContext().listBindings(peerName(n));
    }

    protected void pc_destroySubcontext(CompositeName n, Continuation c)
		throws NamingException {
	checkPermission(128, n, null, null, null, null, null, c);
	peerContext().destroySubcontext(peerName(n));
    }

    protected Context pc_createSubcontext(CompositeName n, Continuation c)
		throws NamingException {
	checkPermission(64, null, null, null, n, null, null, c);
	return peerContext().createSubcontext(peerName(n));
    }

    protected DirContext pc_createSubcontext(CompositeName n,
					     Attributes attrs,
					     Continuation c)
		throws NamingException {
	checkPermission(64, null, null, null, n, null, null, c);
	return peerDirContext().createSubcontext(peerName(n), attrs);
    }

    protected Attributes pc_getAttributes(CompositeName n,
				       String[] ids,
				       Continuation c)
		throws NamingException {
	checkPermission(1, n, null, null, null, null, null, c);
	return peerDirContext().getAttributes(peerName(n), ids);
    }

    protected DirContext pc_getSchema(CompositeName n,
				      Continuation c)
    throws NamingException {
	// The schema reads make no call to checkPermission; they only map the name and forward it.
	return peerDirContext().getSchema( peerName(n) );
    }

    protected DirContext pc_getSchemaClassDefinition(CompositeName n,
						     Continuation c)
    throws NamingException {
	return peerDirContext().getSchemaClassDefinition( peerName(n) );
    }

    protected void pc_modifyAttributes(CompositeName n,
				       int modOp,
				       Attributes attrs,
				       Continuation c)
		throws NamingException {
	checkPermission(32, n, null, null, n, null, null, c);
	peerDirContext().modifyAttributes(peerName(n), modOp, attrs);
    }

    protected void pc_modifyAttributes(CompositeName n,
				       ModificationItem[] mods,
				       Continuation c)
		throws NamingException {
	checkPermission(32, n, null, null, n, null, null, c);
	peerDirContext().modifyAttributes(peerName(n), mods);
    }

    protected NamingEnumeration pc_search(CompositeName n,
					  String filter, Object[] filterArgs,
					  SearchControls cons,
					  Continuation c)
		throws NamingException {
	checkPermission(8, n, this, null, null, null, null, c);
	return peerDirContext().search(peerName(n), filter, filterArgs, cons);
    }

    protected NamingEnumeration pc_search(CompositeName n,
					  Attributes matchAttrs,
					  String[] attrsToReturn,
					  Continuation c)
		throws NamingException {
	checkPermission(8, n, this, null, null, null, null, c);
	return peerDirContext().search(peerName(n), matchAttrs, attrsToReturn);
    }

    /*
     * Event support. Listeners are wrapped so that events appear to come
     * from this context, and registered on the equivalent ASAD context.
     */

    public void addNamingListener(Name target, String filter,
				  Object[] filterArgs, SearchControls cons,
				  NamingListener l)
		throws NamingException {
	BaseListener wrapper;

	// The combined case has to be tested first, because a listener that implements both interfaces
	// would otherwise get an ObjectListener and lose namespace events. A listener that implements
	// neither interface is refused.
	if (l instanceof ObjectChangeListener &&
	    l instanceof NamespaceChangeListener)
	    wrapper = new ComboListener();
	else if (l instanceof ObjectChangeListener)
	    wrapper = new ObjectListener();
	else if (l instanceof NamespaceChangeListener)
	    wrapper = new NamespaceListener();
	else
	    throw operationNotSupported(target);

	// This check has no continuation to pass, so null is used in its place.
	checkPermission(16, target, null, null, null, null, null, null);

	try {
	    // Registration always goes to the resolved peer, which forces resolution here, so target
	    // is taken relative to that peer.
	    EventDirContext c = getEquivalentAsadContext();
	    wrapper.setListener(l);
	    wrapper.setSource(c);
	    // The wrapper is registered before it is recorded; if registration throws, the wrapper is
	    // never added to listeners.
	    c.addNamingListener(target, filter, filterArgs, cons, wrapper);
	    if (listeners == null)
		listeners = new Vector(2);
	    listeners.addElement(wrapper);
	} catch (ClassCastException e) {
	    throw namingException(OperationNotSupportedException.class, e,
				  null);
	}
    }

    public void removeNamingListener(NamingListener l)
		throws NamingException {
	if (listeners == null)
	    return;

	// The loop scans from the newest entry backwards and removes only the first wrapper holding
	// the same listener instance. A listener that was added twice therefore needs two calls to be
	// fully removed.
	for (int i = listeners.size() - 1; i >= 0; i--) {
	    BaseListener wrapper = (BaseListener)listeners.elementAt(i);
	    if (wrapper.listener == l) {
		// The wrapper is deregistered from the context recorded by setSource, which may no longer
		// be this instance's current peer.
		wrapper.source.removeNamingListener(wrapper);
		listeners.removeElement(wrapper);
		// do only first one.
		return;
	    }
	}
    }

    /**
     * Passes each event on to the wrapped listener. Both setListener and setSource must be called
     * before the wrapper is registered.
     */
    class BaseListener implements NamingListener {
	NamingListener listener;
	EventContext source;

	public void setListener(NamingListener l) {
	    listener = l;
	}

	public void setSource(EventContext c) {
	    source = c;
	}

	protected NamingEvent event(NamingEvent e) {
	    // The event is rebuilt with the outer PeerServerContext as its source, so receivers never
	    // see the peer context.
	    return new NamingEvent(PeerServerContext.this,
				   e.getType(),
				   e.getNewBinding(),
				   e.getOldBinding(),
				   e.getChangeInfo());
	}

	public void namingExceptionThrown(NamingExceptionEvent e) {
	    // Remove the listener once this has been called, since
	    // it should be snuffed after it gets a death notice.
	    listener.namingExceptionThrown(e);
	    // This removes the wrapper from listeners only, so a later removeNamingListener for the
	    // same listener will no longer find it.
	    listeners.removeElement(this);
	}

	public void objectAdded(NamingEvent e) {
	    event(e).dispatch(listener);
	}

	public void objectRemoved(NamingEvent e) {
	    event(e).dispatch(listener);
	}

	public void objectRenamed(NamingEvent e) {
	    event(e).dispatch(listener);
	}

	public void objectChanged(NamingEvent e) {
	    event(e).dispatch(listener);
	}
    }

    /**
     * The interface alone decides which events the peer delivers to this wrapper; all handling
     * comes from BaseListener.
     */
    class ObjectListener extends BaseListener
		implements ObjectChangeListener {
	// All is inherited.
    }

    class NamespaceListener extends BaseListener
		implements NamespaceChangeListener {
	// All is inherited.
    }

    class ComboListener extends BaseListener
		implements ObjectChangeListener, NamespaceChangeListener {
	// All is inherited.
    }

	public boolean isPrivileged() throws NamingException {
		// Before resolution this asks initialctx, not the context under the offset.
		return getOtherAsadContext().isPrivileged();
	}
}
