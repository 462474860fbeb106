/*
 * Serves the root of the local user namespace, where the first name component names a user and any
 * further components go to the next naming system. Lookups, link lookups and attribute reads for a
 * user go through a static name-to-context cache that every instance shares. A cache hit is
 * permission-checked, looked up again and stored anew, and a Purger thread drops expired entries
 * and ends once the cache is empty. Unlimited subtree searches that return objects are buffered in
 * a shared DictionaryCache with a time limit. Any attribute change clears both caches.
 */
package com.jalnotor.tta.common.jndi.provider.localuser;

import com.jalnotor.cid.cache.Cache;
import com.jalnotor.cid.cache.CachedObject;
import com.jalnotor.cid.cache.DictionaryCache;
import com.jalnotor.cid.event.EventManager;
import com.jalnotor.jndi.provider.asadpeer.AsadObjectContext;
import com.jalnotor.jndi.search.CantRemoteSearchException;
import com.jalnotor.jndi.search.Filter;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * A class to handle issues of security and caching for ASAD user objects
 */

public class InitialLocalUserContext extends CommonLocalUserContext
{
	/**
	 * Cache of (name) -> (context)
	 */

	private static final Map<String, CacheableUserContext> cache= new ConcurrentHashMap<String, CacheableUserContext>();

	/**
	 * Null whenever no Purger is running; it is read and written only under purgeThreadMonitor, so
	 * a put and the Purger's exit cannot both miss each other.
	 */
	private static Thread purger=null;
	private static final Object purgeThreadMonitor= new Object();
	/**
	 * Built on the first cached search; volatile so that the double-checked creation in c_search
	 * publishes it fully.
	 */
	static volatile DictionaryCache searchCache=null;
	/**
	 * Comes from "provider.search.cache", default true; the copy constructor carries it over.
	 */
	boolean cacheSearches;

	protected InitialLocalUserContext(Hashtable env, AsadObjectContext asadContext, Name prefix) throws NamingException 
	{
		super(env, null, asadContext, prefix);
		cacheSearches= getPropertyBoolean("provider.search.cache",true);
	}

	public InitialLocalUserContext(InitialLocalUserContext that) throws NamingException
	{
		super(that);
		this.cacheSearches= that.cacheSearches;
	}

	public int spliceName(Name name) throws NamingException
	{
		// An empty name gives 0 and any other name gives 1, e.g. "alice/profile" splices after
		// "alice".
		return Math.min(name.size(),1);
	}

	/**
	 * The exception that hands the rest of a name after the user (see spliceName) from the user's entry on to the next
	 * naming system; null for a name of this provider.
	 */
	private CannotProceedException pastUser(CompositeName name) throws NamingException
	{
		int index= spliceName(name);
		// For "alice/profile", size 2 and index 1 give an exception whose remaining name is
		// "profile"; for "alice", 1 is not below 1, so the result is null.
		return index<name.size() ? cannotProceed(name, null, index) : null;
	}

	protected DirContext pc_createSubcontext(CompositeName name, Attributes attrs, Continuation cont) throws NamingException
	{
		CannotProceedException next= pastUser(name);
		return next!=null ? nns_createSubcontext(next, attrs) : super.pc_createSubcontext(name, attrs, cont);
	}

	/**
	 *	Cache a Context of object, keyed by name
	 */

	private void putInCache(String name, CacheableUserContext obj)
	{
		// Putting the entry and starting the thread under one lock means a Purger that finds the
		// cache empty and exits cannot strand this new entry without a thread.
		synchronized(purgeThreadMonitor)
		{
			cache.put(name, obj);
			if (purger==null)
			{
				purger= new Thread(new Purger());
				purger.start();
			}
		}
	}

	/**
	 * Sweeps out every expired entry before the get, so an expired context is never returned; each
	 * call costs one pass over the whole cache.
	 */
	CacheableUserContext cache_lookup(String key)
	{
		// The iterator protects against ConcurrentModificationExceptions
		for (Iterator<CacheableUserContext> i= cache.values().iterator(); i.hasNext();)
		{
			CacheableUserContext ctx= i.next();
			if (ctx.hasExpired())
			{
				i.remove();
			}
		}

		return cache.get(key);
	}

	protected Object pc_lookup(CompositeName name, Continuation cont) throws NamingException
	{
		CannotProceedException next= pastUser(name);
		if (next!=null)
			return nns_lookup(next);
		if (name.isEmpty())
		{
			return super.pc_lookup(name, cont);
		}
		else
		{
			String key= name.toString();
			CacheableUserContext uctx= cache_lookup(key);
			if (uctx!=null)
			{
				// A hit skips super.pc_lookup, so right 1 is checked here before anything is
				// returned.
				checkPermission(1, name, null, null, null, null, null, cont);
				// The cached context is not handed out directly; what its lookup of the empty name
				// returns replaces the entry and is returned.
				uctx= (CacheableUserContext)uctx.lookup("");
				putInCache(key, uctx);
				return uctx;
			}
			else
			{
				Object res= super.pc_lookup(name, cont);

				// Only cacheable results are stored; any other object is returned without being
				// cached.
				if (res instanceof CacheableUserContext)
				{
					putInCache(key, (CacheableUserContext)res);
				}

				return res;
			}
		}
	}


	/**
	 * Follows the same cache path as pc_lookup, with a miss going to the parent's lookupLink.
	 */
	protected Object pc_lookupLink(CompositeName name, Continuation cont) throws NamingException
	{
		CannotProceedException next= pastUser(name);
		if (next!=null)
			return nns_lookupLink(next);
		if (name.isEmpty())
		{
			return super.pc_lookupLink(name, cont);
		}
		else
		{
			String key= name.toString();
			CacheableUserContext uctx= cache_lookup(key);
			if (uctx!=null)
			{
				checkPermission(1, name, null, null, null, null, null, cont);
				uctx= (CacheableUserContext)uctx.lookup("");
				putInCache(key, uctx);
				return uctx;
			}
			else
			{
				Object res= super.pc_lookupLink(name, cont);

				if (res instanceof CacheableUserContext)
				{
					putInCache(key, (CacheableUserContext)res);
				}

				return res;
			}
		}
	}



	protected Attributes pc_getAttributes(CompositeName name, String[] attrIds, Continuation cont) throws NamingException
	{
		CannotProceedException next= pastUser(name);
		if (next!=null)
			return nns_getAttributes(next, attrIds);
		if (name.isEmpty())
		{
			return super.pc_getAttributes(name, attrIds, cont);
		}
		else
		{
			String key= name.toString();
			CacheableUserContext uctx= cache_lookup(key);
			if (uctx!=null)
			{
				checkPermission(1, name, null, null, null, null, null, cont);
				uctx= (CacheableUserContext)uctx.lookup("");
				putInCache(key, uctx);
				// Attributes are read from the refreshed context; on a miss below, the parent
				// answers and nothing is cached.
				return uctx.getAttributes("", attrIds);
			}
			else
			{
				return super.pc_getAttributes(name, attrIds, cont);
			}
		}
	}

	/**
 	 * Searches this directory, caching the results of unlimited subtree
 	 * searches that return objects.
 	 *
 	 * @param name the DN of the object to search.
 	 * @param filter a standard LDAPv3 string filter.
 	 * @param filterArgs filter argument list.
 	 * @param cons search controls.
 	 * @param cont internal jndi support.
 	 * @return an enumeration of the search results.
 	 * @throws NamingException if a naming exception is encountered.
 	 */


	protected NamingEnumeration c_search(CompositeName name, String filter, Object[] filterArgs,
		SearchControls cons, Continuation cont) throws NamingException
	{
		// With caching off, the parent's search runs without the right 8 check made below.
		if (!cacheSearches)
			return super.pc_search(name, filter, filterArgs, cons, cont);
		
		// Checked before the cache is consulted, so cached results still need permission.
		checkPermission(8, name, this, null, null, null, null, cont);

		// Only a search with no attribute, count or time limits that returns objects is cached, so
		// each cached list is a complete answer usable by any later caller.
		if (cons.getSearchScope()==SearchControls.SUBTREE_SCOPE &&
			(cons.getReturningAttributes()==null) &&
			(cons.getReturningObjFlag()) &&
			(cons.getCountLimit()==0) &&
			(cons.getTimeLimit()==0))
		{
			Filter f= new Filter(filter, filterArgs);
			String key;
			try
			{
				// The cache key is the length-prefixed base name followed by the filter with its
				// arguments formatted as an RFC 2254 string, so the same filter written in different
				// ways under the same base shares one entry.
				String base= name.toString();
				// E.g. base "ou=a" puts "4:ou=a" in front of the formatted filter, so the point
				// where the base ends is never ambiguous.
				key= base.length() + ":" + base + f.formatAsRFC2254Search(null);

				if (searchCache == null)
				{
					synchronized(InitialLocalUserContext.class)
					{
						if (searchCache==null)
						{
							// The "cache.ttl" property is in seconds; the default 150 gives 150000
							// ms.
							int ttl= getPropertyInteger("cache.ttl", 150)*1000;
							searchCache= new DictionaryCache(ttl);
							ThreadGroup cGroup = EventManager.getDefaultThreadGroup();
							// The cache itself is the Runnable for the cleanup thread, which is
							// started once, together with the cache.
							new Thread(cGroup, searchCache, "User search cache cleanup").start();
						}
					}
				}

				CacheableNamingEnumeration enm;
				// Any non-null "no-cache-lookup" entry skips reading the cache, but the fresh
				// result below still replaces the stored entry.
				if (getEnvironment().get("no-cache-lookup")==null)
					enm= (CacheableNamingEnumeration)(searchCache.get(key));
				else
					enm= null;
				
				if (enm==null)
				{
					// The constructor drains the parent's enumeration completely, so the whole
					// search runs here.
					enm= new CacheableNamingEnumeration(super.pc_search(name, filter, filterArgs, cons, cont));
					searchCache.put(key, enm);
				}

				// Each caller gets its own position over the shared item list, so callers never
				// use up each other's results.
				return enm.copy();
			}
			catch(CantRemoteSearchException ex)
			{
				// If anything in the block throws CantRemoteSearchException, the search is made
				// again, uncached, through the parent.
				return super.pc_search(name, filter, filterArgs, cons, cont);
			}
		}
		else
		{
			return super.pc_search(name, filter, filterArgs, cons, cont);
		}
	}

	protected void pc_modifyAttributes(CompositeName name, ModificationItem[] mods, Continuation cont) throws NamingException
	{
		CannotProceedException next= pastUser(name);
		if (next!=null)
		{
			nns_modifyAttributes(next, mods);
			return;
		}
		super.pc_modifyAttributes(name, mods, cont);
		// Any cached search or user may now be out of date, so both caches are emptied entirely;
		// the search cache is still null if no search has been cached yet.
		if (searchCache!=null)
			searchCache.clear();
		cache.clear();
	}

	protected void pc_modifyAttributes(CompositeName name, int mod_op, Attributes attrs, Continuation cont) throws NamingException
	{
		CannotProceedException next= pastUser(name);
		if (next!=null)
		{
			nns_modifyAttributes(next, mod_op, attrs);
			return;
		}
		super.pc_modifyAttributes(name, mod_op, attrs, cont);
		// Same invalidation as the other overload.
		if (searchCache!=null)
			searchCache.clear();
		cache.clear();
	}

	static class Purger implements Runnable
	{
		public void run()
		{
			OUTER: for(;;)
			{
				try
				{
					// Wakes every 200000 ms (200 s); an interrupt only ends the sleep early.
					Thread.sleep(200000);
				}
				catch (InterruptedException ex)
				{;}

				for (Iterator<CacheableUserContext> i= cache.values().iterator(); i.hasNext();)
				{
					CacheableUserContext ctx= i.next();
					if (ctx.hasExpired())
					{
						i.remove();
					}
				}

				synchronized(purgeThreadMonitor)
				{
					// The check and the clearing of purger share putInCache's lock, so a
					// concurrent put either lands before the check or starts a new thread.
					if (cache.isEmpty())
					{
						purger=null;
						break OUTER;
					}
				}
			}
		}
	}

	/**
	 * A NamingEnumeration which is also a CachedObject and delegates
	 * to a buffer of eagerly-created items.
	 */

	static class CacheableNamingEnumeration extends BaseListEnumerator implements CachedObject
	{
		/**
		 * Cursor over items; each copy has its own.
		 */
		Enumeration elements;
		/**
		 * Filled only in the first constructor, then shared read-only by every copy.
		 */
		ArrayList items;

		// populate the items list
		public CacheableNamingEnumeration(NamingEnumeration e)
		{
			items= new ArrayList();

			try
			{
				while(e.hasMore())
					items.add(e.next());
	
			}
			catch (Exception ex)
			{
				// A failure while draining is stored as the last item, so next() raises it at that
				// point on every copy; a checked exception that is not a NamingException is
				// returned as an ordinary item.
				items.add(ex);
			}

			elements= Collections.enumeration(items);
		}

		// share the items list with another object
		private CacheableNamingEnumeration(ArrayList al)
		{
			// Shares the list without copying it, which works because nothing adds to it after
			// construction.
			this.items= al;
			this.elements= Collections.enumeration(items);
		}

		public boolean hasMore() throws NamingException
		{
			return elements.hasMoreElements();
		}

		public Object next() throws NamingException
		{
			Object n= elements.nextElement();
			if (n instanceof NamingException)
				throw (NamingException)n;
			if (n instanceof RuntimeException)
				throw (RuntimeException)n;
			return n;
		}

		public CacheableNamingEnumeration copy()
		{
			return new CacheableNamingEnumeration(items);
		}

		public void objectAdded(Cache dispenser, Object key) {}
		/**
		 * Expiry is handled the same way as removal, by closing this enumeration.
		 */
		public void objectExpired(Cache dispenser, Object key) 
		{
			objectRemoved(dispenser, key);	
		}

		public void objectRemoved(Cache dispenser, Object key)
		{
			try{close();}
			catch(NamingException ex){}
		}
	}
}
