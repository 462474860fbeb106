/*
 * Exposes a tree of webtop objects as a JNDI directory context: each context wraps one
 * WebtopObject, lazily builds a table of children, and builds each entry's attributes from the
 * object's backing directory entry plus session data read from a separate views context. Lookup,
 * listing and child attribute reads all go through loadChildren, whose cached table is dropped by
 * unloadChildren when environment flags change or a listener sees the tree change. A one-level
 * naming listener gets a snapshot of search results, which a ViewsListener on the views store and,
 * optionally, a WebtopListener on the webtop model share and diff against to dispatch added,
 * changed and removed NamingEvents. The flatten, truncate and addOrphanedSessions flags are read
 * from the environment at the root; flatten and truncate are copied into child contexts.
 */
package com.jalnotor.tta.common.jndi.provider.webtop;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.PermissivePolicy;
import com.jalnotor.jndi.extensions.IndexedNamingListener;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.search.Filter;
import com.jalnotor.jndi.toolkit.provider.BaseContext;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.Attributisable;
import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.NameContextPair;
import com.jalnotor.jndi.toolkit.utils.Schema;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;
import com.jalnotor.tta.common.asadutils.AsadFeatureListUtils;
import com.jalnotor.tta.common.connection.raw.INegotiateContext;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.webtop.WebtopChangeEvent;
import com.jalnotor.tta.server.webtop.WebtopChangeListener;
import com.jalnotor.tta.server.webtop.WebtopContainer;
import com.jalnotor.tta.server.webtop.WebtopExceptionEvent;
import com.jalnotor.tta.server.webtop.WebtopLogPolicy;
import com.jalnotor.tta.server.webtop.WebtopObject;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;

public class WebtopContext extends SimplePartialCompositeContext
{
	private static final String APP_OBJECTCLASS = "scottawebtopapplication";
	private static final String WIN_OBJECTCLASS = "scottawebtopwindowsapplication";

    public static final String NOT_CLASSIC = "showonclassic=no";

	/**
	 * Attribute ids kept by f_getAttributes when the caller passes a null id list, unless the
	 * "provider.webtop.donotstripattributes" property is true.
	 */
	private static final String[] sm_WantedAttributes = new String[] {
			"cn",
			"objectClass",
            "scottaicon",
			"scottawebtopobjectname",
			"scottawebtopobjectclass",
			"scottaappletwidth",
			"scottaappletheight",
			"scottaapplicationplacement",
			"scottadisplayenginepage",
			"scottafullscreen",
			"scottascalable",
			"scottafilepath",
			"scottasessionstate",
			"scottasuspend",
			"scottasessionid",
			"scottamaxinstances",
			"scottaoutofplace",
			"scottacgipassthrough",
			"scottalocation",
			"scottaarguments",
			"scottatrylocalwindowsapplication",
			"scottawindowsapplicationserver",
            "scottahosts",
			"scottatransport",
			"scottantdomain"
	};

    /**
     * Used by environmentChangedEvent when the negotiate context in the environment does not
     * report the "ENS Webtop Events" feature.
     */
    private static final boolean DEFAULT_USE_WEBTOP_MODEL_EVENTS = true;

	/**
	 * Decides whether addNamingListener also registers a WebtopListener on the webtop model as
	 * well as the views listener.
	 */
	private boolean useWebtopModelEvents;
    private WebtopObject webtopObject;
    /**
     * Child name to either a WebtopContext or, in flattened mode, a WebtopEntry attribute
     * snapshot; null means not loaded yet, so loadChildren rebuilds it on the next access.
     */
    private Hashtable children;
    /**
     * Names of containers already merged into this level in flattened mode, so a container met
     * again during the same load is not walked twice.
     */
    private HashSet<String> skipped;
    /**
     * Source names collected from the wrapped object and, in addChildren, from every further
     * object seen under the same child name; reported as "scottawebtopobjectsources".
     */
    private Vector 	webtopSources 	= new Vector(2);
    private boolean flatten;
    private boolean truncate;
    private boolean addOrphanedSessions;
    /**
     * AdaptiveListener instances registered through addNamingListener; one client listener can own
     * two entries, a ViewsListener and a WebtopListener.
     */
    private Vector listeners;
    /**
     * Views context resolved once by getViewsContext and reused for session searches and session
     * listeners.
     */
    private EventDirContext viewsInitialCtx;

    /**
     * Base for the adapters that turn back-end change notifications into JNDI NamingEvents for one
     * client listener. It keeps the search that defined the listener's view and a table of its
     * results keyed by lower-cased name; subclasses share that table, so every access to it is
     * synchronized on objs.
     */
    abstract class AdaptiveListener
    {
        protected final Hashtable objs;
        protected NamingListener listener;
        Name sName;
        String sFilter;
        Object[] sFilterArgs;
        SearchControls sControls;
        protected boolean reregister = true;
        SearchControls objectCons;

        public AdaptiveListener(NamingListener listener, Hashtable objs,
                                Name sName, String sFilter,
                                Object[] sFilterArgs, SearchControls sControls)
        {
            this.listener = listener;
            this.objs = objs;
            this.sName = sName;
            this.sFilter = sFilter;
            this.sFilterArgs = sFilterArgs;
            this.sControls = sControls;
            // Same returned attributes and flags as the listener's search but OBJECT_SCOPE, so a
            // single changed entry can be re-read on its own in webtopChanged.
            this.objectCons = new SearchControls (SearchControls.OBJECT_SCOPE, 0, 0,
            		sControls.getReturningAttributes(), sControls.getReturningObjFlag(),
            		sControls.getDerefLinkFlag());
        }

        public boolean represents(NamingListener listener)
        {
            // Identity comparison, so removeNamingListener matches only the exact listener
            // instance that was registered.
            return this.listener == listener;
        }

        public abstract void deregister() throws Exception;

        public boolean isEqual(SearchResult sr1, SearchResult sr2)
        {
            // Two results are treated as equal when their attribute sets are equal; names and
            // bound objects are ignored.
            return sr1.getAttributes().equals(sr2.getAttributes());
        }

        /**
         * Re-runs the listener's search and diffs it against the previous snapshot: names in the
         * new results but not in the old one give OBJECT_ADDED, names in both with different
         * attributes give OBJECT_CHANGED, and names left only in the old snapshot give
         * OBJECT_REMOVED. All events of one call share one change id.
         */
        public void fireChanges()
            throws NamingException
        {
            Long changeID = changeID();

            synchronized (this.objs)
            {
                NamingEnumeration ne
                    = search(this.sName, this.sFilter, this.sFilterArgs,
                             this.sControls);

                // The clone keeps the old snapshot for the diff while objs is refilled with the
                // current results.
                Hashtable prevObjs = (Hashtable)this.objs.clone();

                this.objs.clear();

                // Get current objects
                while (ne.hasMore())
                {
                    SearchResult sr = (SearchResult)ne.nextElement();
                    // Clearing the bound object keeps context instances out of the snapshot and
                    // out of the dispatched events, so comparisons rely on attributes only.
                    sr.setObject(null);
                    // Keys are lower-cased, so a name whose case changes is still matched as the
                    // same entry.
                    String name = sr.getName().toLowerCase();
                    this.objs.put(name, sr);

                    try
                    {
                        // Determine change
                        SearchResult sr2 = (SearchResult)prevObjs.remove (name);

                        // Removing the matched entry from prevObjs leaves only vanished entries in
                        // it for the removal pass below; a failing dispatch for one entry is
                        // swallowed so the rest of the diff still runs.
                        if (sr2 == null)
                        {
                            // Only have newSearchResult: object added
                            new NamingEvent(WebtopContext.this,
                                NamingEvent.OBJECT_ADDED, sr,
                                null, changeID).dispatch(this.listener);
                        }
                        else if (!isEqual(sr2, sr))
                        {
                                // Create NamingEvent and dispatch it rightaway
                                new NamingEvent(WebtopContext.this,
                                NamingEvent.OBJECT_CHANGED, sr,
                                sr2, changeID).dispatch(this.listener);
                        }
                    }
                    catch (Exception nex)
                    {
                        // ignore
                    }
                }

                // Now process removed objects
                Enumeration elem = prevObjs.elements();

                // Anything still in prevObjs was not returned by the new search, so it is reported
                // with the old binding only.
                while (elem.hasMoreElements())
                {
                    SearchResult sr = (SearchResult)elem.nextElement();

                    //  nothing set: object removed
                    new NamingEvent(WebtopContext.this,
                                    NamingEvent.OBJECT_REMOVED, null, sr,
                                    changeID).dispatch(this.listener);
                }
            }
        }
    }

    /**
     * Adapter registered on a WebtopContainer when webtop model events are enabled; it maps model
     * changes to refreshes or single-entry change events, and re-registers itself when the model
     * reports an exception.
     */
    class WebtopListener extends AdaptiveListener
        implements WebtopChangeListener
    {
        WebtopContainer source;

        public WebtopListener(NamingListener listener,
            WebtopContainer source,
            Hashtable objs, Name sName, String sFilter, Object[] sFilterArgs, SearchControls sControls)
        {
            super(listener, objs, sName, sFilter, sFilterArgs, sControls);
            this.source = source;
        }

        /**
         * Handles four cases in order: both objects null means the whole tree changed, a topology
         * change or a rename refreshes only for namespace listeners, and otherwise the snapshot
         * entries for the changed name are re-read one by one. Example: if only newObj is given,
         * named "Mail", the entry "mail" in objs is re-read and an OBJECT_CHANGED event is sent if
         * its attributes differ.
         */
        public void webtopChanged(WebtopChangeEvent evt)
        {
            try
            {
	            WebtopObject oldObj = evt.getOldObject();
	            WebtopObject newObj = evt.getNewObject();

	            String changedName = null;
	            String oldObjName = null;
	            String newObjName = null;

	            // A null object represents the whole object tree
	            if (oldObj == null && newObj == null)
	            {
	                // full refresh, composition of tree mostly changed
	                unloadChildren();
	                // The cached children must be dropped before fireChanges, otherwise the new
	                // search would be answered from the stale table.
	                fireChanges();
	                return;
	            }

	            // Topology changes are only reported to namespace listeners
	            if (evt.isTopologyChange())
	            {
	                // Object-change-only listeners get no event here, since the set of names
	                // changed rather than an entry's attributes.
	                if (listener instanceof NamespaceChangeListener)
	                {
	                    unloadChildren();
	                    fireChanges();
	                }
	                return;
	            }

	            // When both objects are present, the new object's name wins, so changedName is the
	            // post-change name.
	            if (oldObj != null)
	            {
	                oldObjName = oldObj.getName();
	                changedName = oldObjName;
	            }

	            if (newObj != null)
	            {
	                newObjName = newObj.getName();
	                changedName = newObjName;
	            }

	            // a renamed object is only reported to namespace change
	            // listeners, as a full refresh
	            if ((oldObjName != null) && (newObjName != null)
	                && !oldObjName.equals(newObjName))
	            {
	                if (listener instanceof NamespaceChangeListener)
	                {
	                    unloadChildren();
	                    fireChanges();
	                }
	                return;
	            }

	            // One change id is shared by all events fired for this model change.
	            Long changeID = changeID();

	            synchronized (objs)
	            {
	                try
	                {
	                    // Scans the snapshot for entries whose name starts with the changed name.
	                    for (Enumeration elem = objs.elements();
	                         elem.hasMoreElements();)
	                    {
	                        SearchResult changedSearchResult = (SearchResult)elem.nextElement();
	                        Name occupantName = new CompositeName(changedSearchResult.getName());

	                        // The body runs only while the leading components of the stored name
	                        // equal changedName ignoring case; the break after the first
	                        // dispatched event stops any further alert for that entry.
	                        for (int i = 0;
	                             (i < occupantName.size())
	                                 && (occupantName.get(i).equalsIgnoreCase(changedName));
	                             i++)
	                        {
	                            SearchResult newSearchResult;

	                            try
	                            {
	                                // Get data for changed object
	                                WebtopContext ctx = (WebtopContext)lookup(changedSearchResult.getName());

	                                ctx.getWebtopObject().refresh();

	                                // Uses objectCons, so exactly the entry itself is returned
	                                // with the listener's attribute list.
	                                NamingEnumeration ne = ctx.search("", "(objectclass=*)", this.objectCons);
	                                newSearchResult = (SearchResult)ne.next();
	                                newSearchResult.setObject(null);
	                            }
	                            catch (NamingException nex)
	                            {
	                                // drastic reset needed.  Given up finding us
	                                // in the hierarchy.
	                                unloadChildren();
	                                fireChanges();

	                                return;
	                            }

	                            // Use name of previous object to avoid complicated
	                            // names
	                            newSearchResult.setName(changedSearchResult.getName());

	                            // Create and fire the event if search result has changed
	                            if (!isEqual(changedSearchResult, newSearchResult))
	                            {
	                                // The snapshot is updated before dispatch so later diffs
	                                // compare against the attributes the listener has just been
	                                // told about.
	                                objs.put(
	                                    newSearchResult.getName().toLowerCase(),
	                                    newSearchResult);

	                                // Create NamingEvent and dispatch it rightaway
	                                new NamingEvent(WebtopContext.this,
	                                    NamingEvent.OBJECT_CHANGED,
	                                    newSearchResult,
	                                    changedSearchResult, changeID).dispatch(this.listener);

	                                // alert only once.  Avoids possibility of
	                                // multiple alerts for deep read changes
	                                //
	                                break;
	                            }
	                        }
	                    }
	                }
	                catch (NamingException nex)
	                {
	                    // drastic reset needed.  Given up finding us in
	                    // the hierarchy.
	                    unloadChildren();
	                    fireChanges();
	                }
	            }
	        }
	        catch (Exception ex)
	        {
	        }
        }

        /**
         * When the model reports an error the listener tries to register again; if that fails, or
         * reregistration was turned off by deregister, the client listener is removed from this
         * context entirely.
         */
        public void exceptionThrown(WebtopExceptionEvent ex)
        {
            try
            {
                // reregister is cleared by deregister, so an exception arriving after removal does
                // not re-attach the listener.
                if (!reregister)
                {
                    removeNamingListener(listener);
                    return;
                }

                try
                {
                    source.addWebtopListener(this);
                }
                catch (Exception nex)
                {
                    reregister = false;
                    removeNamingListener(listener);
                    return;
                }

                // Now that I've re-registered, force a changed event
                unloadChildren();
                // After re-registering, a full refresh reports whatever changed while the listener
                // was not attached.
                fireChanges();
            }
            catch (NamingException nex)
            {
            }
        }

        /**
         * Clearing reregister first prevents exceptionThrown from adding the listener back once it
         * is being removed.
         */
        public void deregister()
            throws Exception
        {
            reregister = false;
            source.removeWebtopListener(this);
        }
    }

    /**
     * Adapter registered on an EventDirContext; on a naming exception it removes the client
     * listener, and with it every adapter for that listener.
     */
    class AdaptiveNamingListener extends AdaptiveListener
        implements NamingListener
    {
        protected EventDirContext source;

        public AdaptiveNamingListener(NamingListener listener,
            EventDirContext source, Hashtable objs,
            Name sName, String sFilter,
            Object[] sFilterArgs, SearchControls sControls)
        {
            super(listener, objs, sName, sFilter, sFilterArgs, sControls);
            this.source = source;
        }

        /**
         * Goes through WebtopContext.removeNamingListener, so all adapters for the same client
         * listener are deregistered, not just this one.
         */
        public void namingExceptionThrown(NamingExceptionEvent evt)
        {
            try
            {
                removeNamingListener(this.listener);
            }
            catch (NamingException e)
            {
            }
        }

        public void deregister()
            throws Exception
        {
            reregister = false;
            source.removeNamingListener(this);
        }
    }

    /**
     * Listener on the views store for the user's application sessions; each session event is
     * folded into the session-id attribute of the matching list entry in the shared snapshot, so
     * the client sees an OBJECT_CHANGED on the application entry rather than a raw session event.
     */
    class ViewsListener extends AdaptiveNamingListener
        implements NamespaceChangeListener, ObjectChangeListener, IndexedNamingListener
    {
        String vFilter;
        Object[] vFilterArgs;
        String tfnUsername;
        SearchControls vControls;

        public ViewsListener(NamingListener listener,
            EventDirContext source, Hashtable objs, Name sName,
            String sFilter, Object[] sFilterArgs, SearchControls sControls,
            String vFilter, Object[] vFilterArgs, SearchControls vControls,
            String tfnUsername)
        {
            super(listener, source, objs, sName, sFilter, sFilterArgs, sControls);
            this.vFilter = vFilter;
            this.vFilterArgs = vFilterArgs;
            this.vControls = vControls;
            this.tfnUsername = tfnUsername;
        }

        /**
         * Added and changed sessions both carry their state in the new binding and are handled
         * alike by dispatch.
         */
        public void objectAdded(NamingEvent evt)
        {
            SearchResult sr = (SearchResult)evt.getNewBinding();
            dispatch(sr, evt.getChangeInfo());
        }

        public void objectChanged(NamingEvent evt)
        {
            SearchResult sr = (SearchResult)evt.getNewBinding();
            dispatch(sr, evt.getChangeInfo());
        }

        /**
         * A removed session only has an old binding; its recorded action decides whether dispatch
         * adds or drops its id.
         */
        public void objectRemoved(NamingEvent evt)
        {
            SearchResult sr = (SearchResult)evt.getOldBinding();

            // A removed session still marked as created is reported as deleted.
            try
            {
            	Attributes attrs = sr.getAttributes();
			    Attribute a = attrs.get("scottaaction");
			    // A session removed while its action is still "create" is rewritten to "delete",
			    // so dispatch takes its id out of the entry instead of keeping it.
			    if (a != null && a.get().toString().equals("create"))
			    {
			        attrs.put("scottaaction", "delete");
			        sr.setAttributes(attrs);
			    }
            }
            catch(NamingException e)
            {
            }

            dispatch(sr, evt.getChangeInfo());
        }

        public void objectRenamed(NamingEvent evt)
        {
            // no-op
        }

        /**
         * Unless reregistration was turned off, tries to add this listener back on the views
         * context and then runs a full diff; if either step fails the listener is removed and the
         * client is told through the base handler.
         */
        public void namingExceptionThrown(NamingExceptionEvent evt)
        {
            if (!reregister)
            {
                super.namingExceptionThrown(evt);
                return;
            }

            try
            {
                // Registers with the same filter, arguments and controls used by
                // addNamingListener, relative to the views context root.
                source.addNamingListener("", vFilter, vFilterArgs, vControls, this);
            }
            catch (NamingException nex)
            {
                reregister = false;
                super.namingExceptionThrown(evt);
                return;
            }

            try
            {
                fireChanges();
            }
            catch (NamingException nex2)
            {
                try
                {
                    // The refresh failed after re-registering, so the new registration is removed
                    // before the client is told of the failure.
                    source.removeNamingListener(this);
                }
                catch (NamingException nex3)
                {
                }
                finally
                {
                    // Fire the (original) naming exception to the original listener.
                    super.namingExceptionThrown(new NamingExceptionEvent(
                            source, nex2));
                }

                return;
            }
        }

        /**
         * Finds each snapshot entry whose object-name attribute contains the session's application
         * (its vApp name if set, else its app name) and edits a copy of its session-id list by the
         * session's action. Example: an entry with ids {a}; a "create" with id b gives {a, b}; a
         * "delete" of b gives {a}; a "delete" of c, not present, adds c.
         */
        void dispatch(SearchResult sr, Object changeInfo)
        {
        	synchronized(objs)
        	{
	            try
	            {
	                Object vApp = null;

	                // get the vAppName if present on the (existing) session
				    Attribute a = sr.getAttributes().get("sunsgdsessionvappname");
				    // isvApp is true only when the vApp attribute exists and holds a non-empty
				    // string; it later decides whether the vApp name is copied onto the entry.
				    boolean isvApp = a != null ? ((vApp = a.get()) != null ? ((String)vApp).length() != 0 : false) : false;
				    if (a == null || vApp == null || ((String)vApp).length() == 0)
				        vApp = null;

				    // Sessions without an application name, or below without a session id, cannot
				    // be matched and are ignored.
				    if ((a = sr.getAttributes().get("scottasessionappname")) == null)
				        return;
				    String appName = (String)a.get();

				    // Falls back to the application name, so vApp is never null when the entries
				    // are scanned.
				    if ((vApp == null) || (vApp instanceof String && ((String)vApp).length() == 0))
				    {
				        vApp = appName;
				    }

			        if ((a = sr.getAttributes().get("scottasessionid")) == null)
			            return;


			        // The loop puts into objs while iterating it; put on an existing key replaces
			        // the value without changing the key set.
			        Enumeration elem = objs.elements();
			        while (elem.hasMoreElements())
			        {
			        	SearchResult oldSr = (SearchResult)elem.nextElement();
					    Attributes oldAttrs;
					    Attribute b = (oldAttrs = oldSr.getAttributes()).get("scottawebtopobjectname");
					    // contains matches one value of a possibly multi-valued attribute exactly,
					    // so a vApp name must equal an entry's object name.
					    if (b != null && b.contains(vApp.toString()))
					    {
			                // Works on a clone so oldSr keeps the previous attributes for the
			                // comparison and for the event's old binding.
			                Attributes newAttrs = (Attributes)oldAttrs.clone();

			                SearchResult newSr = new SearchResult(oldSr.getName(), null, newAttrs);

			                Attributes attrs = newSr.getAttributes();

			                Attribute oldSIdAttribute;
			                if ((oldSIdAttribute = oldSr.getAttributes().get("scottasessionid")) == null)
			                    oldSIdAttribute = new BasicAttribute("scottasessionid");

			                // The id list is cloned so edits never touch the old entry's
			                // attribute.
			                Attribute sIdAttribute = (Attribute)oldSIdAttribute.clone();
			                String sId = a.get().toString();

					        // If action is delete then change list of app sessions
			                if ((b = sr.getAttributes().get("scottaaction")) == null)
						        continue;

						    // The session's action is copied onto the entry, so the client can see
						    // what last happened to it.
						    String action = b.get().toString();

						    // Save action.
		                    attrs.put(b);

						    // preserve the vApp name
						    if (isvApp)
						    {
						        // Records the vApp name on the entry only when the session really
						        // had one, not when vApp fell back to the app name.
						        b = new BasicAttribute("sunsgdsessionvappname");
						        b.add(vApp);
						        attrs.put(b);
						    }

						    if (action.equals("create") && !sIdAttribute.contains(sId))
						    {
					            sIdAttribute.add(sId);
					            attrs.put(sIdAttribute);
						    }
						    else
						    if (action.equals("delete"))
						    {
						        // A delete for an id that is not listed adds it instead, on the
						        // reading that the create event was missed.
						        if (sIdAttribute.contains(sId))
						        {
						            sIdAttribute.remove(sId);
					                attrs.put(sIdAttribute);
						        }
						        else
						        {
						            // if we missed seeing the create event
						            sIdAttribute.add(sId);
					                attrs.put(sIdAttribute);
						        }
						    }
						    else
						        attrs.put(oldSIdAttribute);

			                // For actions other than create or delete, and for a create whose id
			                // is already listed, the unchanged id list is kept.
			                newSr.setAttributes(attrs);

			                // Only a real difference updates the snapshot and reaches the client,
			                // with the change info of the original views event.
			                if (!isEqual(oldSr, newSr))
			                {
			                    objs.put(newSr.getName().toLowerCase(), newSr);
			                    new NamingEvent(WebtopContext.this,
			                        NamingEvent.OBJECT_CHANGED, newSr,
			                        oldSr, changeInfo).dispatch(listener);
			                }
					    }
				    }
	            }
	            catch (NamingException nex)
	            {
	                // Any naming failure while reading attributes detaches this listener and
	                // reports the error to the client.
	                try
	                {
	                    source.removeNamingListener(this);
	                }
	                catch (NamingException nex2)
	                {
	                }
	                finally
	                {
	                    // Fire the (original) naming exception to the original listener.
	                    super.namingExceptionThrown(new NamingExceptionEvent(
	                            source, nex));
	                }

	                return;
	            }
        	}
        }

		/**
		 * With getIndexedAttributeValue, reports the session-owner attribute and the user name
		 * given at construction, the same pair used in the views filter built by
		 * addNamingListener.
		 */
		public String getIndexedAttributeName() {
			return "scottasessionowner";
		}

		public Object getIndexedAttributeValue() {
			return this.tfnUsername;
		}
    }

    /**
     * Cached namespace id, filled on first use by getNameSpaceID.
     */
    transient String namespaceID; // value of canonical URL


    /**
     * Copy constructor: collections are cloned shallowly, so the copy can reload children
     * independently while entries are shared. The views context is re-obtained through lookup(""),
     * which in JNDI yields a new instance of that same context.
     */
    public WebtopContext(WebtopContext old)
    	throws NamingException
    {
        super(old);
        this.webtopObject = old.webtopObject;
        this.webtopSources = (Vector)old.webtopSources.clone();
        this.flatten = old.flatten;
        this.truncate = old.truncate;
        this.addOrphanedSessions = old.addOrphanedSessions;
        this.useWebtopModelEvents = old.useWebtopModelEvents;
        if(old.children != null)
        	this.children = (Hashtable)old.children.clone();
        if(old.skipped != null)
        	this.skipped = (HashSet)old.skipped.clone();

        if (old.viewsInitialCtx != null)
            this.viewsInitialCtx = (EventDirContext)old.viewsInitialCtx.lookup("");
    }

    /**
     * Children share the parent's flatten and truncate values; only the root reads the
     * environment, and addOrphanedSessions stays false on children.
     */
    protected WebtopContext(Hashtable env, WebtopContext parent,
                            String name, WebtopObject webtopObject)
        throws NamingException
    {
        super(env, parent, name);
        this.webtopObject = webtopObject;
        addSources(webtopObject.getSources());

        // Treat root context specially
        if (parent == null)
        {
            // Reads flatten, truncate and the model-event setting from the environment before the
            // root is used.
            environmentChangedEvent();
            // Drops any CannotProceedException entry carried in the environment so it is not
            // handed on to later operations.
            getEnvironment().remove(javax.naming.spi.NamingManager.CPE);
        }
        else
        {
            this.flatten = parent.flatten;
            this.truncate = parent.truncate;
        }
    }

    /**
     * Resolves the views store lazily through the federated context and caches it; the CPE entry
     * is removed from its environment for the same reason as in the root constructor.
     */
    protected EventDirContext getViewsContext()
        throws NamingException
    {
        if (this.viewsInitialCtx == null)
        {
            this.viewsInitialCtx
                = (EventDirContext)getFederatedContext().lookup(".../_service/sco/tta/views");

            this.viewsInitialCtx.removeFromEnvironment(javax.naming.spi.NamingManager.CPE);
        }

        return this.viewsInitialCtx;
    }

    /**
     * Every operation is allowed here; this context applies no access checks of its own.
     */
    protected IAuthPolicy getAuthPolicy()
    {
    	return PermissivePolicy.PERMISSIVE_POLICY;
    }

    /**
     * Re-reads the flags and drops cached children when any flag changed. addOrphanedSessions is
     * forced false unless flatten is on. Example: flatten=true and no addOrphanedSessions property
     * give addOrphanedSessions=true; flatten=false gives false regardless of the property.
     */
    protected void environmentChangedEvent()
        throws NamingException
    {
        boolean refresh = false;

        boolean value = getPropertyBoolean("flatten",false);
        refresh |= (this.flatten != value);
	    this.flatten = value;

        value = getPropertyBoolean("truncate",false);
        refresh |= (this.truncate != value);
	    this.truncate = value;

	    value = getPropertyBoolean("addOrphanedSessions",true) && this.flatten;
        refresh |= (this.addOrphanedSessions != value);
	    this.addOrphanedSessions = value;

	    // Only a changed flag invalidates the cached table and closes the context, so unchanged
	    // environments keep their loaded children.
	    if(refresh)
	    {
            unloadChildren();
		    close();
        }

        Object negotiateContext = getProperty("lorranix.connection.negotiate");
        String useWebtopModelEventsAsString = null;

        // The model-event setting comes from the negotiate context's feature list; without one, or
        // without the feature, the default applies.
        if ((negotiateContext != null) &&
        	(negotiateContext instanceof INegotiateContext ))
        {
		    useWebtopModelEventsAsString = AsadFeatureListUtils.findInFeatureList (( (INegotiateContext) negotiateContext ).getRequestFeaturelist(),
            		                                                               "ENS Webtop Events"
            		                                                               );
        }

        if (useWebtopModelEventsAsString == null)
        {
        	useWebtopModelEvents = DEFAULT_USE_WEBTOP_MODEL_EVENTS;
        }
        else
        {
        	// Any value other than "true" (ignoring case) turns model events off.
        	useWebtopModelEvents = useWebtopModelEventsAsString.equalsIgnoreCase("true");
        }
    }

    /**
     * Accepts a null array, which adds nothing.
     */
    private void addSources(String[] newSources)
    {
        for(int i=0; newSources != null && i < newSources.length; i++)
			webtopSources.addElement(newSources[i]);
    }
    
    public WebtopObject getWebtopObject()
    {
    	return webtopObject;
    }

    public void verifyProperties()
    {
        // no-op
    }

    protected String getPropertyProtocolName()
    {
        return "webtop";
    }

	/**
	 * Children take their parent's id; the root builds "webtop:" followed by the federated name of
	 * its backing entry. The result is cached in namespaceID.
	 */
	public String getNameSpaceID() throws NamingException
	{
		String nsid;
	    if (namespaceID != null)
        {
		    nsid = namespaceID;
        }
		else
        {
		    BaseContext parent = parentContext();
		    if (parent != null)
	        {
				nsid = (namespaceID = parent.getNameSpaceID());
	        }
	        else
	        {
			    Name name = webtopObject.getJNDIName();
			    DirContext ctx = webtopObject.getJNDIContext();
			    nsid = (namespaceID = "webtop:"+NameContextPair.getFederatedResolvedName(CompositeNameParser.compositeName(name),ctx).getName());
			}
        }
		return nsid;
	}


    /**
     * Forces the next loadChildren call to rebuild the table.
     */
    synchronized void unloadChildren()
    {
        this.children = null;
    }

    /**
     * Returns the cached table or builds it: in flattened mode only the top context lists
     * anything, containers contribute their children, and orphaned sessions are added last so they
     * can be filtered against the children already listed.
     */
    synchronized Hashtable loadChildren(Continuation cont)
        throws Exception
    {
        if (this.children != null)
        {
            return this.children;
        }

        // skipped is reset with children so a rebuild starts with no merged containers.
        this.children = new Hashtable(7);
        this.skipped = new HashSet(3);

        // The views context is fetched early but a failure is ignored here; later calls that need
        // it throw again.
        if (viewsInitialCtx == null)
        {
            try
            {
                getViewsContext();
            }
            catch(NamingException ne)
            {
                // ignore
            }
        }

        if (this.flatten) // if we're not the top of the flattened bit, abandon list
        {
            if (parentContext() != null)
            {
                // In flattened mode a non-root context lists nothing, since the root has already
                // merged every level into one list.
                return this.children;
            }
        }

        if (this.webtopObject instanceof WebtopContainer)
        {
            WebtopContainer container = (WebtopContainer)this.webtopObject;
            // The "provider.webtop.ssodata" property, when present, is passed to the container
            // before its children are listed.
            String ssoData = getPropertyString("provider.webtop.ssodata");
            if (ssoData != null)
                container.setAdditionalData(ssoData);

            addChildren(container, cont);
        }

        if(this.addOrphanedSessions)
	        addOrphanedSessions(cont);

        return this.children;
    }

    /**
     * Walks the container's children in one of three ways: flattened mode recurses into
     * sub-containers so their children join this level, truncate mode drops children named like a
     * component of this context's own name, and other children become contexts or snapshots. A
     * name met twice keeps the first entry and, for contexts, gains the other object's sources.
     */
    private synchronized void addChildren(WebtopContainer object, Continuation cont)
        throws Exception
    {
        for (Enumeration elem = object.list(); elem.hasMoreElements(); )
        {
            WebtopObject child = (WebtopObject)elem.nextElement();
            String cName = child.getName();

            // A container already merged is not walked again.
            if (this.skipped.contains(cName))
            {
                // do nothing.
            }
            else
            if (this.flatten && (child instanceof WebtopContainer))
            {
                // The container is recorded before recursion, so a repeat of the same name further
                // down is skipped.
                this.skipped.add(cName);
                addChildren((WebtopContainer)child, cont);
            }
            else if (this.truncate && isAnAncestor(cName))
            {
            }
            else
            {
                WebtopContext ctx = null;
                // An existing WebtopEntry for this name is left as is; an existing context only
                // gets the sources of this object.
                Object cursorValue = this.children.get(cName);
                if(cursorValue != null)
                {
					if((cursorValue instanceof WebtopContext))
						ctx = (WebtopContext)cursorValue;
					else
						continue;
                }

                if(ctx == null)
                {
                	// In flattened mode the context is read once into a WebtopEntry, so children
                	// hold fixed attribute snapshots rather than live contexts.
                	ctx = (WebtopContext)getObjectInstance(child, new FlatName(cName));
                	if (this.flatten)
                	{
                    	this.children.put(cName, new WebtopEntry(ctx.getAttributes("", null)));
                	}
                	else this.children.put(cName, ctx);
                }
                else ctx.addSources(child.getSources());
            }
        }
    }

    /**
     * Finds the user's running or suspended sessions whose application is not already a child and
     * adds an entry for each. The filter is an AND of the session objectclass with one
     * "(!(scottasessionappname=X))" term per child. The session's application is normally resolved
     * in the backing directory; when that fails, the session itself is listed only if
     * "ignoreZombieSessions" is false.
     */
    private void addOrphanedSessions(Continuation cont)
        	throws Exception
    {
        // Ask the views store for the user's sessions whose application is
        // not already listed.

        Filter filter = new com.jalnotor.jndi.search.Filter("(&(objectclass=scottaapplicationsession))");

        // One reused argument slot; each child's name is put into it before its negated term is
        // built.
        Object[] args = new Object[1];

        // Snapshots give their object name attribute, contexts their federated name; any other
        // value adds no term.
        for (Enumeration elem = children.elements(); elem.hasMoreElements();)
        {
			Object cursorValue = elem.nextElement();
			if (cursorValue instanceof WebtopEntry)
			{
				Attributes attributes = ((WebtopEntry)cursorValue).toAttributes(new String[0]);
				args[0] = attributes.get("scottawebtopobjectname").get();
			}
			else if (cursorValue instanceof WebtopContext)
				args[0] = ((WebtopContext)cursorValue).getFederatedNameContextPair().getName();
			else
				continue;
			filter.addLogicalOperand(new com.jalnotor.jndi.search.Filter("(!(scottasessionappname={0}))", args));
        }

        // formatAsRFC2254Search returns the filter with placeholders and collects the argument
        // values into objs, which become the search arguments.
        Vector objs = new Vector(4);
        String f = filter.simplify().formatAsRFC2254Search(objs);
        args = new Object[objs.size()];
        objs.copyInto(args);

	    NameContextPair ncpair = getFederatedNameContextPair();
	    DirContext compatCtx = ncpair.getDirContext();
        // Sessions are searched under "_user", the context's federated name, then "_app" in the
        // views store.
        CompositeName sessionCtxName = new CompositeName();
        sessionCtxName.add("_user").add(ncpair.getName().toString());
        sessionCtxName.add("_app");
        // Subtree scope, all attributes, no objects, links dereferenced.
        SearchControls ctrls = new SearchControls(SearchControls.SUBTREE_SCOPE,0,0,
                                                  null,false,true);
        NamingEnumeration sessions;
        try
        {
	        // A missing user or app subtree means the user has no sessions; other failures are
	        // logged and also end the method without adding anything.
	        sessions = getViewsContext().search(sessionCtxName, f, args, ctrls);
        } catch (NameNotFoundException nnfe) {
			// straightforward case. Just ignore it...
			return;
        } catch (Exception nnfe) {
			WebtopLogPolicy.POLICY.existingEmSessionsError(sessionCtxName.toString(),nnfe);
			return;
		}

        while (sessions.hasMore())
        {
            WebtopObject object;

            SearchResult sr = (SearchResult)sessions.next();

            CompositeName sessionName = new CompositeName(sr.getName());
            Attributes attributes = sr.getAttributes();

			Attribute attribute;

			// Skips sessions that have no state, a state other than running or suspended, or no
			// application name.
			if (
				(((attribute = attributes.get("scottasessionstate")) == null) ||
				! ( (        (attribute.contains("running") ||
                            (attribute.contains("suspended"))
                                                )
                    )
                   )
                )
                ||
                (attributes.get("scottasessionappname") == null))
				{
					continue;
				}

            // Ignore this session if a webtop object exists with the same
            // name as the vApp name on the session; the app is shown
            // directly instead.
            if ((attribute = attributes.get("sunsgdsessionvappname")) != null)
            {
                // Names carrying the ".../_ens/" prefix are stripped and lower-cased before
                // checking children, so the vApp entry already listed hides this session.
                String vappName = attribute.get().toString();

                // Strip the .../_ens/ prefix from vapp names
                if (vappName.startsWith(".../_ens/"))
                    vappName = vappName.substring(".../_ens/".length(),
                                                  vappName.length()).toLowerCase();
                if (this.children.get(vappName) != null)
                {
                    continue;
                }
            }

        	// The one-element arrays let the anonymous WebtopObject below read values that are
        	// assigned inside the try block, since captured locals must be final.
        	String objectName = attributes.get("scottasessionappname").get().toString();
        	final String name[] = new String[1];
        	final Name jndiName[] = new Name[1];
        	final Attributes jndiAttributes[] = new Attributes[1];

			try {
				// Normal case: the session's application exists in the backing directory, so its
				// own entry supplies name and attributes.
				jndiAttributes[0] = compatCtx.getAttributes(objectName);
		        jndiName[0] = new CompositeName(objectName);
		        name[0] = objectName;
			} catch (NamingException nex) {
			    // The session's application no longer exists
			    if( getPropertyBoolean("ignoreZombieSessions", true))
		        {
		        	// Skip these orphans

				} else {
			    	// Zombie sessions are named by session id, use the session's own attributes
			    	// and are placed under the searched sessions name plus the result's relative
			    	// name.
			    	name[0] = attributes.get("scottasessionid").get().toString();
			   		jndiAttributes[0] = attributes;
		   			jndiName[0] = (Name)sessionCtxName.clone();
		   			jndiName[0].addAll(sessionName);

				    // Minimal object with no sources and no refresh; its parent is this context's
				    // object, which assumes that object is a container.
				    object = new WebtopObject()
				    	{
				            public String displayName()
				            {
				                return name[0];
				            }

				            public Attributes getJNDIAttributes()
				                throws NamingException
				            {
				                return jndiAttributes[0];
				            }

				            public DirContext getJNDIContext()
				            {
				                return compatCtx;
				            }

				            public Name getJNDIName()
				            {
				                return jndiName[0];
				            }

				            public String getName()
				            {
				                return name[0];
				            }

				            public WebtopContainer getParent()
				            {
				                return (WebtopContainer)WebtopContext.this.webtopObject;
				            }

				            public String[] getSources()
				            {
				            	return new String[] {};
				            }

				            public void refresh()
				                throws NamingException
				            {
				            }
				        };

			       	String objName = object.getName();
				    this.children.put(objName, getObjectInstance(object, new FlatName(objName)));
		        }

			    // Zombie sessions are either added above or skipped, and never reach the normal
			    // path below.
			    continue;
			}

		    // Same minimal object as above, backed by the application's entry in the backing
		    // directory.
		    object = new WebtopObject()
		    	{
		            public String displayName()
		            {
		                return name[0];
		            }

		            public Attributes getJNDIAttributes()
		                throws NamingException
		            {
		                return jndiAttributes[0];
		            }

		            public DirContext getJNDIContext()
		            {
		                return compatCtx;
		            }

		            public Name getJNDIName()
		            {
		                return jndiName[0];
		            }

		            public String getName()
		            {
		                return name[0];
		            }

		            public WebtopContainer getParent()
		            {
		                return (WebtopContainer)WebtopContext.this.webtopObject;
		            }

		            public String[] getSources()
		            {
		            	return new String[] {};
		            }

		            public void refresh()
		                throws NamingException
		            {
		            }
		        };

	       	String objName = object.getName();
		    // Keyed by the application name; a session for an application already keyed here
		    // replaces the earlier entry.
		    this.children.put(objName, getObjectInstance(object, new FlatName(objName)));
        }
    }

    /**
     * True when any component of this context's local name equals the given name, ignoring case;
     * used by truncate mode to stop a name repeating along a path.
     */
    private boolean isAnAncestor(String name)
    {
        Enumeration enumeration = getLocalName().getAll();

        while (enumeration.hasMoreElements())
        {
           if (name.equalsIgnoreCase((String)enumeration.nextElement()))
           {
               return true;
           }
        }

        return false;
    }

    /**
     * Searches are handled by WebtopSearchEnumeration over this context.
     */
    protected NamingEnumeration unifiedSearch(Name name, EvalFilter filter,
        SearchControls controls)
        throws NamingException
    {
        return new WebtopSearchEnumeration(this, name, filter, controls);
    }

    /**
     * An empty name returns a copy of this context; otherwise only the first component is looked
     * up in the loaded children. Security failures become NoPermissionException and other failures
     * a NamingException, each with the original as root cause.
     */
    protected Object f_lookupLink(FlatName name, Continuation cont)
        throws NamingException
    {
	    try
	    {
			if (isEmpty(name))
			{
		        return copy();
			}
			else
			{
			    Object item;

				if ((item = loadChildren(cont).get(name.get(0))) == null)
				{
		            throw nameNotFound(name, cont);
			    }
		        return item;
			}
        }
        catch (NamingException ne)
        {
            throw ne;
        }
        catch (SecurityException se)
        {
        	NamingException ne = namingException(NoPermissionException.class, cont);
        	ne.setRootCause(se);
        	throw ne;
        }
        catch (Exception ex)
        {
        	NamingException ne = namingException(NamingException.class, cont);
        	ne.setRootCause(ex);
			throw ne;
		}
    }

    /**
     * Lists the loaded children table, so listing triggers the same lazy load as lookup.
     */
    protected NamingEnumeration f_listBindings(Continuation cont)
        throws NamingException
    {
	    try
	    {
	        return new SimpleListEnumerator(loadChildren(cont));
        }
        catch (NamingException ne)
        {
            throw ne;
        }
        catch (Exception ex)
        {
        	NamingException ne = namingException(NamingException.class, cont);
        	ne.setRootCause(ex);
			throw ne;
		}
    }

    /**
     * Resolves the wrapped object's JNDI name against its JNDI context to a federated name and
     * context pair.
     */
    NameContextPair getFederatedNameContextPair()
        throws NamingException
    {
        return NameContextPair.getFederatedResolvedName(webtopObject.getJNDIName(),
            webtopObject.getJNDIContext());
    }

    /**
     * For a child, reads its attributes from the child entry; for this context, builds them from
     * the backing entry: seamless placement rewritten, object name and most derived class filled
     * in, missing session values fetched from the views store, webtop object classes and cn added,
     * sources listed, then the result stripped to the requested ids.
     */
    protected Attributes f_getAttributes(FlatName name, String[] attrIds,
                                         Continuation cont)
        throws NamingException
    {
        // Attributes of a child are read from the child itself.
        if (!isEmpty(name))
        {
            // In flattened mode most children are WebtopEntry snapshots, while orphaned sessions
            // are contexts.
            if (this.flatten)
            {
                // Orphaned-session children stay contexts even in flattened mode, so both kinds
                // are handled.
                Object item = f_lookupLink(name, cont);
                if (item instanceof WebtopEntry)
                    return ((WebtopEntry)item).toAttributes(attrIds);
                return ((DirContext)item).getAttributes("", attrIds);
            }
            else
            {
                // Outside flattened mode every child is a context.
                return ((DirContext)f_lookupLink(name, cont)).getAttributes("", attrIds);
            }
		}

	    // The schema context is resolved from the same name and context as the attributes, so the
	    // class lookup below matches this entry.
	    Name name2 = webtopObject.getJNDIName();

	    DirContext jctx = webtopObject.getJNDIContext();

    	CompositeName base;
    	DirContext federatedSchemaCtx;
    	NameContextPair schemaCtx;

	    schemaCtx = NameContextPair.getFederatedResolvedName((base = CompositeNameParser.compositeName(name2)), jctx);
	    federatedSchemaCtx = jctx.getSchema(base);

        // Cloned so the edits below never change the backing object's attributes.
        Attributes newAttrs = (Attributes)webtopObject.getJNDIAttributes().clone();

        // Seamless windows are kept only when provider.webtop.seamless is set
        String seamless = getPropertyString("provider.webtop.seamless");

        // Unless "provider.webtop.seamless" is "true", a placement of "seamlesswindows" (ignoring
        // case) is reported as "awtwindow".
        if (seamless == null || !Boolean.valueOf(seamless).booleanValue())
        {
            // Convert seamless applications to awtwindows...
            Attribute attr;

            if( ((attr = newAttrs.get("scottaapplicationplacement")) != null) &&
                                (attr.get().toString().equalsIgnoreCase("seamlesswindows")) )
            {
                newAttrs.remove("scottaapplicationplacement");
                newAttrs.put(new BasicAttribute("scottaapplicationplacement",
                                                "awtwindow"));
            }
        }

        // Entries without an object name get their federated name.
        if (newAttrs.get("scottawebtopobjectname") == null)
        {
	    	newAttrs.put("scottawebtopobjectname",schemaCtx.getName().toString());
	    }

        // Cloned so the added webtop classes do not leak into the backing entry's objectClass.
        Attribute objAttr = (Attribute)newAttrs.get(AttributeNames.LCOBJECTCLASS).clone();
        {
        	// The schema is only consulted when the class is requested or no id list is given;
        	// schema errors leave the attribute out.
        	if (wantAttribute("scottawebtopobjectclass", attrIds, false))
        	{
			    DirContext classDef = (DirContext)federatedSchemaCtx.lookup("ClassDefinition");

        		try
        		{
	            	String objClass = Schema.mostDerivedObjectclass(classDef, objAttr);

	                // users with inetorgperson are shown as an organization
	                if (objClass.equalsIgnoreCase("inetorgperson"))
	                {
	                    objClass = "organization";
	                }

	            	newAttrs.put("scottawebtopobjectclass", objClass);
				}
				catch(NamingException ne)
				{
					// Ignore no schema file or schema file errors
				}
            }
        }

		// The signed-in user's federated name, used to find this user's sessions of this
		// application.
		CompositeName principal = (CompositeName)getEnvironment().get("java.naming.user.fedname");

        boolean refetchSession = false;
		// sessionAttributes and origAttributes are parallel by index: each session value found is
		// also stored under the entry's name at the same index, e.g. "scottasessionwidth" is
		// copied to "scottaappletwidth".
		String sessionAttributes[] = {"scottasessionstate", "scottasessionwidth",
						"scottasessionheight", "scottasessionresumable",
						"scottasessionid"};

        String origAttributes[] = {"scottasessionstate", "scottaappletwidth",
						"scottaappletheight", "scottasuspend",
						"scottasessionid"};

		// The views store is queried only when one of the session-derived attributes is both
		// missing and wanted; the loop stops at the first such case.
		for(int i=0; (!refetchSession)&&( i < origAttributes.length); i++)
		{
			refetchSession |= (newAttrs.get(origAttributes[i]) == null) && wantAttribute(origAttributes[i], attrIds, false);
		}

        if (refetchSession)
		{
			try
			{
				// getObject=false returns an aggregate of this user's sessions of the application
				// rather than one session.
				Attributes sessionAttributeList = getSessionAttrs((CompositeName)schemaCtx.getName(), principal, false);

				for (int i = 0; i < origAttributes.length; i++)
				{
					Attribute sAttr;

                    if( (sAttr = sessionAttributeList.get(sessionAttributes[i])) != null)
					{
				    	newAttrs.put(sAttr);
				    	// Both ids are put when they differ; for state and session id the names
				    	// match, so only one put happens.
				    	if (!(sAttr.getID().equalsIgnoreCase(origAttributes[i])))
				    		newAttrs.put(origAttributes[i],sAttr.get());
                    }
                }
            }
            catch (NamingException nex)
            {;}
        }

        // Every entry gains the generic webtop class; at most one of the windows, application or
        // document classes is added, checked in that order.
        objAttr.add("scottawebtopobject");
        if (objAttr.contains("scottawindowsapplication"))
			objAttr.add(WIN_OBJECTCLASS);
		else
        if (objAttr.contains("scottaapplication") || objAttr.contains("application"))
			objAttr.add(APP_OBJECTCLASS);
		else
        if (objAttr.contains("scottahtmldocument") || objAttr.contains("htmldocument"))
        	objAttr.add("scottawebtopdocument");
        newAttrs.put(objAttr);
		newAttrs.put("cn", webtopObject.displayName());

		// Sources are listed only when requested or no id list is given, and only if there is at
		// least one.
		if (wantAttribute("scottawebtopobjectsources",
																attrIds,
																false))
		{
			Attribute a = new BasicAttribute("scottawebtopobjectsources");
			for(int i = 0; i < webtopSources.size(); i++)
				a.add(webtopSources.elementAt(i));
			if (a.size() > 0)
				newAttrs.put(a);
		}

        // An explicit id list is honoured as given; only a null list falls back to
        // sm_WantedAttributes.
        if (attrIds != null)
        {
	        return stripAttributes(newAttrs,attrIds);
		}
		else
		{
			// Stripping to the wanted attributes can be disabled by property
			Boolean agentDisabled = getPropertyBoolean("provider.webtop.donotstripattributes");
			if((agentDisabled != null) && agentDisabled.booleanValue())
			       return newAttrs;
	        return stripAttributes(newAttrs, sm_WantedAttributes);
		}
    }

    /* Tells whether objAttr is in attrIds. A null attrIds list yields
        !returnWhenNotSpecified.
    */
    protected boolean wantAttribute(String objAttr, String[] attrIds,
                                    boolean returnWhenNotSpecified)
    {
    	// Every caller in this class passes false, so a null list means every attribute is wanted.
    	if (attrIds == null)
        {
    	    return !returnWhenNotSpecified;
        }

	    // Comparison ignores case; any match returns true.
	    for(int i = attrIds.length - 1; i >= 0; i--)
	    {
			if(attrIds[i].equalsIgnoreCase(objAttr))
				return true;
	    }
	    return false;
	}

	/**
	 * Searches the views store under "_app", the object name, "_user", the user name for sessions.
	 * With getObject false it returns the first session's attributes with state set to "running"
	 * and the session count appended to the state values, e.g. three sessions give state values
	 * "running" and "3". With getObject true it returns the first session whose full attributes
	 * can be read.
	 */
	protected Attributes getSessionAttrs(CompositeName objName, CompositeName userName,
		                 boolean getObject)
		throws NamingException
	{
		CompositeName name = new CompositeName();
        name.add("_app").add(objName.toString());
        name.add("_user").add(userName.toString());

        // Returns no attributes in the search results; the summary relies on what the search
        // returns for each match.
        SearchControls ctrls = new SearchControls(SearchControls.SUBTREE_SCOPE,0,0,
                                                  new String[0],false,false);
        NamingEnumeration resp;
        try
        {
            // A missing subtree means no sessions, reported as empty, case-ignoring attributes.
            resp = getViewsContext().search(name,
                                            "(objectclass=scottasession)", ctrls);
        }
        catch (NameNotFoundException nnfe)
        {
        	// Always return a fake BasicAttribute to the user.
        	return new BasicAttributes(true);
        }

       	SearchResult sr;

        int total = 0;
        Attributes totalAttrs = null;
        while (resp.hasMore())
        {
        	sr = (SearchResult)resp.next();
        	total++;

            // Only the first session's attributes are kept; later matches just add to the count.
            if (!getObject)
            {
				if (totalAttrs == null)
				{
				    totalAttrs = (Attributes)sr.getAttributes().clone();
					totalAttrs.put("scottasessionstate", "running");
		        }
		    }
		    else
		    { // Build up the attributes and return them
		        CompositeName sessionName = new CompositeName(sr.getName());
		        sessionName.addAll(0, name);
		        // Adds a trailing empty component, the composite-name form for addressing the next
		        // naming system, before reading that session's attributes.
		        sessionName.add("");

		        try
		        {
		            return getViewsContext().getAttributes(sessionName);
		        }
		        catch(NamingException nnfe)
		        {
		        }
		    }
		}

		// If we're not getting a particular object and the attributes don't
		// exist, return an empty basicattributes object
		if (totalAttrs == null) return new BasicAttributes(true);

	    Attribute attr = totalAttrs.get("scottasessionstate");

    	// Adds the count as a second value of the state attribute, after "running".
    	attr.add(Integer.toString(total));

	    totalAttrs.put(attr);

	    return totalAttrs;
  	}

    // Class representing webtop list entry.
    static class WebtopEntry
        implements Attributisable
    {
        /**
         * Fixed attributes captured when the child was listed in flattened mode.
         */
        private Attributes attrs;

        public WebtopEntry(Attributes attrs)
        {
            this.attrs = attrs;
        }

        /**
         * The id list is ignored; the full stored set is returned.
         */
        public Attributes toAttributes(String [] attrIds)
            throws NamingException
        {
            return attrs;
        }

        public Attributisable fromAttributes(Attributes attrs)
            throws NamingException
        {
            return this;
        }
    }

    /**
     * Removes every adapter registered for this exact listener, deregistering each from its
     * source, then unregisters it from the base context. A deregistration failure is rethrown as a
     * NamingException and ends the call before the base removal.
     */
    public synchronized void removeNamingListener(NamingListener listener)
        throws NamingException
    {
        if (this.listeners == null) return;

        for (int i = 0; i < this.listeners.size(); )
        {
            AdaptiveListener aListener = (AdaptiveListener)this.listeners.elementAt(i);

            if (aListener.represents(listener))
            {
                this.listeners.removeElementAt(i);
                // Restarting from the start after a removal keeps the index valid; the scan ends
                // once no remaining adapter represents the listener.
                i = 0;

                // call deregister() on listener and its counterpart
                try
                {
                    aListener.deregister();
                }
                catch (NamingException nex)
                {
                    throw nex; // throw it unchanged
                }
                catch (RuntimeException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    throw namingException(NamingException.class, e, null);
                }
            }
            else
            {
                i++;
            }
        }

        super.removeListener(listener);
    }

    /**
     * Supports only one-level scope. Takes a snapshot of all entries under name, registers a
     * ViewsListener for the user's application sessions and, when model events are on, a
     * WebtopListener on the wrapped container; both share the same snapshot table. Finally
     * registers the client listener with the base context.
     */
    public synchronized void addNamingListener(Name name, String filter,
                                               Object[] filterArgs,
                                               SearchControls ctls,
                                               NamingListener nl)
        throws NamingException
    {
        if (ctls.getSearchScope() != SearchControls.ONELEVEL_SCOPE)
        {
            throw namingException(OperationNotSupportedException.class,"Only one-level scope supported.", null);
        }

        // The user's federated name identifies whose sessions the views listener watches.
        CompositeName fedName = (CompositeName)getEnvironment().get("java.naming.user.fedname");

	    // The snapshot search always uses "(objectclass=*)" with no returned objects; the caller's
	    // filter is passed only to the base registration.
	    SearchControls sControls = new SearchControls(ctls.getSearchScope(),
			0, 0,
			null,
			false,
			false //We don't want the object unless we already have it
			);

        NamingEnumeration ne
            = search(name, "(objectclass=*)", filterArgs, sControls);

        Hashtable objs = new Hashtable();

        while (ne.hasMore())
        {
            SearchResult sr = (SearchResult)ne.next();
            sr.setObject(null);
            objs.put(sr.getName().toLowerCase(), sr);
        }

	    // Subtree scope over the views store, because sessions sit several levels below its root.
	    SearchControls vControls = new SearchControls(SearchControls.SUBTREE_SCOPE,
		    0, 0, null, false, false);

        // With the arguments below this formats as
        // "(&(objectclass=scottaapplicationsession)(scottasessionowner=<user>)(scottasessionappname=*))",
        // i.e. this user's sessions that name an application.
        final String vFilter = "(&(objectclass={0})({1}={2})({3}=*))";
        Object[] vFilterArgs = {"scottaapplicationsession",
                                "scottasessionowner",
                                fedName.toString(),
                                "scottasessionappname"};
	    EventDirContext ctx = getViewsContext();

        ViewsListener aListener =
                                new ViewsListener(nl, ctx, objs, name,
                                                   "(objectclass=*)",
                                                   filterArgs, sControls,
                                                   vFilter, vFilterArgs,
                                                   vControls, fedName.toString());
        // The views listener is registered before it is recorded, so a registration failure leaves
        // nothing in listeners.
        ctx.addNamingListener("", vFilter, vFilterArgs, vControls, aListener);

        if (this.listeners == null)
        {
            this.listeners = new Vector(2);
        }

	    this.listeners.addElement(aListener);

        try
        {
	        // Failures while adding the model listener, including a wrapped object that is not a
	        // container, are ignored; the views listener stays in place.
	        if(useWebtopModelEvents)
	        {
		        WebtopContainer webtopCtx = (WebtopContainer)getWebtopObject();

		        WebtopListener wListener = new WebtopListener(nl, webtopCtx, objs, name,
												   "(objectclass=*)",
												   filterArgs, sControls);

		        webtopCtx.addWebtopListener(wListener);
		        this.listeners.addElement(wListener);
	        }
	    }
	    catch(Exception ex)
	    {
		}

        // The base context gets the caller's original filter and controls.
        super.addListener(name, filter, filterArgs, ctls, nl, null);
    }
}
