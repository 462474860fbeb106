package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.tta.common.jndi.provider.diskds.index.AttributeIndex;
import com.jalnotor.tta.common.jndi.provider.diskds.index.IndexedObject;
import com.jalnotor.tta.common.jndi.provider.diskds.index.NameIndex;
import com.jalnotor.tta.common.jndi.provider.fileresource.LorranixFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Base class for those objects the {@link DiskDSCache} stores to disk.
 *
 */
public abstract class DiskDSCacheObject
	implements DiskAttributeObject, IndexedObject
	{
	/**
	 * The SerialVersionUID.
	 */
	private static final long serialVersionUID = -8872165898181663651L;

	protected DiskDSCacheInterface cache;
	/**
	 * Transient; after deserialization it is restored through setTransients.
	 */
	private transient File directory;

	protected long lastModified;
	/**
	 * A value of -1 means the owner of created files is left unchanged.
	 */
	protected int uid = -1;
	protected int gid = -1;
	private Hashtable<String, DiskDSCacheObject> children;

	/**
	 * The file name extension for serialized attributes.  This
	 * extension is used in the {@link DiskDSCache}.
	 */
	public static final String EXTENSION = ".object";

	/**
	 * The file name extension of hex files, which are removed along
	 * with the object.
	 */
	public static final String HEXEXTENSION = ".object.hex";

	/**
	 * The file name extension that is used as a temporary file
	 * extension for {@link DiskAttributeObject} files.
	 */
	public static final String TMPEXTENSION = ".object.tmp";

	/**
	 * Basic constructor.  The supplied {@link DiskDSCacheInterface}
	 * is stored for retrieval later.
	 *
	 * @param directory
	 * @param cache
	 * @throws SecurityException if an assertion fails.
	 * @throws IOException if the directory does not exist.
	 */
	protected DiskDSCacheObject(File directory, DiskDSCacheInterface cache)
		throws SecurityException, IOException
		{
		this.directory = directory;
		this.cache = cache;

		// The directory must already exist; creating it is the job of createChild or
		// saveAttributes.
		if (!directory.exists())
			throw new FileNotFoundException(directory.getPath());

		return;
		}

	/* Indices support */

	/**
	 * Add the given {@link Attributes} to the indices of the cache.
	 *
	 * @param name The name of this {@code DiskDSCacheObject}.
	 * @param attributes The {@link Attributes} holding all
	 * attribute values.
	 * @throws NamingException
	 */
	public void addToIndices(String name, Attributes attributes)
		throws NamingException
		{
		if (attributes == null) return;
			
		if (cache != null) {
			NameIndex nameIndex = cache.getNameIndex();
			if (nameIndex != null) nameIndex.add(name, this);

			// Holds the monitor of the attributes while enumerating them, so that others who lock
			// the same object cannot change the set mid-walk.
			synchronized (attributes) {
				for (NamingEnumeration enumeration = attributes.getAll(); enumeration.hasMore();) {
					Attribute attribute = (Attribute) enumeration.next();
					AttributeIndex index = cache.getAttributeIndex(attribute.getID());
					if (index != null) index.add(attribute.getAll(), this);
					}
				}
			}

		return;
		}

	/**
	 * Remove the given {@link Attributes} from the indices of the cache.
	 *
	 * @param name The name of this {@code DiskDSCacheObject}.
	 * @param attributes The {@link Attributes} holding all
	 * attribute values.
	 */
	public void removeFromIndices(String name, Attributes attributes)
		throws NamingException
		{
		if (attributes == null) return;
			
		if (cache != null) {
			NameIndex nameIndex = cache.getNameIndex();
			if (nameIndex != null) nameIndex.remove(name, this);
	
			synchronized (attributes) {
				for (NamingEnumeration enumeration = attributes.getAll(); enumeration.hasMore();) {
					Attribute attribute = (Attribute) enumeration.next();
					AttributeIndex index = cache.getAttributeIndex(attribute.getID());
					if (index != null) index.remove(attribute.getAll(), this);
					}
				}
			}

		return;
		}

	/**
	 * Restores the transient state of this object and its children
	 * after deserialisation.
	 *
	 * @param directory The {@link File} directory of this object's
	 * entry.
	 * @param manager The currently-active {@link DiskDSCache} instance
	 * for this object, or {@code null}.
	 * @param name The (composite) name of that object.
	 * @param attributes An optional attributes set.
	 * @throws IOException if an assertion fails.
	 * @throws NamingException if assertions fail.
	 */
	public void setTransients(File directory, DiskDSCache manager, CompositeName name, Attributes attributes)
		throws IOException, NamingException
		{
		this.directory = directory;

		if (manager != null) {
			// Only the top-level call receives a manager. Child calls pass null and rely on the
			// cache, factory and lock already wired here.
			manager.setCacheImpl(cache);
			cache.setFactory(manager);
			cache.setReadWriteGuard(manager.getReadWriteGuard());
			}

		ReentrantReadWriteLock readWriteGuard = cache.getReadWriteGuard();
		int readLockCount = readWriteGuard.getReadHoldCount();
		WriteLock writeLock = cache.getWriteLock(readWriteGuard, readLockCount);
		writeLock.lock();

		try {
			// Reads the stored attributes before any save, so that the original values are
			// available to write back below.
			Attributes loaded = loadAttributes(); // Loads the attributes for syncing
			cache.put(directory, this);
	
			if (name != null) {
				saveAttributes(name, attributes == null ? loaded : attributes);
				}

			// Assumes children were serialized, which writeObject ensures by loading them first; a
			// null children field would throw here.
			synchronized (children) {
				CompositeName child = null;
				for (Map.Entry<String, DiskDSCacheObject> entry : children.entrySet()) {
					if (name != null) {
						child = (CompositeName) name.clone();
						child.add(entry.getKey());
						}
	
					// Each child receives the child name built above.
					entry.getValue().setTransients(new File(directory, entry.getKey()), null, child, null);
					}
				}
	
			// When new attributes were given, they are saved once so they are indexed under the
			// name, and then the loaded originals are written back to disk.
			if ((attributes != null) && (name != null)) saveAttributes(name, loaded);
			}
		finally {
			cache.freeWriteLock(readWriteGuard, readLockCount);
			}

		return;
		}

	/* Directory */

	/**
	 * External method to get the {@link File} directory of this object.
	 *
	 * @return The {@code File} of this object.
	 */
	public final File getDirectory() {
		return directory;
		}

	/**
	 * Used to obtain the name of this object, the absolute path of its
	 * directory.
	 */
	public final String getName() { // Use absolute name
		return directory.getAbsolutePath();
		}

	/**
	 * Use this to get the {@link DiskDSCacheInterface} implementation
	 * of this object.
	 *
	 * @return A {@link DiskDSCacheInterface}.
	 */
	public DiskDSCacheInterface getCache() {
		return cache;
		}

	/**
	 * Builds the child objects of this object from the subdirectories
	 * on disk.  A {@link SecurityException} is thrown if the directory
	 * cannot be listed.
	 *
	 * @return A {@link Hashtable} of {@link DiskDSCacheObject}s,
	 * indexed by their relative names in this directory.
	 * @throws SecurityException
	 * @throws IOException
	 */
	public Hashtable loadChildren() throws SecurityException, IOException {
		/* If cache == null, we cannot index!  The factory needs to be
		 * provided.
		 */

		ReadLock lock = cache.getReadWriteGuard().readLock();
		lock.lock();

		try {
			// Children are loaded once and cached; later changes on disk are not picked up, except
			// through createChild, remove and rename.
			if (children != null) return children;

			String[] list = directory.list();
			// File.list returns null when the directory cannot be read.
			if (list == null) {
				throw new SecurityException("Cannot list directory.");
				}

			Hashtable table = new Hashtable(list.length+1); // Optimisation
			/* Pre-allocate capacity */

			for (int i=0; i<list.length; i++) {
				// Only subdirectories become children; the object's own data and temp files are
				// skipped by name.
				if (list[i].equals(EXTENSION) || list[i].equals(TMPEXTENSION)) continue;

				File file = new File(directory, list[i]);
				if (file.isDirectory()) {
					table.put(list[i], cache.lookup(file));
					}
				}

			children = table;
			return table;
			}
		finally {
			lock.unlock();
			}
		}

	/**
	 * Load all the children of this tree recursively.  Calls
	 * {@link #loadChildren()} for this object.
	 *
	 * @return A {@link Hashtable} of the children of this object.
	 * @throws SecurityException if the {@link #loadChildren()} method of
	 * one of the descendants fails.
	 * @throws IOException if the {@link #loadChildren()} method of
	 * one of the descendants fails.
	 */
	Hashtable loadChildrenRecursively() throws SecurityException, IOException {
		Hashtable parents = loadChildren();
		for (Enumeration enumeration = parents.elements(); enumeration.hasMoreElements();) {
			DiskDSCacheObject child = (DiskDSCacheObject) enumeration.nextElement();
			child.loadChildrenRecursively();
			}

		return parents;
		}

	/**
	 * A custom writing implementation that loads the {@link Attributes}
	 * and the children of this object before normal serialisation.
	 *
	 * @param stream
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// Loads the attributes and children first so that the default serialization includes them
		// rather than nulls.
		try {
			loadAttributes();
			}
		catch (NamingException ex) {
			throw new IOException("Caught NamingException: " + ex);
			}

		loadChildren();

		stream.defaultWriteObject();
		return;
		}

	/**
	 * Child creation method.  Creates the required entry and places
	 * it in the cache table.
	 *
	 * @param name The name to give the child.
	 * @param context A contextual name to use when storing the
	 * {@link Attributes} set.
	 * @param attributes The attributes to store with the new entry.
	 * @return A {@link DiskDSCacheObject} linked to the new entry.
	 * @throws FileExistsException if an entry on disk exists for a
	 * child of this name.
	 * @throws SecurityException if the child cannot be created or stored.
	 * @throws IOException if the child cannot be created or stored.
	 * @throws NamingException JNDI-related errors upon attribute saving.
	 */
	public DiskDSCacheObject createChild(String name, CompositeName context, Attributes attributes)
		throws SecurityException, IOException, NamingException
		{
		return createChild(name, context, attributes, -1L);
		}


	/**
	 * Child creation method.  Creates the required entry and places
	 * it in the cache table.
	 */
	public DiskDSCacheObject createChild(String name, CompositeName context, Attributes attributes, long timestamp)
		throws SecurityException, IOException, NamingException
		{
		ReentrantReadWriteLock readWriteGuard = cache.getReadWriteGuard();
		int readLockCount = readWriteGuard.getReadHoldCount();
		WriteLock writeLock = cache.getWriteLock(readWriteGuard, readLockCount);
		writeLock.lock();

		try {
			File child = new File(directory, name);
			File file = new File(child, EXTENSION);
	
			// Only the data file decides whether the child exists; a bare directory left behind
			// can be reused.
			if (file.exists()) {
				throw new FileExistsException(file.toString());
				}

			// The result of mkdir is not checked; if the directory is missing, the lookup fails
			// when the object is constructed.
			child.mkdir();
			if ((uid >= 0) || (gid >= 0)) {
				LorranixFile dfile = new LorranixFile(child.getPath());
				dfile.setPublicFileOwner(uid, gid);
				}

			DiskDSCacheObject cacheObject = cache.lookup(child);
			cacheObject.setUID(uid);
			cacheObject.setGID(gid);

			if (children != null) {
				children.put(name, cacheObject);
				}
	
			// The child is registered before saving, so it stays in the cache even if the save
			// throws.
			cacheObject.saveAttributes(context, attributes, timestamp);

			return cacheObject;
			}
		finally {
			cache.freeWriteLock(readWriteGuard, readLockCount);
			}
		}

	/**
	 * Delete method.  Deletes the children of this object and, unless
	 * only the children are to be deleted, this object's files and
	 * directory.
	 *
	 * @param onlyChildren Indicates whether or not only the children
	 * of this object are to be deleted.  If this is parameter is set to
	 * {@code true}, then this object will be left in place.
	 * @param recursive Indicates whether or not the deletion should be
	 * done recursively.
	 * @param all If {@code true}, the attribute file of this object is
	 * kept on disk.
	 * @return {@code true} if this object is successfully deleted, and
	 * {@code false} if this object, when requested to be deleted, has
	 * existing child objects, or could not be deleted.
	 * @throws SecurityException
	 * @throws IOException if a file could not be deleted.
	 */
	protected boolean deleteObject(boolean onlyChildren, boolean recursive, boolean all)
		throws SecurityException, IOException
		{
		ReentrantReadWriteLock readWriteGuard = cache.getReadWriteGuard();
		int readLockCount = readWriteGuard.getReadHoldCount();
		WriteLock writeLock = cache.getWriteLock(readWriteGuard, readLockCount);
		writeLock.lock();

		try {
			// Children must be known before their deletion can be cascaded or before checking that
			// none remain.
			loadChildren();
			/* Necessary, otherwise you might not be able to remove what's going on
			 * in the filesystem, one way or another.
			 */

			try {
				if (onlyChildren == false) loadAttributes();
				}
			catch (Exception ex) {} // Failure to load is ignored; deletion goes on
			/* The attributes are needed to remove the deleted object
			 * from the indices.
			 */

			boolean deleted = true;

			// Children are deleted through the cache so that each one is also dropped from the
			// tables and from this object's children.
			if ((recursive || onlyChildren) && !children.isEmpty()) {
				Hashtable cloned = (Hashtable) children.clone();
				/* Iterate over a copy, since deleting a child removes
				 * it from the children of this object.
				 */

				for (Enumeration enumeration = cloned.elements(); enumeration.hasMoreElements();) {
					DiskDSCacheObject child = (DiskDSCacheObject) enumeration.nextElement();
					deleted &= cache.delete(child.directory, false, recursive, all);
					}
				}

			if (!onlyChildren) {
				// A non-recursive delete of an object that still has children does nothing and
				// reports false.
				if (!children.isEmpty()) deleted = false;
				else {
					File hexFile = new File(directory, HEXEXTENSION);
					File tmpFile = new File(directory, TMPEXTENSION);
					File objFile = new File(directory, EXTENSION);

					boolean objectExistedFirst = objFile.exists();
					boolean hexExistedFirst = hexFile.exists();
	
					if (tmpFile.exists() && !tmpFile.delete()) {
						throw new IOException("Couldn't delete " + tmpFile);
						}
					// The hex file is kept only when all is true and an object file also existed.
					if (hexExistedFirst && (!all || !objectExistedFirst)) { // Kept only with all and an existing object file
						if (!hexFile.delete()) throw new IOException("Couldn't delete " + hexFile);
						}

					if (objectExistedFirst && (all == false) && !objFile.delete()) {
						throw new IOException("Couldn't delete " + objFile);
						}

					deleted = directory.delete();
					// When the directory could not be removed and no object file remains, the
					// leftover contents are cleared and the attributes are re-saved so the entry
					// stays consistent.
					if (!deleted && !objFile.exists()) { // The directory remains without an object file
						if (!all) {
							/* Remove whatever is left in the directory
							 * and try again.
							 */
							String[] files = directory.list();
							for (int j=0; (files != null) && (j<files.length); j++) {
								new File(directory, files[j]).delete();
								}
							if ((files != null) && (files.length > 0))
								deleted = directory.delete();
							}
						try {
							saveLoadedAttributes();
							/* Will re-create indexation. */
							}
						catch (Exception ex) {
							if (all) {
								try {
									// With all set and a failed re-save, a full non-keeping
									// recursive delete is tried; if that also throws, the earlier
									// result is returned.
									return deleteObject(false, true, false);
									}
								catch (Exception ex1) {}
								}
							}
						}
					}
				}

			return deleted;
			}
		finally {
			cache.freeWriteLock(readWriteGuard, readLockCount);
			}
		}

	/**
	 * Moves the directory of the given {@link DiskDSCacheObject} to a
	 * child of this object with the given name.  If the rename fails,
	 * an {@link IOException} is thrown.
	 *
	 * @param child A {@code DiskDSCacheObject} object to insert.
	 * @param newName The name to rename it to.
	 * @throws IOException
	 */
	protected void renameToChild(DiskDSCacheObject child, String newName) throws IOException {
		renameToChild(child, newName, -1L);
		}

	/**
	 * Moves the directory of the given {@link DiskDSCacheObject} to a
	 * child of this object with the given name.  If the rename fails,
	 * an {@link IOException} is thrown.
	 *
	 * @param child A {@code DiskDSCacheObject} object to insert.
	 * @param newName The name to rename it to.
	 * @param lastModified Not used.
	 * @throws IOException
	 */
	protected void renameToChild(DiskDSCacheObject child, String newName, long lastModified) throws IOException {
		ReentrantReadWriteLock readWriteGuard = cache.getReadWriteGuard();
		int readLockCount = readWriteGuard.getReadHoldCount();
		WriteLock writeLock = cache.getWriteLock(readWriteGuard, readLockCount);
		writeLock.lock();

		try {
			loadChildrenRecursively();
			child.loadChildrenRecursively();

			NameIndex nameIndex = cache.getNameIndex();
			String oldName = child.getName();

			File newChild = new File(directory, newName);
			File oldChild = child.directory;
			// The old parent is looked up before the move, while its path is still valid.
			DiskDSCacheObject lookedUpParent = cache.lookup(new File(oldChild.getParent()));

			if (oldChild.renameTo(newChild)) { // The actual renaming of the directory goes on here
				// Updates the cache keys of the moved subtree; this relies on all descendants
				// having been loaded above.
				child.renameDirectory(oldChild.getPath(), newChild.getPath());

				if (nameIndex != null) {
					nameIndex.remove(oldName, child);
					nameIndex.add(child.getName(), child);
					}

				lookedUpParent.remove(oldChild.getName());

				if (children != null) {
					children.put(newName, child);
					}
					
				return; // Done
				}

			throw new IOException("Couldn't do rename");
			}
		finally {
			cache.freeWriteLock(readWriteGuard, readLockCount);
			}
		}

	/**
	 * Moves this object and its loaded children from the old path
	 * prefix to the new one, updating the cache table.
	 *
	 * @param oldPath The string value of the old directory path.
	 * @param newPath The string value of the new directory path.
	 */
	private void renameDirectory(String oldPath, String newPath) {
		String raw = directory.getPath();
		// Swaps the old prefix for the new one. For example, old "/d/a", new "/d/b" and raw
		// "/d/a/x" give "/d/b/x".
		File newDir = new File(newPath + raw.substring(oldPath.length(), raw.length()));

		this.cache.remove(directory);

		cache.put(this.directory = newDir, this);

		if (children != null) {
			for (Enumeration enumeration = children.elements(); enumeration.hasMoreElements();) {
				((DiskDSCacheObject) enumeration.nextElement()).renameDirectory(oldPath, newPath);
				}
			}

		return;
		}

	/**
	 * Method that returns the {@link Attributes} of this object if
	 * they have been loaded or saved, otherwise {@code null}.
	 *
	 * @return An {@link Attributes} object.
	 */
	public abstract Attributes getLoadedAttributes();

	/**
	 * Saves the loaded attributes of this object again.
	 *
	 * @throws IOException
	 * @throws NamingException
	 */
	protected abstract void saveLoadedAttributes() throws IOException, NamingException;

	/**
	 * Removes a name from this object's child list, /after/ it already has been
	 * removed from disk.
	 *
	 * @param name Name of the child directory to remove.
	 * @return The removed child, or {@code null} if there was none.
	 */
	protected DiskDSCacheObject remove(String name) {
		return children == null ? null : children.remove(name);
		}

	/* Overridables */

	public final boolean equals(Object other) { // Must have the same instance
		// Identity equality matches the one-object-per-directory rule kept by lookup.
		return other == this;
		}

	public int hashCode() {
		return super.hashCode();
		}

	/**
	 * Use this to set the user ID given to the files created for this
	 * object.
	 *
	 * @param uid The user ID.
	 */
	public void setUID(int uid) {
		this.uid = uid;
		return;
		}

	/**
	 * Use this to set the group ID given to the files created for this
	 * object.
	 *
	 * @param gid The group ID.
	 */
	public void setGID(int gid) {
		this.gid = gid;
		return;
		}

	public long getLastModified() {
		return lastModified;
		}
	}
