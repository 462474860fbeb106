package com.jalnotor.tta.common.jndi.provider.prefs;

import com.jalnotor.cid.common.Lockable;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.provider.file.FileArchiveDirContext;
import com.jalnotor.jndi.provider.file.FileContext;
import com.jalnotor.tta.common.jndi.replication.ReplicaContext;

import java.io.File;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * A FileArchiveDirContext for preferences, guarded by the
 * preferences administrator policy.
 */

public class PrefDirContext extends FileArchiveDirContext implements ReplicaContext
{ 

  /**
   * Create a clone of the specified Context
   */
  public PrefDirContext(PrefDirContext ctx) throws NamingException {
    super(ctx);
  }

  /**
   * Creates a context with the given environment and name.
   */
  protected PrefDirContext(Hashtable env, FileContext parent, String myName, File f)
    throws NamingException {
    super(env, parent, myName, f);
  }

  /**
   * Every PrefDirContext returns the same shared policy instance.
   */
  protected IAuthPolicy getAuthPolicy() throws NamingException {
    return PrefAdminPolicy.PREFADMIN_POLICY;
  }
  
  /**
   * Returns null, so callers must cope with having no lock object.
   */
  public Lockable lock() throws NamingException {
    /* do perhaps implement but not yet */
    return null;
  }
  
  /**
   * Nothing is buffered here, so there is nothing to flush.
   */
  public void flush() throws NamingException {
    /* Do nothing */
  }
  
  /**
   * Always returns 0, whatever file is named.
   */
  public long serial(String file) throws NamingException { /* not implemented yet */ return 0;}
  
  /**
   * Always returns 0 and ignores the old value, so the serial never moves forward.
   */
  public long incrementSerial(String file, long old) throws NamingException { /* not implemented yet */ return 0;}
}
