package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * This is the interface for an object that gets called immediately on construction, so that the glue
 * layer can provide additional functionality based on config policy (eg. JNDI is verbose).
 * Also, it allows the glue layer to have some idea of which TFName the user will be hitting.
 */
public interface IInitialise
{
  /**
   * The ASAD command name for this command
   */
  public final static String CMD_STRING = "initialise";
  // interface methods

  /**
   * Performs an initialisation.  This is the first call made to the bean, though
   * it may have been couched together with a login command in the object's
   * construction (if the architecture allows bean constructor parameters).
   *
   * @param   basic_server_policy the policy that has been configured on the server
   * @param   initialTFNContext   the 'user context' for this TFNName
   * @throws  NamingException        one of the "standard" JNDI exceptions
   * @throws  ConfigException        an exception with an XFN error code
   */
  public void initialise(IBasicServerPolicy basic_server_policy,
    DirContext initialTFNContext)
  throws NamingException, ConfigException;

  /**
   * Gets the initial Context provided.
   *
   * @return the context requested
   */
  public DirContext getUserContext();
}
