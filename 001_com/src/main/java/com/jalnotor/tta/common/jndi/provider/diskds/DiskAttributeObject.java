package com.jalnotor.tta.common.jndi.provider.diskds;

import java.io.IOException;
import java.io.Serializable;

import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Abstract representation for an object that is able to hold a attributes
 * from a single directory entry.
 */
public interface DiskAttributeObject
  extends Serializable
{
  /**
   * Returns the entry's attributes as read from storage.
   */
  public Attributes loadAttributes()
    throws IOException, NamingException;
  public void saveAttributes(CompositeName name, Attributes attrs)
    throws IOException, NamingException;
  /**
   * The ts variant lets a caller supply a timestamp; implementations may ignore it.
   */
  public void saveAttributes(CompositeName name, Attributes attrs, long ts)
    throws IOException, NamingException;
  /**
   * Time of the last change, as the implementation records it.
   */
  public long getLastModified();
}
