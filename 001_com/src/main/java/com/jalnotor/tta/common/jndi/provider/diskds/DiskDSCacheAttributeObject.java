/*
 * Keeps one Attributes set for a cache entry, serialized into a file named by EXTENSION inside the
 * entry's directory. loadAttributes reads that file once under the cache's read lock and keeps the
 * result in a field for later calls. The save methods hold the cache's write lock while they write
 * the set to a temporary file, rename it over the real one, record the modification time and move
 * the index entries from the old set to the new one. The write lock comes from getWriteLock, which
 * first gives up the calling thread's read holds, and freeWriteLock takes them back afterwards.
 */
package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.cid.common.ObjectPool;
import com.jalnotor.cid.common.Poolable;
import com.jalnotor.tta.common.connection.josi.JosiObject;
import com.jalnotor.tta.common.jndi.provider.fileresource.LorranixFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Subclass of {@link DiskDSCacheObject} that serializes a single object
 * implementing {@link Attributes} to disk.
 */
public class DiskDSCacheAttributeObject
	extends DiskDSCacheObject
	implements JosiObject
	{
	private static final long serialVersionUID = 7791925272662964929L;
	/**
	 * Null until a load or save succeeds; saveAttributes reads its old value to clear the indices
	 * before replacing it.
	 */
	private Attributes attributes;

	/**
	 * Basic constructor.  The supplied {@link DiskDSCacheInterface}
	 * is stored for retrieval later.
	 *
	 * @param directory The directory in which this object is stored.
	 * @param cache The {@link DiskDSCacheInterface} implementation.
	 */
	protected DiskDSCacheAttributeObject(File directory, DiskDSCacheInterface cache) throws IOException {
		super(directory, cache); // Asserts
		}

	public Attributes getLoadedAttributes() {
		return attributes;
		}

	public Attributes loadAttributes() throws IOException, NamingException {
		// Once loaded, the field is returned without the lock or a disk check, so later changes to
		// the file on disk are not re-read.
		if (attributes != null) { // Optimisation
			return attributes;
			}

		ReadLock lock = cache.getReadWriteGuard().readLock();
		lock.lock();

		try {
			File file = new File(getDirectory(), EXTENSION);
			if (!file.exists()) {
				throw new FileNotFoundException(file.toString());
			}

			InputStream in = new BufferedInputStream(new FileInputStream(file));
			ObjectInputStream objIn;
			try {
				// If the stream header cannot be read, objIn is never assigned, so the raw stream
				// is closed here instead of in the finally below.
				objIn = new ObjectInputStream(in);
				}
			catch (IOException ex) {
				in.close();
				throw ex;
				}
			try {
				attributes = (Attributes) objIn.readObject();
				// lastModified is taken from the file only after the cast succeeds.
				lastModified = file.lastModified();
				}
			catch (RuntimeException ex) {
				// A file holding some other type fails the cast with a ClassCastException, which
				// is reported as an IOException.
				throw new IOException("Bad attributes: " + ex);
				}
			catch (ClassNotFoundException ex) {
				throw new IOException("Bad attributes: class not found.");
				}
			finally {
				objIn.close();
				}

			ObjectPool objectPool = cache.getObjectPool();
			// Poolable sets are handed the cache's pool, but only when the cache has one.
			if ((objectPool != null) && (attributes instanceof Poolable)) {
				((Poolable) attributes).pool(objectPool);
				}

			return attributes;
			}
		finally {
			lock.unlock();
			}
		}

	protected void saveLoadedAttributes() throws IOException, NamingException {
		ReentrantReadWriteLock readWriteGuard = cache.getReadWriteGuard();
		// The hold count is saved so freeWriteLock can restore exactly that many read holds after
		// the write is done.
		int readLockCount = readWriteGuard.getReadHoldCount();
		WriteLock writeLock = cache.getWriteLock(readWriteGuard, readLockCount);
		writeLock.lock();

		try {
			// The set passed in is the field itself, so the index update removes the set's entries
			// and then adds them back.
			if (attributes == null) throw new IllegalStateException("Attributes not loaded.");
			saveAttributes(null, attributes);
			}
		finally {
			cache.freeWriteLock(readWriteGuard, readLockCount);
			}
		}

	public void saveAttributes(CompositeName name, Attributes attributes) throws IOException, NamingException {
		// -1L tells the save to take the timestamp from the written file.
		saveAttributes(name, attributes, -1L);
		}

	public void saveAttributes(CompositeName name, Attributes attributes, long lastModified) throws IOException, NamingException {
		ReentrantReadWriteLock readWriteGuard = cache.getReadWriteGuard();
		int readLockCount = readWriteGuard.getReadHoldCount();
		WriteLock writeLock = cache.getWriteLock(readWriteGuard, readLockCount);
		writeLock.lock();

		try {
			File directory = getDirectory();
			if (!directory.exists()) {
				if (!directory.mkdirs()) { /* Create the directory including parents. */
					throw new IOException("Unable to create directory: " + directory);
					}
				// -1 is the default for uid and gid, so ownership is only changed when at least
				// one of them has been set.
				if ((uid >= 0) || (gid >= 0)) {
					LorranixFile dfile = new LorranixFile(directory.getPath());
					dfile.setPublicFileOwner(uid, gid);
					}
				}

			/* Assert: We have a directory to work in. */

			File file = new File(directory, EXTENSION);
			File tmp = new File(directory, TMPEXTENSION);
			// Writing to the temporary file first means a failed write leaves the existing
			// attribute file in place.
			OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
			try {
				ObjectOutputStream objOut = new ObjectOutputStream(out);
				objOut.writeObject(attributes);
				objOut.flush();
				objOut.close();
				}
			finally {
				out.close();
				}

			if (!tmp.renameTo(file)) {
				// If the first rename fails, for example because the target already exists, the
				// old file is deleted and the rename is tried once more.
				file.delete();
				if (!tmp.renameTo(file)) {
					throw new IOException("Failed to rename " + tmp + " to " + file);
					}
				if ((uid >= 0) || (gid >= 0)) {
					LorranixFile dfile = new LorranixFile(file.getPath());
					dfile.setPublicFileOwner(uid, gid);
					}
				}
			else if ((uid >= 0) || (gid >= 0)) {
				LorranixFile dfile = new LorranixFile(file.getPath());
				dfile.setPublicFileOwner(uid, gid);
				}	

			// Example: a call with 1000L sets both the field and the file's modification time to
			// 1000; a call with -1L keeps whatever time the file system recorded.
			if (lastModified == -1L)
				this.lastModified = file.lastModified();
			else {
				this.lastModified = lastModified;
				file.setLastModified(lastModified);
				}

			// The old set must leave the indices before the field is replaced; on a first save it
			// is null and the removal does nothing.
			removeFromIndices(getName(), this.attributes); // N.B. Takes the old attributes
			this.attributes = attributes;
			addToIndices(getName(), this.attributes);
			}
		catch (RuntimeException ex) {
			throw ex;
			}
		finally {
			cache.freeWriteLock(readWriteGuard, readLockCount);
			}
		}
	}
