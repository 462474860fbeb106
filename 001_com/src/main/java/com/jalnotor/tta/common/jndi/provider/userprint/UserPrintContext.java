package com.jalnotor.tta.common.jndi.provider.userprint;

import com.jalnotor.cid.event.AbstractEventDispatcher;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.extensions.IndexedNamingListener;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.search.Filter;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.util.event.SimpleNamingListener;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.printing.PrintLogPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;

/**
 * This class takes a single user and reflects their Print Jobs as bindings
 *  
 */
public class UserPrintContext extends SimplePartialCompositeContext {

	// Client-side status monitoring of views. We only need a single StatusMonitor,
	// but we can't create it until it is needed. So we create it lazily when the first
	// UserPrintContext is constructed. We'll require a sync on
	// a particular object before we create the StatusMonitor.
	private static volatile StatusMonitor statusMonitor = null;

	/** Computed attributes objectClass, status
      */
    private static final Attribute OBJECTCLASS = 
    	new BasicAttribute(AttributeNames.LCOBJECTCLASS,"tfncomponent");
	
	//----------------------------------------------------------
	// Indexes and names to services that provide the data
	//----------------------------------------------------------
	
	/** TFN username that is searched for in the print jobs object class
	 * 
	 */
	private String tfnUser;
	
	/** Views ctx to search
	 * 
	 */
	private EventDirContext viewsCtx;
	
	/** Name of the views ctx print job objects
	 * 
	 */
	private CompositeName viewsRoot;
	
	/** Filter used when searching the views ctx for the user's print jobs
	 * 
	 */
	private String viewsFilter;
	
	/** Filter arguments used when searching the views ctx for the user's print jobs
	 * 
	 */
	private Object[] viewsArgs;
	
	/** Search controls used when searches the view ctx for the user's print jobs
	 * 
	 */
	private SearchControls viewsCtrls;
	
	//----------------------------------------------------------
	// Internal classes used to describe data used for events
	//----------------------------------------------------------
	
	// Use a vector to list listeners, so that it can be indexed
	private final Vector listeners = new Vector();
	
	/** Class used to reference all the needed pieces for eventing.
	 * 
	 */
	class ListenerAdaptor {
		NamingListener listener;
		MonitorListener monitorListener;
		RelayEventDispatcher viewsListener;
		String viewsListenerFilter;
		Object[] viewsListenerArgs;
		
		ListenerAdaptor(NamingListener listener) {
			this.listener = listener;
		}
		
		void register( MonitorListener monitorListener, RelayEventDispatcher viewsListener, 
			String viewsListenerFilter, Object[] viewsListenerArgs ) throws NamingException {
			
			try {
				if ( monitorListener != null ) {
					// The shared monitor is created by the first constructor, so it is assumed to
					// exist before any listener registers here.
					statusMonitor.registerMonitorListener(monitorListener);
					
					this.monitorListener = monitorListener;
				}
				
				if ( viewsListener != null ) {
					// Holding the relay's lock while it is attached keeps events from reaching it
					// before its fields are set, since event handling and load synchronise on the
					// same relay.
					synchronized( viewsListener ) {
						viewsCtx.addNamingListener("", viewsListenerFilter, viewsListenerArgs, viewsCtrls, viewsListener);
						
						this.viewsListener = viewsListener;
						this.viewsListenerFilter = viewsListenerFilter;
						this.viewsListenerArgs = viewsListenerArgs;
					}
				}
				
				// Object scoped listeners have no views listener to load
				if ( this.viewsListener != null ) {
					// The first load only seeds the prior state; passing false means existing
					// print jobs raise no add events.
					this.viewsListener.load(false);
				}
				
				// The adaptor is listed only after every step has worked, so a failed registration
				// never leaves a partial entry.
				listeners.addElement(this);
			} catch (NamingException ne) {
				// On any failure, whatever was attached so far is undone before the exception is
				// rethrown to the caller.
				deregister();
				throw ne;
			} catch (RuntimeException re) {
				deregister();
				throw re;
			}
		}
		
		void deregister() throws NamingException {
			
			if( monitorListener != null ) statusMonitor.deregisterMonitorListener(monitorListener);
			
			if( viewsListener != null ) {
				// Indicate viewsListener is no longer to be used
				RelayEventDispatcher l = viewsListener;
				viewsListener = null;
				
				// Now remove the events we've registered for
				viewsCtx.removeNamingListener(l);
			}
			
			listeners.removeElement(this);
			
			// This also drops the client listener from the base context, so one failure ends every
			// registration for this adaptor.
			removeListener(listener);
		}
	}
	
	/** Class used as an event handler
	 * 
	 */
	class RelayEventDispatcher extends SimpleNamingListener implements IndexedNamingListener {
		NamingListener listener;
		ListenerAdaptor adaptor;	// Access to state we need to respond to exception events
		// Need to track prior state to generate our own object add/remove/change events
		Hashtable state = new Hashtable(3);
		private LogEvent logEvent;
		
		public synchronized void load(boolean synthEvents) throws NamingException {
			// Note routine is synchronised to both prevent concurrency with
			// event delivery (viewsListener is locked before adding so no need to synchronise)
			// and other searches.
			Hashtable current=state;
			// The old map is swapped out first; whatever is still left in it after the listing
			// counts as removed.
			state = new Hashtable(3);
			
			try {
				NamingEnumeration en = getViewsListing();
				while ( en.hasMore() ) {
					SearchResult sr = (SearchResult)en.next();
					// Note may need to roll back if an exception occurs
					CompositeName vn = convertName(new CompositeName(sr.getName()));
					String key = vn.toString();
					AttributeBinding r = new AttributeBinding(key,null,sr.getAttributes(),true);
					state.put(key, r);
					// Removing the key from the prior snapshot marks it as still present, so only
					// missing jobs remain for the finally block.
					AttributeBinding old = (AttributeBinding)current.remove(key);
					// We only note changed attributes binding if not equal
					if (synthEvents && !r.equals(old)) {
						synthasiseEvent(old, r, listener);
					}
				}
			} catch ( PartialResultException e ) {
				// Partial results are tolerated; jobs not yet reached in the listing are kept
				state.putAll(current);
				current.clear();
			} catch ( NamingException e ) {
				// A failed listing keeps the jobs not yet reached, and none is reported removed
				state.putAll(current);
				current.clear();
				throw e;
			} finally {
				// Jobs still left in the prior snapshot are reported as removed.
				if ( current != null && synthEvents ) {
					Enumeration os = current.elements();
					while( os.hasMoreElements() ) {
						AttributeBinding b = (AttributeBinding)os.nextElement();
						synthasiseEvent(b, null, listener);
					}
				}
			} 
		}
		
		public void namingExceptionThrown(NamingExceptionEvent evt) {
			
			// Relays built outside addNamingListener have no adaptor, so exception events are
			// ignored for them.
			if (adaptor==null) {
				return;
			}

			// Only handle if qualifies for synchronisation
			// If the viewslistener has been set to null, we must be running
			// synchronised due to calling viewsCtx.removeNamingListener
			// so there will be no explicit problem with attempting to
			// re-register the viewsListener as a result of the source of the
			// naming event being disconnected.
			if( adaptor.viewsListener == null ) {
				return;		// no reconnection needed
			}

			try {
				// Re-register the viewsListener and load the current state
				viewsCtx.addNamingListener("", adaptor.viewsListenerFilter, adaptor.viewsListenerArgs, viewsCtrls, this);
				// After reconnecting, a load with events reports any changes missed while the
				// connection was down.
				load(true);
			} catch ( NamingException e ) {
				// Log error
				// We'll fail to load new state if required.
				logEvent = PrintLogPolicy.POLICY.viewsListenerErrorEvent();
				if (logEvent.test()) {
					PrintLogPolicy.POLICY.viewsListenerErrorMessage(e);
				}
				
				// Flow out the exception to our client listener and kill all our helpers
				try {
					// Clearing the field first stops the deregister below from re-entering this
					// path through a second exception event.
					adaptor.viewsListener = null;
					
					convertExceptionEvent(evt).dispatch(listener);
					
					adaptor.deregister();
				} catch ( NamingException e1 ) {
					// Log error
					// There's nothing much we can do in reply to an error re-throwing an exception.
					logEvent = PrintLogPolicy.POLICY.eventForwardingErrorEvent();
					if (logEvent.test()) {
						PrintLogPolicy.POLICY.eventForwardingErrorMessage(e1);
					}
				}
			}
		}
		
		public void unhandledNamingEvent(NamingEvent evt) {
			// Convert and extract old and new bindings
			evt = convertEvent(evt);
			AttributeBinding oldbinding = (AttributeBinding)evt.getOldBinding();
			AttributeBinding newbinding = (AttributeBinding)evt.getNewBinding();
		
			// Do some routine maintenance on our state
			synchronized(this) {
				switch( evt.getType() ) {
					case NamingEvent.OBJECT_ADDED:
					case NamingEvent.OBJECT_CHANGED:
						state.put(newbinding.getName(), newbinding);
						break;
					case NamingEvent.OBJECT_REMOVED:
						state.remove(oldbinding.getName());
						break;
				}
			}
			
			// Flow it to our client listener (with event type)
			evt.dispatch(listener);
		}
		
		public String getIndexedAttributeName() {
			// Views listeners index on this attribute, so events are matched to this context's
			// user.
			return "scottaprintusername";
		}

		public Object getIndexedAttributeValue() {
			return tfnUser;
		}
	}
	
	class NsChangeEventRelay extends RelayEventDispatcher implements NamespaceChangeListener {
		// Nothing to add
	}
	
	class ObChangeEventRelay extends RelayEventDispatcher implements ObjectChangeListener {
		// Nothing to add
	}

	class NsObEventRelay extends RelayEventDispatcher implements ObjectChangeListener, NamespaceChangeListener {
		// Nothing to add
	}
	
	//----------------------------------------------------------
	// Enumeration class that gets the children print jobs
	//----------------------------------------------------------
	private class LocalPrintEnumeration extends BaseListEnumerator {
		NamingEnumeration viewsEnum;
		
		// Intermediates
		Binding temp;
		SearchResult next;
		String convertedName;
		
		public LocalPrintEnumeration() throws NamingException {
			viewsEnum = getViewsListing();
		}
		
		public boolean hasMore() throws NamingException {
			// Uses hasMoreElements, so listing errors are not raised here.
			return viewsEnum.hasMoreElements();
		}
		
		public Object next() throws NamingException {
			next = (SearchResult)viewsEnum.next();

			// Convert views ctx entry into a suitable name
			convertedName = convertName(new CompositeName(next.getName())).toString();
						
			// We will not be returning the viewBinding but it will have the
			// right structure as an entry, which is all.
			temp = new SearchResult(convertedName, next.getObject(), next.getAttributes());
			return temp;
		}
		
		public void close() throws NamingException {
			viewsEnum.close();
		}
	}
	
	//----------------------------------------------------------
	// Constructors
	//----------------------------------------------------------
	
	/** Constructs the context; it can then be used to find all
	 * 	the user's print jobs.
	 * 	@param environment JNDI environment properties
	 * 	@param parent Parent context
	 * 	@param myName Name of the context as a string
	 * 	@exception NamingException if an error occurs
	 */
	public UserPrintContext(Hashtable environment, SimplePartialCompositeContext parent, String myName) throws NamingException {
		super(environment,parent,myName);
		
		// Remove any environment references which can cause trouble
		getEnvironment().remove("java.naming.spi.CannotProceedException");
		getEnvironment().remove("java.naming.user.context");
		getEnvironment().remove("java.naming.user.fedcontext");
		
		// Lazily create the StatusMonitor on the first need
		if( statusMonitor == null || statusMonitor.getStatus() == null ) {
			synchronized (UserPrintContext.class) {
				if( statusMonitor == null ) {
					statusMonitor = new StatusMonitor();
					statusMonitor.register();
				}
			}
		}
		
		// tfn user and views handling
		tfnUser = environment.get("java.naming.user.fedname").toString();

		viewsCtx = (EventDirContext) getInitialFederationContext(environment).lookup(".../_service/sco/tta/views");
		viewsCtx.removeFromEnvironment("java.naming.spi.CannotProceedException");
		viewsRoot = new CompositeName("_user");
		viewsRoot.add(tfnUser);
		viewsFilter = "(&(objectclass=scottaprintjob)(scottaprintusername={0}))";
		viewsArgs = new Object[] { tfnUser };
		// Subtree scope with no count or time limit, returning objects, and not following links.
		viewsCtrls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, true, false);
	}

	/** Copy constructor
	 * 
	 * 	@param osctx a print context to copy
	 * 	@exception NamingException if an error occurs
	 */
	public UserPrintContext(UserPrintContext osctx) throws NamingException {
		super(osctx);
		tfnUser = osctx.tfnUser;
		viewsCtx = osctx.viewsCtx;
		viewsRoot = osctx.viewsRoot;
		viewsFilter = osctx.viewsFilter;
		viewsArgs = osctx.viewsArgs;
		viewsCtrls = osctx.viewsCtrls;
	}
	
	//----------------------------------------------------------
	// Lookups
	//----------------------------------------------------------
	protected Object f_lookupLink(FlatName name, Continuation continuation) throws NamingException {
		// Check for local lookup
		if ( isEmpty(name) ) {
			// An empty name looks up this context itself and returns a copy.
			return copy();
		}

		CompositeName n = new CompositeName();
		n.add(name.toString());
		return my_lookup(n,continuation);
	}

	protected Attributes f_getAttributes(FlatName name, String attrIds[], Continuation continuation) throws NamingException {
		Attributes a=null;
		
		// Return our own computed attributes
		if ( isEmpty(name) ) {
			a = new BasicAttributes();
			a.put(OBJECTCLASS);
			// The status comes live from the shared monitor, so each call may return a different
			// value.
			a.put(statusMonitor.getStatus());
		} else {
			CompositeName n = new CompositeName();
			n.add(name.toString());
			a = stripAttributes(my_lookup(n,continuation).getAttributes(),attrIds);
		}
		
		return a;
	}

	// Retrieve a list of the user's print jobs
	protected NamingEnumeration f_listBindings(Continuation continuation) throws NamingException {
		return new LocalPrintEnumeration();
	}

	// Unbinding removes the matching print job entry from the views ctx
	protected void f_unbind(FlatName name, Continuation continuation) throws NamingException {
		CompositeName n = new CompositeName();
		n.add(name.toString());
		CompositeName vn = new CompositeName(getViewsName(n,continuation));
		// Construct name of the entry to remove
		CompositeName targetN = (CompositeName)viewsRoot.clone();
		targetN.addAll(vn);
		targetN.add("");
		viewsCtx.unbind(targetN);
	}
	
	//----------------------------------------------------------
	// Event handling
	//----------------------------------------------------------
	public void removeNamingListener( NamingListener listener ) throws NamingException {		
		synchronized(listeners) {
			int i = 0;
			while( i < listeners.size() ) {
				ListenerAdaptor adaptor = (ListenerAdaptor)listeners.elementAt(i);
				// Deregistering removes the adaptor from the list and changes indexes, so the scan
				// starts again from zero.
				if( adaptor.listener == listener ) {
					adaptor.deregister();
					i = 0;
				} else {
					i++;
				}
			}
		}

		// Also null out any listener that we've not registered with someone
		super.removeListener(listener);
	}

	protected void removeListener(NamingListener listener) throws NamingException {
		super.removeListener(listener);
	}
	
	public void addNamingListener(Name name, String filter, Object[] filterArgs, SearchControls ctrls, NamingListener listener) throws NamingException {	
		// Only permit listeners on ""
		if ( !isEmpty(name) ) throw new OperationNotSupportedException("Only listeners to '' allowed");
		
		if( ctrls == null ) ctrls = new SearchControls();
		final EvalFilter eval = new EvalFilter(filter,filterArgs);
		// We filter the original filter using an intermediate filter
		// Get our filter as an EvalFilter
		Filter filter1 = new Filter(viewsFilter, viewsArgs);
		filter1.addLogicalOperand(eval);
		
		// Adaptor tying together the helpers for this listener
		final ListenerAdaptor adaptor = new ListenerAdaptor(listener);
		
		// request we register a listener for the status monitor
		// Only of interest if we're subtree or object scoped, i.e. allow status changes to us
		final MonitorListener monitorListener;
		
		// Status changes concern this context itself, so they apply only when the scope takes in
		// the object and the listener can receive change events.
		if (ctrls.getSearchScope() != SearchControls.ONELEVEL_SCOPE && listener instanceof ObjectChangeListener) {
			final String[] names = new String[1];
			names[0] = "";
			monitorListener = new MonitorListener() {
				public void statusChanged(Attribute prev, Attribute current) {
					Attributes oa = new BasicAttributes(true);
					oa.put(OBJECTCLASS);
					oa.put(prev);
					Attributes na = new BasicAttributes(true);
					na.put(OBJECTCLASS);
					// A removed status arrives as null and leaves the new attributes without it
					if( current != null ) na.put(current);
					// Note we do the filter test here because we already have the current
					// status in same the same form we search for.
					try {
						// An event is sent if the caller's filter matches either the old status or
						// the new one, so moving out of a match is reported too.
						if( eval.evaluate(names,false,oa) || eval.evaluate(names,false,na) ) {
							// Get SearchResult version of attributes that results in correct event dispatch
							SearchResult o = new SearchResult("",null,oa);
							SearchResult n = new SearchResult("",UserPrintContext.this,na);
							new NamingEvent(UserPrintContext.this, NamingEvent.OBJECT_CHANGED, n, o, changeID()).dispatch(listener);
						}
					} catch ( NamingException e ) {
						// Evaluation error; no event is dispatched
					}
				}
			};
		} else {
			monitorListener = null;	// Do not need one
		}

		// Add the viewsListener if anything other than OBJECT level search
		// Select the type based on the supported listeners.
		RelayEventDispatcher viewsListener = null;	// set to allow no views support
		// Object scope sets up no views relay, since print jobs are children of this context.
		if (ctrls.getSearchScope() != SearchControls.OBJECT_SCOPE) {
			if ( listener instanceof NamespaceChangeListener && listener instanceof ObjectChangeListener ) {
				viewsListener = new NsObEventRelay();
			} else if ( listener instanceof NamespaceChangeListener ) {
				viewsListener = new NsChangeEventRelay();
			} else if ( listener instanceof ObjectChangeListener ) {
				viewsListener = new ObChangeEventRelay();
			} else {
				// A listener that takes neither namespace nor object events cannot be relayed, so
				// it is refused.
				throw new OperationNotSupportedException();
			}
			
			viewsListener.listener = listener;
			viewsListener.adaptor = adaptor;
		}

		// Perform additional fault tolerant activities as a group of operations
		Vector x = new Vector();
		// The combined filter is rewritten as a search string plus arguments for the views
		// context.
		String lcFilter = filter1.formatAsRFC2254Search(x);
		Object[] lcArgs = new Object[x.size()];
		x.copyInto(lcArgs);
		adaptor.register(monitorListener, viewsListener, lcFilter, lcArgs);		

		// Finally make sure we have a tail in the listeners list
		super.addListener(name, filter, filterArgs, ctrls, listener, null);
	}
	
	// Given a snapshot of prior state, distil out what we can
	// Note we log the new state, so an explicitly disconnect can
	// pick-up an appropriate conclusive state and notify listeners

	void synthasiseEvent(Binding old, Binding updated, final NamingListener listener) throws NamingException {
		if (old==null && updated==null) {
			return;
		} else {
			final int type;

			if (old==null) {
				type = NamingEvent.OBJECT_ADDED;
			} else if (updated==null) {
				type = NamingEvent.OBJECT_REMOVED;
			} else {
				type = NamingEvent.OBJECT_CHANGED;
			}
			
			final NamingEvent evt  = new NamingEvent(this,type,updated,old,changeID());
			// Launch quick background processor to flow event without
			// holding any possible locks, that would have a potential
			// for deadlock on the originating naming service.
			// Note that the entirety of the construction above that accesses
			// state relating to the generation of the event will be run synchronised
			// but this background work will be run asynchronously and will thus
			// not hold any locks.
			ServerPolicy.getServerPolicy().getBackgroundWorkQueue().push(new AbstractEventDispatcher(evt) {
				public void dispatch() {
					evt.dispatch(listener);
				}
			});
		}
	}

	NamingExceptionEvent convertExceptionEvent(NamingExceptionEvent o) {
		return new NamingExceptionEvent(this, o.getException());
	}
	
	NamingEvent convertEvent(NamingEvent e) {
		SearchResult old = (SearchResult)e.getOldBinding();
		SearchResult sn = (SearchResult)e.getNewBinding();
		// The names n and o are swapped here, but the NamingEvent argument order puts new before
		// old, so bindings keep their meaning.
		SearchResult n = convertEventBinding(old,e);
		SearchResult o = convertEventBinding(sn,e);
		return new NamingEvent(this, e.getType(), o, n, e.getChangeInfo());
	}
	
	SearchResult convertEventBinding(SearchResult from, NamingEvent e) {
		SearchResult r = from;
		
		if( r != null ) {
			try {
				CompositeName n1 = new CompositeName(r.getName());
				CompositeName n = convertName(n1);
				r = new AttributeBinding(n.toString(), r.getObject(), r.getAttributes());
			} catch ( NamingException ne ) {
				// use the binding as supplied
			}
		}
		
		return r;
	}
	
	/**
	 * Keeps only the last part of the name; for example a/b/job7 becomes job7.
	 */
	private CompositeName convertName(CompositeName name) throws NamingException {
		// TODO: May need to catch problems caused by selection within viewsRoot bravely moving deeper in the name tree.
		CompositeName n;
		n = new CompositeName();
		n.add(name.get(name.size()-1));
		return n;
	}
	
	//---------------------------------------------------------
	// Routines providing access to our data
	//---------------------------------------------------------

	// This routine may be called to determine what the
	// namespace equivalent of this name is.
	private String getViewsName(CompositeName compositeName, Continuation c) throws NamingException {
		SearchResult result = my_lookup(compositeName,c);
		return result.getName();
	}
	
	private NamingEnumeration getViewsListing() throws NamingException {
		NamingEnumeration ne;
		try {
			ne = viewsCtx.search(viewsRoot, viewsFilter, viewsArgs, viewsCtrls);
		} catch ( NameNotFoundException e ) {
			// A user without print jobs has no entry in the views, so the listing is empty; any
			// other failure of the search reaches list and load as an error.
			ne = BaseListEnumerator.EMPTY_ENUMERATION;	// gracefully empty
		}
		return ne;
	}
	
	private SearchResult my_lookup(CompositeName n, Continuation c) throws NamingException {
		final String filter1 = "(&(objectclass=scottaprintjob)(scottaprintusername={0})(scottaprinttfnname={1}))";

		final Object[] filterArg1  = new Object[2];

		filterArg1[0] = tfnUser;
		// Only the first name part is matched against the job name; further parts are ignored.
		filterArg1[1] = n.get(0);

		NamingEnumeration ne = viewsCtx.search(viewsRoot, filter1,filterArg1, viewsCtrls);
		try {
			// Only the first match is used; any more matches are not read.
			if( ne.hasMore() ) {
				return (SearchResult)ne.next();
			}
		} finally {
			ne.close();
		}
		
		throw namingException(NameNotFoundException.class,"Name: " + n.toString(),c);
	}
}
