package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.tta.common.asad.AsadObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Cache Object for Asad Objects
 */
public class DiskDSCacheAsadObject extends DiskDSCacheObject
  implements DiskAsadObject
{

  private static final long serialVersionUID = -63631624030589418L;

  /**
   * The loaded Asad object
   */
  private AsadObject asadObject;

  /**
   * Create a new cache object
   */
  protected DiskDSCacheAsadObject(File dir, DiskDSCacheInterface container)
    throws IOException
  {
    super(dir, container);
  }

  /**
   * This turns the Asad Object into a Java Attributes object
   */
  @Override
	public Attributes loadAttributes()
    throws IOException
  {
    try
    {
      // Conversion from a loaded object is not expected to fail, so a NamingException is passed on
      // as an IOException to fit the signature.
      return new AsadAttributesWrapper(this.loadAsadObject());
    }
    catch (NamingException ne)
    {
      // should never throw exception converting to attributes from Asad Object
      throw new IOException("Encountered unexpected NamingException: " + ne);
    }
  }

  /**
   * This return null.  Can't get the loaded Asad object as Java Attributes
   */
  @Override
	public Attributes getLoadedAttributes()
  {
    // This object keeps its data as an Asad object, never as Java attributes, so null is always
    // returned.
    return null;
  }

  /**
   * Create and save a new Asad Object
   */
  @Override
	public void saveAttributes(CompositeName name, Attributes attrs)
    throws IOException, NamingException
  {
    this.saveAttributes(name, attrs, -1L);
  }

  /**
   * Create and save a new Asad Object; the time stamp is ignored.
   */
  @Override
	public void saveAttributes(CompositeName name, Attributes attrs, long ts)
    throws IOException, NamingException
  {
    // The timestamp is dropped; the object is rebuilt with a zeroed header and saved.
    saveAsadObject(new AsadObjectWrapper(name, attrs));
  }

  /**
   * Populate this object with an Asad Object
   */
  @Override
	public AsadObject loadAsadObject()
    throws IOException
  {
    // Once loaded, the object is reused and the file is never read again for this instance.
    if (asadObject != null)
    {
      // already loaded
      return asadObject;
    }
    
    ReentrantReadWriteLock.ReadLock lock = cache.getReadWriteGuard().readLock();
    lock.lock();
    try
    {
      AsadObject ao;
 
      File attrFile = new File(getDirectory(), ".object");
      if (!attrFile.exists())
        throw new FileNotFoundException(attrFile.toString());
      
      // The file length is cast to int, so the whole file is read into a single buffer.
      byte [] bytes = new byte[(int)attrFile.length()];

      InputStream in = new BufferedInputStream(new FileInputStream(attrFile));
      try
      {
        in.read(bytes);
      }
      finally
      {
        in.close();
      }

      ao = new AsadObject(new TvPacket(bytes));
      // A packet that does not parse as a valid object is reported as corruption and is not
      // cached.
      if (!ao.isValid())
        throw new IOException("Object is corrupt.");

      asadObject = ao;
 
      return ao;
    }
    finally
    {
      lock.unlock();
    }
  }

  /**
   * Save the loaded Asad object to the cache.
   */
  @Override
	protected void saveLoadedAttributes()
    throws IOException
  {
    ReentrantReadWriteLock lock = cache.getReadWriteGuard();
    int h = lock.getReadHoldCount();
    cache.getWriteLock(lock, h).lock();
    try
    {
      // Saving requires a prior load or save; otherwise there is nothing to write.
      if (asadObject == null)
        throw new IllegalStateException("Asad object not loaded.");
 
      saveAsadObject(asadObject);      
    }
    finally
    {
      cache.freeWriteLock(lock, h);
    }
  }

  /**
   * Save an Asad Object to the cache.
   */
  @Override
	public void saveAsadObject(AsadObject ao)
    throws IOException
  {
    File attrFile = new File(getDirectory(), ".object");
      
    ReentrantReadWriteLock lock = cache.getReadWriteGuard();
    int h = lock.getReadHoldCount();
    // Writing the file takes the write lock, first giving up this thread's read holds, so readers
    // never see a partly written file.
    cache.getWriteLock(lock, h).lock();
    try
    {
      OutputStream out = new BufferedOutputStream(new FileOutputStream(attrFile));
      try
      {
        out.write(ao.where().getData());
        out.flush();
      }
      finally
      {
        out.close();
      }
      
      // The cached object is replaced only after the write finished without an exception.
      asadObject = ao;
    }
    finally
    {
      cache.freeWriteLock(lock, h);
    }
  }
}
