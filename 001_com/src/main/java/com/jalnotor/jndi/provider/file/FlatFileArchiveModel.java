/*
 * Stores every attribute binding as one serialized Hashtable in a single file. Each get, getAll,
 * put and remove reads the whole table from disk, and put and remove write it back. All of this
 * runs under the FileLocks write lock for the file's absolute path. That lock is reentrant, so put
 * and remove hold it across the nested read and write. A file that can't be deserialized is
 * deleted and treated as empty.
 */
package com.jalnotor.jndi.provider.file;

import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;
import com.jalnotor.tta.server.server.ServerLogPolicy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;

/**
 * <p>This is about as simple as it gets.  Accordingly, both get and put are wicked
 * expensive because we have to deserialize and re-serialize the entire attribute
 * model.</p>
 */
public class FlatFileArchiveModel implements FileArchiveModel {
  private static final long serialVersionUID = -6972632771799774268L;
  /**
   * Not serialized, and readObject sets it to null, so a deserialized instance reads as an empty
   * table.
   */
  transient File file;

  public FlatFileArchiveModel(File file) {
    this.file = file;
  }

  public synchronized File getAssociatedFile() {
    return file;
  }

  /**
   * Has no effect; the schema is not used.
   */
  public void setSchema(DirContext schema) {
  }

  /**
   * Returns true and leaves the current file unchanged.
   */
  public synchronized boolean setAssociatedFile(File file) throws IOException {
    return true;
  }

  public synchronized void refreshFromAssociatedFile() throws IOException {
  }

  /**
   * Every call returns a new table, either freshly deserialized or empty, so callers can change it
   * without affecting anyone else.
   */
  protected Hashtable refreshFromFile() throws IOException {
    if (file == null) {
      return new Hashtable();
    }
    ReentrantReadWriteLock.WriteLock l = FileLocks.getWriteLock(file.getAbsolutePath());
    l.lock();
    try {
      if (file != null && file.exists()) {
        InputStream fis = new BufferedInputStream(new FileInputStream(file));
        Hashtable rc;
        // A readModel failure, including one for a corrupted file it has already deleted, yields
        // an empty table instead of an error.
        try {
          rc = readModel(fis);
        } catch (IOException ex) {
          rc = new Hashtable();
        } finally {
          fis.close();
        }
        return rc;
      }
      return new Hashtable();
    } finally {
      l.unlock();
    }
  }

  private void writeToFile(File file, Hashtable h) throws IOException {
    ReentrantReadWriteLock.WriteLock l = FileLocks.getWriteLock(file.getAbsolutePath());
    l.lock();
    try {
      // Creates any missing parent directories; FileOutputStream then replaces the existing
      // contents.
      File parentFile = new File(file.getParent());
      if (!parentFile.exists()) {
        parentFile.mkdirs();
      }
      OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
      try {
        writeModel(fos, h);
      } finally {
        fos.close();
      }      
    } finally {
      l.unlock();
    }
  }

  protected Hashtable readModel(InputStream in) throws IOException {
    // A failure in the ObjectInputStream constructor propagates without deleting the file. Any
    // failure while reading the object, including a ClassCastException for a non-Hashtable,
    // deletes the file before an IOException is thrown.
    ObjectInputStream ois = new ObjectInputStream(in);
    try {
      return (Hashtable) ois.readObject();
    } catch (Throwable ex) {
      handleCorruptedFile(file);
      throw new IOException("Failed to deserialize object");
    }
  }

  protected void writeModel(OutputStream out, Hashtable model) throws IOException {
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeObject(model);
  }

  public synchronized AttributeBinding get(String id) throws IOException {
    return (AttributeBinding)refreshFromFile().get(id);
  }

  @SuppressWarnings("unchecked")
  public synchronized NamingEnumeration getAll(String id) throws IOException {
    Hashtable c = refreshFromFile();
    // Only the empty id lists anything, and it returns every binding; any other id gives an empty
    // enumeration.
    if (id.length() == 0)
      return new SimpleListEnumerator(c.elements());
    else
      return BaseListEnumerator.EMPTY_ENUMERATION;
  }

  public synchronized AttributeBinding put(final AttributeBinding ab) throws IOException {
    ReentrantReadWriteLock.WriteLock l = FileLocks.getWriteLock(file.getAbsolutePath());
    l.lock();
    try {
      Hashtable<String, AttributeBinding> h = refreshFromFile();
      // Keyed by the binding's name; the previous binding, or null, is what put returns.
      AttributeBinding oldAB = h.put(ab.getName(), ab);
      // An equal binding leaves the file untouched.
      if (ab.equals(oldAB)) {
        //nothing changed, so let's not rewrite the file
      } else {
        try {
          writeToFile(file, h);
        } catch (IOException ex) {
          // On a failed write the table is put back to its previous state and written once more,
          // so the file keeps the old contents where it can. The original exception is still
          // thrown.
          if (oldAB == null) {
            h.remove(ab.getName());
          } else {
            h.put(ab.getName(), oldAB);
          }
          try {
            writeToFile(file, h);
          } catch (Exception silentlyIgnore) {
          }
          throw ex;
        } catch (RuntimeException re) {
          if (oldAB == null) {
            h.remove(ab.getName());
          } else {
            h.put(ab.getName(), oldAB);
          }
          try {
            writeToFile(file, h);
          } catch (Exception silentlyIgnore) {
          }
          throw re;
        }
      }
      return oldAB;
    } finally {
      l.unlock();
    }
  }

  public synchronized AttributeBinding remove(String id) throws IOException {
    ReentrantReadWriteLock.WriteLock l = FileLocks.getWriteLock(file.getAbsolutePath());
    l.lock();
    try {
      Hashtable<String, AttributeBinding> h = refreshFromFile();
      // An unknown id returns null and writes nothing.
      AttributeBinding oldBinding = h.remove(id);

      if (oldBinding != null) {
        try {
          writeToFile(file, h);
        } catch (IOException ex) {
          // Restores the removed entry and tries to rewrite the old table before rethrowing.
          h.put(id, oldBinding);
          try {
            writeToFile(file, h);
          } catch (IOException silentlyIgnore) {
          }
          throw ex;
        }
      }
      return oldBinding;
    } finally {
      l.unlock();
    }
  }

  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ois.defaultReadObject();
    this.file = null;
  }

  /**
   * Logs whether the corrupted file was deleted; a deletion that throws is logged with its
   * exception rather than propagated.
   */
  private void handleCorruptedFile(File file) {
    ServerLogPolicy p = ServerLogPolicy.POLICY;
    try {
      if (file.delete()) {
        p.corruptedFileRemoved(file.getAbsolutePath());
      } else {
        p.corruptedFileNotRemoved(file.getAbsolutePath());
      }
    } catch (Exception ex) {
      p.exceptionOnCorruptedFileRemoval(file.getAbsolutePath(), ex);      
    }
  }
}
