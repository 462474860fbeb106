/*
 * Abstract base for admin factories that keeps a per-instance Hashtable cache keyed by JNDI Name;
 * subclasses create objects in makeAdminDirObject and can store and reuse them through the
 * protected put and get helpers.
 */
package com.jalnotor.tta.admin.common;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public abstract class BaseAdminFactory implements IAdminFactory, TTAObjectTypes {
  protected Hashtable cachedAdminDirObjects;
  
  public BaseAdminFactory() {
    cachedAdminDirObjects = new Hashtable();
  }

  public abstract IAdminDirObject makeAdminDirObject(Name name,
                               DirContext entry,
                               Attributes attributes)
    throws NamingException;


  protected IAdminDirObject putAdminDirObject(Name name, 
                                   IAdminObject adminObject) {
    // Values must be IAdminDirObject instances, because the previous entry returned here and every
    // lookup are cast to that type; Hashtable also rejects null names and objects.
    return (IAdminDirObject)cachedAdminDirObjects.put(name, adminObject);
  }

  protected IAdminDirObject getAdminDirObject(Name name) {
    IAdminDirObject val = null;
    // Gives null when nothing has been cached under that name.
    val = (IAdminDirObject)cachedAdminDirObjects.get(name);
    return val;
  }

}
