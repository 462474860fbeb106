/*
 * Keeps objects in a table keyed by a unique path, each paired with its source and creation time.
 * put returns a josi URL at the policy's peer host and port; remove takes an entry out by path,
 * and removeFromSource drops all entries of one source. getInstance returns null until initialise
 * has run.
 */
package com.jalnotor.tta.common.connection.josi;

import com.jalnotor.cid.common.Persistence;
import com.jalnotor.tta.common.config.IBasicServerPolicy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is a singleton-pattern class containing a Hashtable of outstanding
 * JOSI Objects. The object's key is the URL request path (in corresponding Connection object).
 */
public class JosiObjectTable {

	final Hashtable table = new Hashtable();
	static JosiObjectTable instance = null;

	IBasicServerPolicy policy;
	long lastID;
	
	protected JosiObjectTable(IBasicServerPolicy policy)
	{
		this.policy = policy;
	}

	public synchronized static JosiObjectTable getInstance()
	{
		return instance;
	}

	/**
	* Initialise this class.
	* In particular, this will add an instance of this class to the
	* persistence store.
	*/
	public synchronized static void initialise(IBasicServerPolicy policy)
	{
		if (instance == null)
		{
			instance = new JosiObjectTable(policy);
			Persistence.add(instance);
		}
	}
	
	/**
	 * Only the path, without host or port, is the key that remove expects.
	 */
	public URL put(Object object, Object source) throws MalformedURLException
	{
		String path = "/" + getUniqueID().toString();
		URL url = new URL("josi", policy.getPeerDNSName(), policy.getPeerPort(), path);
		table.put(path, new Pair(object, source));
		return url;
	}

	public Object remove(String path)
	{
		Pair p = (Pair) table.remove(path);
		return p == null ? null : p.object;
	}
	
	public void removeFromSource(Object source)
	{
		synchronized (table)
		{			
			for (Enumeration e = table.keys(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				Pair p = (Pair) table.get(key);
				// Sources match by identity; after a removal the enumeration restarts, so every
				// remaining entry is still checked.
				if (p.source == source)
				{
					table.remove(key);
					e = table.keys();
				}
			}
		}
	}

	public Enumeration elements()
	{
		return table.elements();
	}

	/**
	 * IDs follow the clock but never repeat: two calls in millisecond 1000 give 1000 and 1001, and
	 * if the clock goes back the result is still lastID + 1.
	 */
	synchronized Object getUniqueID()
	{	
		long newID = System.currentTimeMillis();		
		if(newID <= lastID)
		{
			newID = lastID + 1;
		}
		lastID = newID;
		return new Long(newID);
	}
	

	public static class Pair
	{
		Object object;
		Object source;
		Date timeStamp;
		
		public Pair(Object object, Object source)
		{
			this.timeStamp = new Date();
			this.object = object;
			this.source = source;		
		}

		public Object getObject()
		{
			return object;
		}

		public Object getSource()
		{
			return source;
		}
		
		public Date getTimeStamp()
		{
			return timeStamp;
		}
	}

}
