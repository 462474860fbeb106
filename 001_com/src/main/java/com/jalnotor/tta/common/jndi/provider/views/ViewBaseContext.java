package com.jalnotor.tta.common.jndi.provider.views;

import com.jalnotor.cid.common.RunnableVector;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.PartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.SessionLoadTable;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.Binding;
import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * Base implementation of a view name space.  Shared functionality for both initial context and value context implementations.
 */
public abstract class ViewBaseContext extends PartialCompositeContext
{
	private final static String NAMESPACEID = "views";

	private ViewAuthPolicy f_authPolicy;

	private final static ViewAuthPolicy f_defaultPolicy = new ViewAuthPolicy ();

	private static ViewTable f_table = null;

	// Cached default attributes for this object (this is only cached locally)
	private static Attributes f_defaultAttributes = null;

	private static final Object f_defaultAttributesMon = new Object ();

	// The name as a vector, naming tags of objects to get to this namespace
	private ViewVector f_vector;

	/**
	 * Gets the naming vector associated with this context.
	 * @return The naming vector.
	 */
	public ViewVector getVector ()
	{
		return f_vector;
	}

	/**
	 * Constructs a view context as a copy of an context.
	 * @param context Context to base this on.
	 * @throws NamingException An error has occured.
	 */
	public ViewBaseContext (ViewBaseContext context) throws NamingException
	{
		super (context);

		f_vector = context.f_vector;
		f_authPolicy = context.f_authPolicy;
	}

	/**
	 * Constructs a view context.
	 * @param env the environment.
	 * @param localName the local name.
	 * @param context Context to base this on.
	 * @param pvector The vector to base this on.
	 * @throws NamingException An error has occured.
	 */
	protected ViewBaseContext (Hashtable env, CompositeName localName, ViewBaseContext context, ViewVector pvector) throws NamingException
	{
		super (env, localName, context);

		if ( null == pvector )
		{
			// Without a given vector, this context is assumed to be the initial context; the cast
			// fails for any class that does not implement ViewEventContext.
			f_vector = new ViewVector (getTable ((ViewEventContext) this).getPool (), 3);
		}
		else
		{
			f_vector = pvector;
		}

		// A parent context restricted to a named user passes that restriction down, so child
		// contexts cannot widen access by naming another user.
		if (context != null && context.f_authPolicy.getName () != null)
		{
			f_authPolicy = context.f_authPolicy;
		}
		else if (f_vector.containsTag ("_user"))
		{
			f_authPolicy = new ViewAuthPolicy (f_vector.getValue ("_user"));
		}
		else
		{
			f_authPolicy = f_defaultPolicy;
		}
	}

	@Override
	protected String getPropertyProtocolName ()
	{
		return NAMESPACEID;
	}

	/**
	 * Gets the namespace identifier for this implementation.
	 * @return The identifier.
	 */
	public final String getNameSpaceID ()
	{
		return NAMESPACEID;
	}

	@Override
	protected IAuthPolicy getAuthPolicy ()
	{
		return f_authPolicy;
	}

	/**
	 * Perform the search operation.
	 * @param subTarget The object to search under (eg, a sub-context).
	 * @param criteria The evaluation criteria.
	 * @param controls Search controls.
	 * @return Enumeration of search results.
	 * @throws NamingException An error has occured.
	 */
	protected NamingEnumeration unifiedSearch (Name subTarget, EvalFilter criteria, SearchControls controls) throws NamingException
	{
		// Search requires permission 8 on the target before any results are built.
		checkPermission(8, subTarget, null, null, null, null, null, null);

		try
		{
			return new ViewSearchEnumeration (this, subTarget, criteria, controls);
		}
		catch (NameNotFoundException e)
		{
			throw namingException (NameNotFoundException.class, e.getExplanation (), null);
		}
	}

	/**
	 * Gets the table.
	 * The table is a "handle" class for the underlying storage.  It provides convenient access methods
	 * to the data.
	 * @param context The initial context.
	 * @return The table.
	 * @throws NamingException An error has occured.
	 */
	private static ViewTable getTable (ViewEventContext context) throws NamingException
	{
		// This unsynchronised fast path may see null while another thread is building the table;
		// in that case the check under the lock below returns the table already built.
		if (f_table != null)
		{
			return f_table;
		}

		Hashtable env = context.getEnvironment ();

		synchronized (ViewBaseContext.class)
		{
			if (f_table != null)
			{
				return f_table;
			}

			f_table = ViewTable.makeTable (context, getFile (env));

			IArrayAuthority authReference = ArrayAuthority.getInstance (env);
			String peer = authReference.getPeerName ();
			String[] peerList = authReference.getArrayMembers ();

			// This server's own entry is nulled out, so the serial-zeroing pass in purgeByServer
			// skips it, while the local peer is still passed as its own argument.
			for (int i = 0; i < peerList.length; i++)
			{
				if (peerList[i].equalsIgnoreCase (peer))
				{
					peerList[i] = null;
				}
			}

			// Records whose authoritative source is no longer a member of the array are purged
			// before the table is handed out.
			context.purgeByServer (peer, peerList);

			return f_table;
		}
	}

	/**
	 * Purges all records whose authoritative source is none of the given peers, and sets the serial number
	 * if there is nothing known for this server.
	 * @param peer The peer name of this server.
	 * @param peerList List of peer names that can (are authoritative) to records from this server.
	 * @throws NamingException An error has occured.
	 */
	protected void purgeByServer (String peer, String[] peerList) throws NamingException
	{
		//
		// If there is an authoritative source entry already in the table that does
		// not match any of the servers in the group, then delete that record.
		//

		List removeVectors = new ArrayList ();
		List removeBindings = new ArrayList ();

		// Doomed records are only collected under the read lock; removal happens after it is
		// released, because removeBinding may need to lock the table itself.
		ReentrantReadWriteLock.ReadLock readLock = f_table.getTableLock ().readLock ();
		readLock.lock ();

		try
		{
			for (Iterator itr1 = f_table.listVectors (); itr1.hasNext ();)
			{
				ViewVector iVector = (ViewVector) itr1.next ();

				for (Iterator itr2 = f_table.listBindings (iVector); itr2.hasNext ();)
				{
					AttributeBinding oldAttributeBinding = (AttributeBinding) itr2.next ();

					Attribute authoritative = oldAttributeBinding.getAttributes ().get ("scottaauthoritativesource");

					boolean isAuthoritative = false;

					if (authoritative != null)
					{
						// This server's own entry is nulled in the list, so the local peer counts
						// as authoritative through the separate peer argument.
						isAuthoritative = authoritative.contains (peer);

						for (int i = peerList.length - 1; !isAuthoritative && i >= 0; i--)
						{
							isAuthoritative = authoritative.contains (peerList[i]);
						}
					}

					if (!isAuthoritative)
					{
						removeVectors.add (iVector);
						removeBindings.add (oldAttributeBinding);
					}
				}
			}
		}
		finally
		{
			readLock.unlock ();
		}

		// The two lists are filled in step, so index i in one always matches index i in the other.
		for (int i = removeVectors.size () - 1; i >= 0; i--)
		{
			Binding binding = (Binding) removeBindings.get (i);

			f_table.removeBinding ((ViewVector) removeVectors.get (i), binding.getName (), 0l);
		}

		String peerName = ".../_dns/" + peer;
		ReentrantReadWriteLock.WriteLock writeLock2 = f_table.getSerialLock ().writeLock ();
		writeLock2.lock ();

		try
		{
			// The local serial is bumped when records were dropped or when this server has no
			// serial yet; a non-zero serial then makes replicas see a change.
			if (removeVectors.size () > 0 || f_table.getSerial (peerName) == 0l)
			{
				//
				// If this is my first anything, or I have removed a record, increment the local instance serial
				// number.
				//

				f_table.incrementSerial (peerName);
				// Existing listeners are discarded because the removals above fired no events to
				// them.
				removeAllListenersToNameSpace ();
			}

			//
			// Ensure that every other server has a zero'ed serial number associated with it.
			//

			for (int i = 0; i < peerList.length; i++)
			{
				if (peerList[i] == null)
				{
					continue;
				}

				String peerNameByIndex = ".../_dns/" + peerList[i];

				// Setting zero over zero records an explicit entry for each peer whose serial is
				// unknown.
				if (f_table.getSerial (peerNameByIndex) == 0l)
				{
					f_table.setSerial (peerNameByIndex, 0l);
				}
			}
		}
		finally
		{
			writeLock2.unlock ();
		}
	}

	/**
	 * Access the known name space servers.
	 * @return The names of the known replicas, in lower case.
	 * @throws NamingException An error has occured.
	 */
	public NamingEnumeration listReplicaNames () throws NamingException
	{
		final Iterator names = getTable ().listReplicaNames ();

		return new BaseListEnumerator ()
		{
			public boolean hasMore ()
			{
				return names.hasNext ();
			}

			public Object next ()
			{
				// Replica names are lower-cased on the way out, so callers can compare them
				// case-insensitively.
				return ((String) names.next ()).toLowerCase ();
			}
		};
	}

	/**
	 * Initialises the table if not iniitalised, and regardless returns the table.
	 * @param environment Environment to be used.
	 * @return The table.
	 * @throws NamingException There was an error instantiating or reading the table.
	 */
	public static ViewTable getTable (Hashtable environment) throws NamingException
	{
		if (f_table != null)
		{
			return f_table;
		}

		return getTable (new ViewInitialContext (environment));
	}

	/**
	 * The file used by the table.
	 * @param environment Environment to be used.
	 * @return The file or <code>null</code>.
	 * @throws NamingException An error has occured.
	 */
	protected static File getFile (Hashtable environment) throws NamingException
	{
		// The base implementation keeps no backing file; null is passed through to
		// ViewTable.makeTable.
		return null;
	}

	/**
	 * Initialises the table if not iniitalised, and regardless returns the table.
	 * @return The table.
	 * @throws NamingException There was an error instantiating or reading the table.
	 */
	protected ViewTable getTable () throws NamingException
	{
		return getTable (getEnvironment ());
	}

	/**
	 * Synchronisation out.
	 * @throws NamingException An error has occured.
	 * @return The table.
	 */
	public Serializable synchroniseOut () throws NamingException
	{
		return getTable ();
	}

	/**
	 * Synchronisation in.
	 * @param object Object to synchronise in.
	 * @param synchronise If <code>true</code> then synchronise even when the serial numbers match.
	 * @throws NamingException An error has occured.
	 * @return A runnable compnonent that will replicate any new entries into the local instance.
	 * This should not be launched until after all synchronisation has been processed because the events
	 * will be processed asynchronously to the event generation.
	 */
	public Runnable synchroniseIn (Object object, boolean synchronise) throws NamingException
	{
		if (!(object instanceof ViewTable))
		{
			throw new NamingException ("Bad object");
		}

		ViewTable importFile = (ViewTable) object;
		IServerPolicy policy = ServerPolicy.getServerPolicy ();

		// Locks are taken in a fixed order, local serial lock first and then the imported one, to
		// keep the order consistent across callers.
		ReentrantReadWriteLock.ReadLock readLockIn1 = getTable ().getSerialLock ().readLock ();
		readLockIn1.lock ();

		List testLocalRecordNames;
		List testLocalRecordValues;
		List sourceLocalRecordNames;
		List sourceLocalRecordValues;

		try
		{
			ReentrantReadWriteLock.ReadLock readLockIn2 = importFile.getSerialLock ().readLock ();
			readLockIn2.lock ();

			try
			{
				// When serials match and a forced sync was not requested, no work is done and null
				// is returned instead of a runnable.
				if (!synchronise && getTable ().getSerial () == ((ViewTable) object).getSerial ())
				{
					return null;
				}

				SessionLoadTable load = policy.getSessionLoadTable ();

				try
				{
					// The session load table is marked as synchronising for the whole swap, and
					// the finally block completes it even if the swap fails.
					load.startSynch ();
					removeAllListenersToNameSpace ();

					final String localNameOut = ArrayAuthority.getInstance (getEnvironment ()).getPeerName ();
					final File file = getTable ().getFile ();
					final ViewEventContext context = getTable ().getInitialContext ();

					testLocalRecordNames = new ArrayList ();
					testLocalRecordValues = new ArrayList ();
					// Local authoritative records are captured from the old table before it is
					// replaced, so the difference can be replayed afterwards.
					getLocalRecords (localNameOut, getTable (), testLocalRecordNames, testLocalRecordValues);

					// The incoming table replaces the shared static table; transients such as the
					// context and file are carried over from the old one.
					f_table = (ViewTable) object;
					f_table.setTransients (context, file);

					sourceLocalRecordNames = new ArrayList ();
					sourceLocalRecordValues = new ArrayList ();
					getLocalRecords (localNameOut, f_table, sourceLocalRecordNames, sourceLocalRecordValues);
				}
				finally
				{
					load.synchComplete ();
				}
			}
			finally
			{
				readLockIn2.unlock ();
			}
		}
		finally
		{
			readLockIn1.unlock ();
		}

		DirContext contextIn = (DirContext) getInitialFederationDirContext (getEnvironment ()).lookup (policy.getTFNLocalServiceRoot ("delta").add (getNameSpaceID ()));
		RunnableVector runnableVector = new RunnableVector ();
		// Records present only in the incoming table are published as deletes, and records present
		// only in the old local table as creates, so this server's own data wins over the imported
		// copy.
		runnableVector.add (replicateLocalRecords (contextIn, sourceLocalRecordNames, sourceLocalRecordValues, testLocalRecordNames, testLocalRecordValues, "delete"));
		runnableVector.add (replicateLocalRecords (contextIn, testLocalRecordNames, testLocalRecordValues, sourceLocalRecordNames, sourceLocalRecordValues, "create"));

		return runnableVector;
	}

	/**
	 * Collects, in two parallel lists, every binding whose authoritative source includes the given
	 * peer.
	 */
	private static void getLocalRecords (String peerIn, ViewTable tableIn, List resultVectors, List resultBindings)
	{
		ReentrantReadWriteLock.ReadLock readLock = tableIn.getTableLock ().readLock ();
		readLock.lock ();

		try
		{
			for (Iterator itr1 = tableIn.listVectors (); itr1.hasNext ();)
			{
				ViewVector iVector = (ViewVector) itr1.next ();

				for (Iterator itr2 = tableIn.listBindings (iVector); itr2.hasNext ();)
				{
					AttributeBinding testBinding = (AttributeBinding) itr2.next ();

					Attribute authoritative = testBinding.getAttributes ().get ("scottaauthoritativesource");

					if (authoritative != null && authoritative.contains (peerIn))
					{
						resultVectors.add (iVector);
						resultBindings.add (testBinding);
					}
				}
			}
		}
		finally
		{
			readLock.unlock ();
		}
	}

	private Runnable replicateLocalRecords (final DirContext contextIn, final List testLocalRecordNames, final List testLocalRecordValues, final List sourceLocalRecordNames, final List sourceLocalRecordValues, final String action)
	{
		return new Runnable ()
		{
			public void run ()
			{
				// Records are matched by binding name only; the vector is not compared, so two
				// equal names under different vectors count as the same record.
				for (int i = testLocalRecordNames.size () - 1; i >= 0; i--)
				{
					AttributeBinding testLocalRecordValue = (AttributeBinding) testLocalRecordValues.get (i);

					boolean found = false;

					for (Iterator itr3 = sourceLocalRecordValues.iterator (); itr3.hasNext ();)
					{
						if (((AttributeBinding) itr3.next ()).getName ().equals (testLocalRecordValue.getName ()))
						{
							found = true;
							break;
						}
					}

					if (!found)
					{
						//
						// The record has no counterpart in the other set: replicate its current state with the given action.
						//

						try
						{
							String vectorName = ((ViewVector) testLocalRecordNames.get (i)).toString ();

							// The attributes are cloned so the action tag and the new dataversion
							// do not alter the stored binding.
							Attributes attributesIn = (Attributes) testLocalRecordValue.getAttributes ().clone ();
							attributesIn.put ("scottaaction", action);
							attributesIn.put (new BasicAttribute ("scottaaudittrail"));
							attributesIn.put ("dataversion", Long.toString (System.currentTimeMillis ()));
							attributesIn.remove ("oldDataversion");

							Name name = new CompositeName (vectorName).addAll (new CompositeName (testLocalRecordValue.getName ()));

							contextIn.bind (name, testLocalRecordValue.getObject (), attributesIn);
						}
						catch (NamingException e)
						{
							// A record that fails to replicate is skipped.
						}
					}
				}
			}
		};
	}

	/**
	 * Finds how many leading components belong to this namespace: an empty component ends it, and
	 * so does a plain value sitting at a tag position; e.g. with local size 0, "a" gives 1, while
	 * "_user/joe" returns 2.
	 */
	public int spliceName (Name name) throws NamingException
	{
		if (isEmpty (name))
		{
			return name.size ();
		}

		int vectorSize = getLocalName ().size ();
		int nameSize = name.size ();

		for (int i = 0; i < nameSize; i++)
		{
			String nac = name.get (i);

			if (nac.length () == 0)
			{
				return i;
			}

			// Components at even absolute positions are tags and must start with "_".
			if (1 != ((vectorSize + i) & 1) && !nac.startsWith ("_"))
			{
				return i + 1;
			}
		}

		return name.size ();
	}

	protected Object pc_lookupLink (CompositeName localName, Continuation continuation) throws NamingException
	{
		Object result = pc_resolveLeafNode (localName, continuation);

		if (result instanceof ViewBaseContext)
		{
			return result;
		}

		return getObjectInstance (result, localName);
	}

	protected Object pc_resolveLeafNode (CompositeName localName, Continuation continuation) throws NamingException
	{
		if (isEmpty (localName))
		{
			// The empty name resolves to a copy of this context rather than to this instance.
			return copy ();
		}

		checkPermission(1, localName, null, null, null, null, null, continuation);

		Name name = ((Name) getLocalName ().clone ()).addAll (localName);
		int size = name.size ();
		// The last component decides the kind of target: a "_" prefix means a tag, anything else
		// means a bound object.
		String nameComponent = name.getSuffix (size - 1).toString ();
		ViewVector vector = new ViewVector (getTable ().getPool (), name.size (), name.getAll ());

		ReentrantReadWriteLock.ReadLock readLock = f_table.getTableLock ().readLock ();
		readLock.lock ();

		try
		{
			// An even-length name ends on a value, which addresses a context; an odd-length name
			// ends on a tag or a binding name.
			if (0 == size % 2)
			{
				if ((!getTable ().isEmpty (vector)) || (getTable ().listBindings (vector).hasNext ()))
				{
					//
					// NB: An empty context cannot be looked up.
					//

					return new ViewValueContext (getEnvironment (), vector, this);
				}
			}
			else
			{
				if (nameComponent.startsWith ("_"))
				{
					if ((!getTable ().isEmpty (vector, nameComponent)))
					{
						//
						// If the tag has anything, we can instantiate it.
						//

						return new ViewTagContext (getEnvironment (), this, vector, nameComponent);
					}
				}
				else
				{
					Binding binding = getTable ().getBinding (vector, nameComponent);

					if (binding != null)
					{
						return binding.getObject ();
					}
				}
			}
		}
		finally
		{
			readLock.unlock ();
		}

		throw nameNotFound (localName, continuation);
	}

	/**
	 * Hands a name that goes on past an entry (e.g. with a trailing empty component) to the
	 * entry's object, whose own naming system acts on it: the session namespace ends or grabs a
	 * session. The entries themselves change only through the views' deltas.
	 */
	private CannotProceedException pastEntry (CompositeName localName) throws NamingException
	{
		int index = spliceName (localName);

		if (index == localName.size ())
		{
			throw operationNotSupported (localName);
		}
		return cannotProceed (localName, null, index);
	}

	protected void pc_unbind (CompositeName localName, Continuation continuation) throws NamingException
	{
		nns_unbind (pastEntry (localName));
	}

	protected void pc_modifyAttributes (CompositeName localName, ModificationItem[] mods, Continuation continuation) throws NamingException
	{
		nns_modifyAttributes (pastEntry (localName), mods);
	}

	protected Attributes pc_getAttributes (CompositeName localName, String[] ids, Continuation continuation) throws NamingException
	{
		checkPermission(1, localName, null, null, null, null, null, continuation);

		if (isEmpty (localName))
		{
			return getDefaultAttributes ();
		}

		Name name = ((Name) getLocalName ().clone ()).addAll (localName);
		int size = name.size ();
		String nameComponent = name.getSuffix (size - 1).toString ();
		ViewVector vector = new ViewVector (getTable ().getPool (), name.size (), name.getAll ());

		// Serial lock before table lock, the same order used by the other two-lock paths.
		ReentrantReadWriteLock.ReadLock readLock = f_table.getSerialLock ().readLock ();
		ReentrantReadWriteLock.ReadLock readLock2 = f_table.getTableLock ().readLock ();
		readLock.lock ();

		try
		{
			readLock2.lock ();

			try
			{
				if (0 == size % 2)
				{
					if ( (!getTable ().isEmpty (vector)) || (getTable ().listBindings (vector).hasNext ()) )
					{
						// Contexts and tags have no stored attributes of their own, so they report
						// the shared defaults.
						return getDefaultAttributes ();
					}
				}
				else
				{
					if (nameComponent.startsWith ("_"))
					{
						if ((!getTable ().isEmpty (vector, nameComponent)))
						{
							return getDefaultAttributes ();
						}
					}
					else
					{
						AttributeBinding binding = getTable ().getBinding (vector, nameComponent);

						if (binding != null)
						{
							return stripAttributes (binding.getAttributes (), ids);
						}
					}
				}
			}
			finally
			{
				readLock2.unlock ();
			}
		}
		finally
		{
			readLock.unlock ();
		}

		throw nameNotFound (localName, continuation);
	}

	public NamingEnumeration pc_listBindings (CompositeName localName, Continuation continuation) throws NamingException
	{
		checkPermission(4, localName, null, null, null, null, null, continuation);

		if (isEmpty (localName))
		{
			return f_listBindings (continuation);
		}

		Object object = pc_lookup (localName, continuation);

		if (object instanceof ViewBaseContext)
		{
			return ((ViewBaseContext) object).f_listBindings (continuation);
		}

		if (object instanceof Context)
		{
			return ((Context) object).listBindings ("");
		}

		// A non-context object has no children, so it lists as empty rather than failing.
		return new SimpleListEnumerator (new Vector ());
	}

	/**
	 * Built once per process from the first schema seen, and shared by all instances; callers that
	 * need to change it must clone it first.
	 */
	static Attributes getDefaultAttributes (DirContext context) throws NamingException
	{
		synchronized (f_defaultAttributesMon)
		{
			if (f_defaultAttributes == null)
			{
				f_defaultAttributes = new SchemaBasedAttributes (context);
				f_defaultAttributes.put (AttributeNames.LCOBJECTCLASS, "top");
			}
		}

		return f_defaultAttributes;
	}

	Attributes getDefaultAttributes () throws NamingException
	{
		return getDefaultAttributes (getSchema (""));
	}

	public Hashtable getEnvironment () throws NamingException
	{
		return super.getEnvironment ();
	}
}
