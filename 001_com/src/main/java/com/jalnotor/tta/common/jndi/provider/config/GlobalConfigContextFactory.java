/*
 * Builds global-config contexts for the naming framework. Given only an environment, it creates
 * the initial context; if that fails over a missing file, it tries to move a backup directory into
 * place and reports the restore by throwing rather than returning a context. Given a File, a
 * GlobalConfigContext parent and a FlatName, it copies the parent for an empty name or makes a
 * child context for a directory. All other inputs go to the superclass factory.
 */
package com.jalnotor.tta.common.jndi.provider.config;

import com.jalnotor.cid.common.URLParser;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.common.jndi.replication.CorruptReplicaException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;

/**
 * This Factory class creates "global-config" name space entries.<p>
 * For additional information refer to the {@link javax.naming.spi spi} package.
 *
 * @see javax.naming.spi
 */
public class GlobalConfigContextFactory extends ConfigContextFactory {

  /**
   * Creates the initial global-config context, restoring it from the
   * backup location if it is missing, or a context for a sub directory.
   */

  public Object getObjectInstance(Object obj, Name nm, Context cont,
                                  Hashtable env)
    throws Exception
  {
    if ((obj == null) && (nm == null) && (cont == null) && (env != null))
      {
        try {
          return new InitialGlobalConfigContext(getInitialEnvironment(env));
        }
        catch (ConfigurationException cErr)
          {
            // Only a missing-file root cause starts recovery; any other configuration error is
            // rethrown unchanged.
            if (cErr.getRootCause() instanceof FileNotFoundException)
              {
                String bkUrl = (String) env.get("java.naming.properties.provider.backup.url");
                String clUrl = (String) env.get("java.naming.properties.provider.url");
                if (bkUrl == null || clUrl == null) throw cErr;
                try {
                  File clFile = (new URLParser(clUrl)).getLocalFile();
                  File bkFile = (new URLParser(bkUrl)).getLocalFile();
                  // Recovery needs the configured location to be absent and the backup to be an
                  // existing directory; otherwise the original error stands.
                  if (clFile.exists()) throw cErr;
                  if (! bkFile.exists() || ! bkFile.isDirectory()) throw cErr;
                  // A successful rename still throws, so the caller must retry to get the restored
                  // context; other failures, such as a bad URL, become the original error.
                  if (bkFile.renameTo(clFile))
                    throw new CorruptReplicaException("Has been restored from backup.");
                  else
                    throw cErr;
                }
                catch (CorruptReplicaException restored) {
                  throw restored;
                }
                catch (Exception ignore) {
                  throw cErr;
                }
              }
            else
              throw cErr;
          }
      }
    else if ((obj != null) &&
             (obj instanceof File) &&
             (cont != null) &&
             (cont instanceof GlobalConfigContext) &&
             (nm != null) &&
             (nm instanceof FlatName))
      {
        if (nm.isEmpty()) {
          return new GlobalConfigContext((GlobalConfigContext) cont);
        }
        else if (((File) obj).isDirectory())
          {
            // Only the first name component names the child; a plain file falls through to the
            // superclass.
            return new GlobalConfigContext(env,
                                           (GlobalConfigContext) cont,
                                           nm.get(0),
                                           (File) obj);
          }
      }
    return super.getObjectInstance(obj, nm, cont, env);
  }
}
