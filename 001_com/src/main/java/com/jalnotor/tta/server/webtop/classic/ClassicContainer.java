package com.jalnotor.tta.server.webtop.classic;

import com.jalnotor.cid.event.AbstractEventDispatcher;
import com.jalnotor.jndi.eventmanager.JndiEventManager;
import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.webtop.WebtopChangeEvent;
import com.jalnotor.tta.server.webtop.WebtopChangeListener;
import com.jalnotor.tta.server.webtop.WebtopContainer;
import com.jalnotor.tta.server.webtop.WebtopExceptionEvent;
import com.jalnotor.tta.server.webtop.WebtopManager;
import com.jalnotor.tta.server.webtop.WebtopObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

public class ClassicContainer extends ClassicObject implements WebtopContainer {
	private boolean inherit = true ;
	private boolean inheritOverride = true ;
	private boolean aggregate = true ;
	private Vector roles ;
        private List<Name> webtopNames ;
        private final Object webtopNamesMon = new Object(); //protects webtopNames

    /**
     * <p/>
     * Constructs a <code>ClassicContainer</code> object using the specified
     * parameters. This method is not part of the <code>WebtopObject</code>
     * interface and must therefore only be used by WebtopPolicy classes.
     *
     * <p/>
     *
     * @param policy         The <code>ClassicWebtopPolicy</code> object that
     *                       is creating this object.
     * @param parent         The Object directly above this part of the webtop
     *                       in the hierarchy or <code>null</code> for objects
     *                       at the root.
     * @param obj            The handle to the JNDI Context that represents the
     *                       webtop hive.
     * @param name           The JNDI Name of this object compared to the JNDI
     *                       Context that represents the hive.
     * @param parentName     The JNDI Name of this object's parent in the
     *                       webtop. This is a parsed name for the hive.  For
     *                       objects at the top of the hive the value of this
     *                       parameter will be the empty name, not
     *                       <code>null</code>.
     * @param attrs          The <code>Attributes</code> object from the most
     *                       recent part of the search that found this object
     *                       in the hive. This can be <code>null</code> if no
     *                       attributes are available.
     * @param env            A copy of the user's environment
     * @param roles          The role containers whose contents are listed
     *                       with this container.
     * @param inheritOverride set to false to disable inheritance and roles,
     *                       set to true to enable them
     * @param aggregate      set to true to list the contents of roles and the
     *                       parent, false to list the containers themselves
     *
     */
    public ClassicContainer(ClassicWebtopPolicy policy,
                            ClassicContainer parent,
                            DirContext obj,
                            Name name,
                            Name parentName,
                            Attributes attrs,
                            Hashtable env,
                            Vector roles,
                            boolean inheritOverride,
							boolean aggregate) {

        super(policy, parent, obj, name, parentName, attrs, env);

		this.inheritOverride = inheritOverride ;
		this.aggregate = aggregate ;
		// Inheritance is on only when the override allows it and the object's inheritance
		// attribute is not "0"; modify() recomputes it after every change.
		this.inherit = this.inheritOverride && getInheritanceFlag() ;
		this.roles = roles ;
	}

	public boolean isInheritanceOverriden () {
		return this.inheritOverride ;
	}

	public boolean isAggregationOverriden () {
		return this.aggregate ;
	}

	void setRoles (Vector roles) {
		this.roles = roles ;
	}
	
    /**
     * <p/>
     * Determines whether the inheritance flag is set in this object.
     * The flag counts as set unless the inheritance attribute has the
     * value "0".
     *
     * <p/>
     *
     * @return <code>true</code> if inheritance is enabled for this object,
     * <code>false</code> if it isn't.
     *
     */
	final boolean getInheritanceFlag () {
        // Without a configured inheritance attribute, inheritance is always on.
        String wtia = getWebtopInheritanceAttribute() ;
        if (wtia == null) {
            return true ;
        }
		try {
			String inheritFlag = getStringValue(wtia) ;
			return (inheritFlag == null) || !inheritFlag.equals("0") ;
		} catch (NamingException ex) {
			// on errors inheritance stays enabled
			return true ;
		}
	}

    public String getWebtopInheritanceAttribute () {
    	return getPolicy().getWebtopInheritanceAttribute() ;
    }

    public String getWebtopContentsAttribute () {
    	return getPolicy().getWebtopContentsAttribute() ;
    }

    public String getGroupMemberAttribute () {
    	return getPolicy().getGroupMemberAttribute();
    }
	
	@Override
	public void setAdditionalData (String name) {
		// -- ignore
	}

	/**
	 * <p>
	 * Get a list of <code>WebtopObject</code>s in this part of the webtop
	 * hierarchy.
	 * </p>
	 * 
	 * <p>
	 * The following enumeration is returned:
	 * </p>
	 * 
	 * <span style="font-family:courier"> If we're aggregating: joined-enumeration
	 * of the contents, the roles' contents and, if inheriting, the parent's
	 * &nbsp;&nbsp;&nbsp;&nbsp;parent-&gt;list()<br>
	 * else<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;the contents followed by the role containers
	 * and, if inheriting, the parent container<br>
	 * end if </span>
	 *               
	 */
    @Override
    @SuppressWarnings(value = "unchecked")
    public Enumeration list () {
        Enumeration resultEnum = null ;
		Vector resultVector = null ;

        try  {

            // The contents names are parsed once and kept for the life of this object; later
            // changes to the contents attribute are not read again here.
            synchronized (webtopNamesMon)
            {
                if (webtopNames == null)
                {
                    final List<Name> parsedNames = new ArrayList<Name>();
                    final String [] names = getStringValues(getPolicy().getWebtopContentsAttribute());
                    // A null result from getStringValues means no contents attribute and gives an
                    // empty list.
                    for (int i=0; names != null && i<names.length; i++)
                    {
                        try
                        {
                            final Name composite = getJNDIContext().getNameParser("").parse(names[i]);
                            parsedNames.add(composite);
                        }
                        catch (Exception ex)
                        {
                            // names that cannot be parsed are skipped
                        }
                    }
                    webtopNames = parsedNames;
                }
            }

            int count = webtopNames.size() ;
			resultVector = new Vector(count) ;

            for (int i = 0 ; i < count ; i++ )
            {
                try
                {
                    final Name composite = webtopNames.get(i);
                    // The parsed names are looked up one by one; entries that fail or return null
                    // are left out, so the result may be shorter than the attribute's value list.
                    final WebtopObject newObj = WebtopManager.getWebtopObject(this,
                                                                              getJNDIContext(),
                                                                              composite,
                                                                              null,
                                                                              getJNDIName(),
                                                                              getEnvironment()) ;
                    if (newObj != null) {
                        resultVector.add(newObj) ;
                    }
                }
                catch (Exception ex)
                {
                    // Gracefully ignore errors searching for values
                    // present in the name attribute but not in the
                    // directory.

                }
			}

            // When aggregating, the result is built as a chain of enumerations; otherwise roles
            // and the parent are added to the vector as containers in their own right.
            if (aggregate)
            {
				resultEnum = resultVector.elements() ;
			}

            // Roles are listed only while inheritance is not overridden, whatever the inheritance
            // attribute says.
            if (inheritOverride && (roles != null))
            {
				for ( int i = 0 ; i < roles.size() ; i++ )
                {
					ClassicContainer role = (ClassicContainer) roles.get(i) ;
                    if (aggregate)
                    {
						resultEnum = append(resultEnum, role) ;
					}
                    else
                    {
						resultVector.add(role) ;
					}
				}
			}

            // A name of one component has no parent inside the hive, so inheritance stops at the
            // top level.
            if (inherit && (getJNDIName().size() > 1))
            {
				Name parentName = parentName() ;
                try
                {
                    final WebtopContainer parentContainer =
                           (WebtopContainer) WebtopManager.getWebtopObject(this,
                                                                       getJNDIContext(),
                                                                       parentName,
                                                                       null,
                                                                       getJNDIName(),
                                                                       getEnvironment()) ;

                    if (aggregate)
                    {
						resultEnum = append(resultEnum, parentContainer) ;
					}
                    else
                    {
						resultVector.addElement(parentContainer) ;
					}
				}
                catch (Exception ex)
                {
                    // Gracefully ignore errors looking up the parent
				}
			}
		}
        catch (NamingException ex)
        {
			// -- gracefully handle errors here
		}

        // Returns an empty enumeration rather than null when a naming error stops the listing
        // early.
        return (resultEnum != null) ? resultEnum :
			(resultVector != null) ? resultVector.elements() :
			new Vector(0).elements() ;
	}

	protected Enumeration append (Enumeration enum1, WebtopContainer wto2) {
		return append(enum1, wto2.list()) ;
	}

	protected Enumeration append (Enumeration enum1, Enumeration enum2) {
		return new JoinedEnumeration(enum1,enum2) ;
	}
	
	/**
	 * Drops the last component, so a name a/b/c gives a/b; callers must not call this for an empty
	 * name.
	 */
	final Name parentName () throws NamingException {
		return getJNDIName().getPrefix(getJNDIName().size() - 1);
	}

    /**
     * <p/>
     * Add a new object to the webtop.
     * <p/>
     *
     * @param name  The JNDI Name of the object to add.
     * @param attrs An <code>Attributes</code> object containing the
     *              attributes of the new object.
     *
     * @return A <code>WebtopObject</code> containing the new object's details,
     *         or <code>null</code> if there is no attribute to hold children.
     *
     * @exception NoPermissionException    The webtop is in caching mode.
     */
    @Override
    public WebtopObject add (Name name, Attributes attrs)
    throws Exception
    {
        // Writes are refused whenever the environment sets a pool mode other than "none".
        if (cachingWebtop())
            throw new NoPermissionException("Webtop in caching mode");

		Attribute roleClassAttr = attrs.get(AttributeNames.LCOBJECTCLASS) ;
		String roleClass = getPolicy().getRoleAuthority().getRoleClass() ;

		// Adding a role container writes this container's name into the role's member attribute
		// and keeps the role in memory, rather than changing this container's contents.
		if ((roleClassAttr != null) && roleClassAttr.contains(roleClass)) {
			
			ClassicContainer roleContainer = (ClassicContainer) WebtopManager.getWebtopObject(this,
																			getJNDIContext(),
																			name,
																			null,
																			getJNDIName(),
																			getEnvironment()) ;
			
			String roleId = getPolicy().getRoleAuthority().getMemberAttribute() ;
			BasicAttribute roleAttr = new BasicAttribute(roleId, getJNDIName().toString()) ;
			ModificationItem[] mods = new ModificationItem[]{
							new ModificationItem(DirContext.ADD_ATTRIBUTE, roleAttr) } ;
								 
			roleContainer.modify(mods) ;

			if (roles == null) {
				roles = new Vector() ;
			}
			roles.addElement(roleContainer) ;

			return roleContainer ;		
		}
		else {
			
			String wtia = getWebtopInheritanceAttribute() ;
            String wtca = getWebtopContentsAttribute() ;
            String gma = getGroupMemberAttribute();

            String aktiveAttributeName;
            // Prefers whichever attribute is already present on this object, contents first; if
            // neither exists, the first one that is configured will be created.
            if (getAttribute(wtca) != null) {
                aktiveAttributeName = wtca;
            } else if (getAttribute(gma) != null) {
                aktiveAttributeName = gma;
            } else if (wtca != null || gma != null) {
                aktiveAttributeName = (wtca != null) ? wtca : gma;
            } else {
                aktiveAttributeName = wtca;
            }

            // to add a parent we simply modify the wtia attribute's value
			ModificationItem [] modifier ;
            // Adding the parent does not store a name; it sets the inheritance attribute to "1" so
            // the parent is listed again.
            if (name.equals(parentName()) && (wtia != null)) {
				modifier = new ModificationItem [] {
                    new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                         new BasicAttribute(wtia, "1"))} ;
			}
            else if (aktiveAttributeName == null)
                return null; // no attribute to hold children
            else
            {
                // To add other children we must append to the attribute which is
                // listing the children *if one exists* or add a new one.
				modifier = new ModificationItem [] { new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                                                          new BasicAttribute(aktiveAttributeName,
                                                                                             name.toString()))} ;
			}

            modify(modifier) ;

            final WebtopObject addedObject;
            addedObject = WebtopManager.getWebtopObject(this,
                                                        getJNDIContext(),
                                                        name,
                                                        null,
                                                        getJNDIName(),
                                                        getEnvironment());

            return addedObject;
        }
    }

    /**
     * <p/>
     * Removes an object from the webtop.
     *
     * <p/>
     *
     * @param wo The WebtopObject to remove.
     *
     * @exception NoPermissionException    The webtop is in caching mode.
     *
     */
	@Override
	public void remove (WebtopObject wo) throws Exception {
		
        if (cachingWebtop())
            throw new NoPermissionException("Webtop in caching mode");

		// A role is matched by its JNDI name; removing it deletes this container's name from the
		// role's member attribute and drops it from the in-memory roles, then stops.
		for (int i = 0 ; (roles != null) && (i < roles.size()) ; i++ ) {
			
			ClassicContainer role = (ClassicContainer) roles.elementAt(i) ;
			
			if (role.getJNDIName().equals(wo.getJNDIName())) {
				
				String roleId = getPolicy().getRoleAuthority().getMemberAttribute() ;
				BasicAttribute roleAttr = new BasicAttribute(roleId, getJNDIName().toString()) ;
				
				ModificationItem[] modifiers = new ModificationItem[] {
					new ModificationItem(DirContext.REMOVE_ATTRIBUTE, roleAttr) } ;

				role.modify(modifiers) ;
				
				roles.removeElement(role) ;

				return ;
			}
		}
		
		String wtia = getWebtopInheritanceAttribute() ;
        String wtca = getWebtopContentsAttribute() ;
        String gma = getGroupMemberAttribute();

        String aktiveAttributeName;
        if (getAttribute(wtca) != null) {
            aktiveAttributeName = wtca;
        } else if (getAttribute(gma) != null) {
            aktiveAttributeName = gma;
        } else if (wtca != null || gma != null) {
            aktiveAttributeName = (wtca != null) ? wtca : gma;
        } else {
            aktiveAttributeName = wtca;
        }

        ModificationItem[] modifier ;

		Name parentName = parentName() ;
        Name jndiName = wo.getJNDIName();
        // Removing the parent sets the inheritance attribute to "0" instead of deleting a name, so
        // the parent stays but is no longer listed.
        if (jndiName.equals(parentName) && (wtia != null))
        {
            // setting the wtia attribute in this container to 0
			// stops inheriting from the parent
			modifier = new ModificationItem [] {
                new ModificationItem (DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(wtia, "0"))}
			;
		}
		else if (aktiveAttributeName == null)
            return; // no attribute holding children
        else
        {
			// Removes only the value equal to the object's name; other listed children stay.
			modifier = new ModificationItem [] {
				new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
				                     new BasicAttribute(aktiveAttributeName, jndiName.toString()))}
			;
		}
		modify(modifier) ;
	}

	final void modify (ModificationItem[] modifiers) throws NamingException {

        if (cachingWebtop())
            throw new NoPermissionException("Webtop in caching mode");

        // The cached attributes are cleared before the write so that a failed write does not leave
        // stale values in the cache either.
        attributes = null ; // result cache is invalid after modification (unconditional)
		getJNDIContext().modifyAttributes(
			CompositeNameParser.compositeName(getJNDIName()), modifiers
		) ;
		// potentially inefficient, setting this stuff every time you do anything
		inherit = inheritOverride && getInheritanceFlag() ;
	}
	
    /**
     * <p/>
     * Add a new <code>WebtopChangeListener</code> to this
     * <code>WebtopContainer</code>. If you do this you will be notified when
     * <code>WebtopObject</code>s are changed, removed or renamed.
     *
     * <p/>
     *
     * @param l The <code>WebtopListener</code> to add.
     *
     * @exception OperationNotSupportedException
     *
     */
    @Override
    public void addWebtopListener (WebtopChangeListener l) throws Exception {

        EventDirContext eventContext ;

		try {
            // Only a context that supports naming events can report webtop changes.
            eventContext = (EventDirContext) getJNDIContext();
        }
        catch (ClassCastException e)
        {
            throw new OperationNotSupportedException("Naming events not supported.");
        }

        final String displayName = getPolicy().getDisplayNameAttribute();
        final String iconName = getPolicy().getIconAttribute();

        // Only changes to these attributes mark a change event as needing a refresh; the object
        // class stands in where no display name or icon attribute is set.
        final String [] attrIds =
            new String [] {
                getPolicy().getWebtopContentsAttribute(),
                getPolicy().getGroupMemberAttribute(),
                getPolicy().getWebtopInheritanceAttribute(),
                (displayName == null) ? AttributeNames.LCOBJECTCLASS : displayName,
                (iconName == null) ? AttributeNames.LCOBJECTCLASS : iconName
            };

        // One naming listener on the root of the directory is shared by all containers; it is
        // created again only when none exists yet or the previous one was unregistered by a naming
        // exception.
        synchronized(ClassicContainer.class) {
            if ((listener == null) || !listener.isRegistered()) {
                String [] attrs = new String[] { } ;

                // Subtree scope from the empty name with the filter (objectclass=*) covers every
                // entry; zero time and count limits mean no limit, and no attributes or objects
                // are returned.
                SearchControls controls =
                    new SearchControls(
                        SearchControls.SUBTREE_SCOPE, // scope
                        0L,                  // time limit
                        0,                   // count limit
                        null,                // return attrs
                        false,               // return objects
                        false                // deref links
                    ) ;
                EnsListener newListener = new EnsListener();
                eventContext.addNamingListener(
                    "",
                    "(objectclass=*)",
                    attrs,
                    controls,
                    newListener
                ) ;
                listener = newListener;
            }
        }

        // Reads the static field again rather than a local, so the sub listener is attached to
        // whichever shared listener is current after the block above.
        SubEnsListener sl = new SubEnsListener(ClassicContainer.listener, l, attrIds);

        ClassicContainer.listener.addListener(sl);
	}


	@Override
	public void removeWebtopListener (WebtopChangeListener l) throws Exception {

		// A null listener is ignored.
		if (l == null) {
			return ;
		}

        synchronized(this) {
            SubEnsListener lun = (listener == null) ? null : listener.getListener(l);
            if (lun != null){
                // Removal goes through the exception path, so the listener is unregistered and
                // also receives an exception event marking the removal.
                lun.dispatch(new Exception("removeWebtopListener"));
            }
        }
	}

    /**
     * <p/>
     * check if we are in caching mode
     */
    private boolean cachingWebtop()
    {
        final Object mode = getEnvironment().get("lorranix.webtop.object.pool.mode");
        // Any mode value other than "none" counts as caching mode, in which all writes are
        // refused.
        return ((mode != null)  && (!(mode.toString().equals("none"))));
    }
    
    static EnsListener listener = null ;

    static class EnsListener implements NamespaceChangeListener, ObjectChangeListener
    {
        private boolean registered = true ;

        private final Map<WebtopChangeListener, SubEnsListener> subListeners;
        /**
         * A fair lock, so a waiting add or remove is not starved by a steady stream of change
         * events holding the read lock.
         */
        private final ReentrantReadWriteLock listLock = new ReentrantReadWriteLock(true);

        // Initial map capacity, sized for the maximum number of webtop sessions
        private static int INITIAL_SIZE;
        /**
         * Sizes the map so that one entry per webtop session fits under the default load factor of
         * 0.75 without rehashing; for example 300 sessions gives 4 * 300 / 3 + 1 = 401. Ten or
         * fewer sessions use the usual default of 16.
         */
        static
        {
            final int maxWebtopSessions = ServerPolicy.getServerPolicy().getMaxWebtopSessions();
            if (maxWebtopSessions > 10)
                INITIAL_SIZE = (((4 * maxWebtopSessions) / 3) + 1);
            else
                INITIAL_SIZE = 16;
        }

        protected EnsListener()
        {
            // The map is keyed by the webtop listener, so adding the same listener twice replaces
            // its earlier sub listener.
            subListeners = new HashMap<WebtopChangeListener, SubEnsListener>(INITIAL_SIZE);
        }

        private void addListener(final SubEnsListener sl)
        {
            final ReentrantReadWriteLock.WriteLock writeLock = listLock.writeLock();
            writeLock.lock();
            try
            {
                subListeners.put(sl.listener, sl);
            }
            finally
            {
                writeLock.unlock();
            }
        }

        private void removeListener(final SubEnsListener sl)
        {
            final ReentrantReadWriteLock.WriteLock writeLock = listLock.writeLock();
            writeLock.lock();
            try
            {
                subListeners.remove(sl.listener);
            }
            finally
            {
                writeLock.unlock();
            }
		}

        private SubEnsListener getListener(final WebtopChangeListener changeListener)
        {
            SubEnsListener result = null;
            final ReentrantReadWriteLock.ReadLock readLock = listLock.readLock();
            readLock.lock();
            try
            {
                result = subListeners.get(changeListener);
            }
            finally
            {
                readLock.unlock();
            }
            return result;
        }
		
		public boolean isRegistered () {
			return registered ;
		}
			
        @Override
        public void namingExceptionThrown (NamingExceptionEvent evt) {

            // Only the first naming exception unregisters and notifies; later calls return at
            // once, so sub listeners never get a second exception event.
            synchronized(this) {
                if (registered == false) {
                    return ;
                }
                registered = false ;
            }

            // Pass the exception to every sub listener, which removes it
            // from the list.
            final ReentrantReadWriteLock.WriteLock writeLock = listLock.writeLock();
            // The write lock is reentrant, so each sub listener's removeListener call can take it
            // again from this same thread.
            writeLock.lock();
            try
            {
                // Sub listeners remove themselves from the map while handling the exception, so
                // the values are copied first; iterating the map directly would fail with
                // ConcurrentModificationException.
                final List localSubListenersList = new ArrayList<SubEnsListener>();

                // Copy the subListeners list in a local one to avoid ConcurrentModificationException.
                Iterator<SubEnsListener> listenersIterator = subListeners.values().iterator();
                while (listenersIterator.hasNext())
                {
                    localSubListenersList.add(listenersIterator.next());
                }

                final Iterator<SubEnsListener> localSubListenersIterator = localSubListenersList.iterator();
                SubEnsListener sel;
                while (localSubListenersIterator.hasNext())
                {
                    sel = localSubListenersIterator.next();
                    // Each sub listener unregisters itself and queues an exception event for its
                    // own webtop listener.
                    sel.dispatch(evt.getException());
                }
            }
            finally
            {
                writeLock.unlock();
            }
        }

        @Override
        public void objectAdded(NamingEvent evt) {
            // not handled
        }

		@Override
		public void objectChanged (NamingEvent evt) {
            final ReentrantReadWriteLock.ReadLock readLock = listLock.readLock();
            readLock.lock();
            try
            {
                Iterator<SubEnsListener> listenersIterator = subListeners.values().iterator();
                SubEnsListener sel;
                while (listenersIterator.hasNext())
                {
                    sel = listenersIterator.next();
                    sel.objectChanged(evt);
                }
            }
            finally
            {
                readLock.unlock();
            }
		}

		@Override
		public void objectRemoved (NamingEvent evt)
        {
			// Removals and renames are always passed on with refresh set.
			dispatch(evt);
		}

		@Override
		public void objectRenamed (NamingEvent evt)
        {
			dispatch(evt);
		}
	
		public void dispatch (NamingEvent evt)
        {
            final ReentrantReadWriteLock.ReadLock readLock = listLock.readLock();
            readLock.lock();
            try
            {
                Iterator<SubEnsListener> listenersIterator = subListeners.values().iterator();
                SubEnsListener sel;
                while (listenersIterator.hasNext())
                {
                    sel = listenersIterator.next();
                    sel.dispatch(evt, true) ;
                }
            }
            finally
            {
                readLock.unlock();
			}
        }
    }

	class SubEnsListener {
		private EnsListener parent ;
		private WebtopChangeListener listener ;
		private boolean registered = true ;
		private String[] attrIDs ;

		protected SubEnsListener (EnsListener parent, WebtopChangeListener listener, String[] attrIDs) {
			this.parent = parent ;
			this.listener = listener ;
			this.attrIDs = attrIDs ;
		}

		public void objectChanged (NamingEvent evt) {
			Binding after = evt.getNewBinding() ;
			CompositeName cn = CompositeNameParser.compositeName(getJNDIName()) ;

			// When the changed entry is this container itself, its cached attributes are replaced
			// from the event, or cleared when the event carries no search result, so the next read
			// sees the new values.
			if ( after.getName().equalsIgnoreCase( cn.toString() ) ) {
				if ( after instanceof SearchResult ) {
					attributes = ((SearchResult)after).getAttributes() ;
				}
				else {
					attributes = null ;
				}
			}
			boolean flag = false ;
			try {
				Binding before = evt.getOldBinding() ;
	    		Attributes attrs1 = ((SearchResult)before).getAttributes() ;
	            Attributes attrs2 = ((SearchResult)evt.getNewBinding()).getAttributes() ;
	            // Attributes that are both null or the same object count as unchanged; any other
	            // difference among the watched attributes asks listeners to refresh.
	            for ( int i = 0 ; i < attrIDs.length ; i++ ) {
		            Attribute attr1 = attrs1.get(attrIDs[i]) ;
		            Attribute attr2 = attrs2.get(attrIDs[i]) ;
		
					if (attr1 != attr2) {
        	            if ((attr1 == null) || (attr2 == null) || !attr1.equals(attr2)) {
    	    	            flag = true ;
							break ;
						}
					}
            	}
			}
			catch ( Exception ex ) {
				// treat as changed
				flag = true ;
			}

			dispatch(evt, flag) ;

		}

		protected void dispatch (NamingEvent event, boolean refresh) {
			Binding oldBinding = event.getOldBinding() ;
			Binding newBinding = event.getNewBinding() ;

            // the old binding's object gets its own copy of the environment
            Hashtable livearoundenvironment=getEnvironment();
			WebtopObject oldNewObj = makeWebtopObjectForEvent(oldBinding, (Hashtable)livearoundenvironment.clone()) ;
			WebtopObject newNewObj = makeWebtopObjectForEvent(newBinding, livearoundenvironment) ;

			// Events where neither binding maps to a webtop object are dropped rather than
			// delivered as empty changes.
			if ((oldNewObj == null) && (newNewObj == null)) {
				return ;
			}

			dispatch(new WebtopChangeEvent(ClassicContainer.this,oldNewObj,newNewObj,refresh)) ;
		}

		public void dispatch (final WebtopChangeEvent webtopChangeEvent)
		{
		    AbstractEventDispatcher evtDisp = new AbstractEventDispatcher(webtopChangeEvent)
		    {
                @Override
                public void dispatch()
                {
                    SubEnsListener.this.listener.webtopChanged((WebtopChangeEvent) getEvent()) ;
                }
			} ;
		    // Listener callbacks run from the managed event queue, not on the thread that reported
		    // the naming event.
		    JndiEventManager.getEventManager().getManagedEventQueue().push(evtDisp);
		}

		/**
		 * Synchronized with the registered flag so that a listener is removed and told about the
		 * exception once only, even if exceptions arrive from several threads.
		 */
		protected synchronized void dispatch (final Exception e)
		{
			if(registered)
			{
				try
				{
					// The flag is cleared only after removal succeeds; if removal throws, the
					// exception event is still queued below.
					this.parent.removeListener(this);
					registered = false ;
				}
				catch (Exception ex)
				{

				}
				
			    AbstractEventDispatcher evtDisp = new AbstractEventDispatcher(new WebtopExceptionEvent(ClassicContainer.this,e))
			    {
	                @Override
	                public void dispatch()
	                {
	                    SubEnsListener.this.listener.exceptionThrown((WebtopExceptionEvent) getEvent()) ;
	                }
				} ;
			    JndiEventManager.getEventManager().getManagedEventQueue().push(evtDisp);
			}
		}

		WebtopObject makeWebtopObjectForEvent (Binding binding, Hashtable env) {
			try {
				if (binding == null) {
					return null ;
				}
				Name n = new CompositeName(binding.getName()) ;
				Attributes attrs = null ;
				if (binding instanceof SearchResult) {
					attrs = ((SearchResult)binding).getAttributes() ;
				}

				return WebtopManager.getWebtopObject(ClassicContainer.this,
				                                     getJNDIContext(),
				                                     n,
				                                     attrs,
				                                     getJNDIName(),
				                                     env
				) ;
			}
			catch ( Exception ex ) {
				return null ;
			}
		}
	}
	
	/**
	 * Chains two enumerations end to end without copying them; list() nests these, so contents,
	 * then each role's list, then the parent's list come out in that order.
	 */
	static class JoinedEnumeration implements Enumeration {

		Enumeration cur ;
		Enumeration next ;

		JoinedEnumeration (Enumeration cur, Enumeration next) {
			this.cur = cur ;
			this.next = next ;
		}

		@Override
		public boolean hasMoreElements () {
			// An exhausted first enumeration is dropped and replaced by the second, and the check
			// recurses once, so a null first enumeration behaves as empty and the second is
			// consumed only after the first is used up.
			boolean result = (cur != null) && cur.hasMoreElements() ;

			if ((result == false) && (next != null)) {
				cur = next ;
				next = null ;
				return hasMoreElements() ;
			}

			return result ;
		}

		@Override
		public Object nextElement () {
			// Calls hasMoreElements first so that the switch to the second enumeration happens
			// before reading, and an exhausted join throws NoSuchElementException rather than
			// reading from a spent enumeration.
			if (hasMoreElements() == false) {
				throw new NoSuchElementException() ;
			}

			return cur.nextElement() ;
		}
	}
}
