package com.jalnotor.jndi.provider.file;

import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;

public class FileArchiveDirContext extends FileContext {

	public FileArchiveDirContext(FileArchiveDirContext original) 
		throws NamingException {
		super(original);
	}
	
	protected FileArchiveDirContext(
		Hashtable environment, 
		FileContext parent, 
		String name,
		File directory
	) throws NamingException {
		super(environment, parent, name, directory);
	}

	/**
	*  Disposes the resources of this Context instance and that of its subcontexts.
	*/
	public void purge() throws NamingException {
		removeAllListenersToNameSpace();
		super.purge();
	}

	protected NamingEnumeration unifiedSearch(
		final Name name,
		final EvalFilter filter,
		final SearchControls sc
	) throws NamingException {
		return toolkitSearch(name, filter, sc, true, false);
	}

	/** Registers interest in notifications resulting from changes to the 
	 * given object in the directory by specifying a filter and search controls.
	 * The DirContext from which one gets the EventContext is used to resolve 
	 * the <code>name</code>.
	 */
	public void addNamingListener(
		final Name name,
		final String filter,
		final Object[] filterArgs,
		final SearchControls sc,
		final NamingListener namingListener
	) throws NamingException {
		addListener(name, filter, filterArgs, sc,
			namingListener, null);
	}

	protected void f_destroySubcontext(
		final FlatName name,
		final Continuation c
	) throws NamingException {
		f_unbind(name, c);
	}

	protected DirContext f_createSubcontext(
		final FlatName name,
		Attributes attrs,
		final Continuation c
	) throws NamingException {
		
		try {
		    if (isEmpty(name))
				throw namingException(NameAlreadyBoundException.class, c);
			
			// first, find out if the file at the given "name" 
			// actually exists, should be all we need to check
			File sub = new File(getAssociatedFile(), childFileName(name));
			if (sub.exists()) 
				throw namingException(NameAlreadyBoundException.class, c);
			    
			if (attrs != null) {
				Attribute objattrs =
					attrs.get(ISchemaConstants.LCOBJECTCLASS);
				if ((objattrs != null) && (objattrs.contains(OBJECTCLASS_DIRECTORY))){
					return super.f_createSubcontext(name, attrs, c);
				} else if ((objattrs != null) && (objattrs.contains(OBJECTCLASS_FILE))) {
					//ok!
				} else if (objattrs != null) {
					throw namingException(InvalidAttributesException.class,
						"Bad objectclass: missing file", null);
				}
			} else {
				attrs = new BasicAttributes(true);
			}
			
			// make sure the new file gets (empty) content
			if (null == attrs.get("fileContent")) {
				attrs = (Attributes)attrs.clone();
				attrs.put("fileContent", new byte[]{});
			}
			setFileAttributes(sub, attrs);
				

			notifyObjectAdded(name, sub, attrs);
			return (DirContext)f_lookupLink(name, c); 
		} catch (NamingException ex) {
			throw ex;
		} catch (SecurityException ex) {
			throw namingException(NoPermissionException.class, 
				ex, c);
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw namingException(NamingException.class, ex, c);
		}
	}

	/**
	 *  Fires an object added event if any listeners are registered.
	 */
	protected void notifyObjectAdded(
		final FlatName name,
		final File arg,
		final Attributes attrs
	) throws NamingException {
		fireObjectAddedEvent(name, null, attrs, changeID(arg)); 
	}

	/**
	 *  Fires an object removed event if any listeners are registered.
	 */
	protected void notifyObjectRemoved(
		final FlatName name,
		final File arg
	) throws NamingException {
		fireObjectRemovedEvent(name, null, null, changeID(arg)); 
	}

	/**
	 * Fires an object changed event if any listeners are registered.
	 */
	protected void notifyObjectChanged(
		final FlatName name,
		final File arg,
		final Attributes attrs
	) throws NamingException {
		fireObjectChangedEvent(name, null, null, null, 
			attrs, changeID(arg));
			
		// Listeners registered on the changed name are removed as well.
		eventManager().removeListeners(getFullName(name), false);
	}

}
