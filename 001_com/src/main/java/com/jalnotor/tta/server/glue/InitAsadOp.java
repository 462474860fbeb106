package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Initialise command. It only stores the context it is given; getUserContext refuses to work until
 * initialise has run.
 */
public class InitAsadOp extends AsadOp implements IInitialise
{

  private DirContext initialTFNContext;


  /**
   * Constructor
   */
  public InitAsadOp()
  throws NamingException
  {
    super("Initialise");
  }

  // interface methods

  /**
   * Performs an initialisation.  This is the first call made to the object,
   * though
   * it may have been couched together with a login command in the object's
   * construction (if the architecture allows object constructor parameters).
   *
   * @param   basicServerPolicy  the basicServerPolicy the configured server instance
   * @param   initialTFNContext   the 'initial context' for this TFNName
   * @throws  NamingException        one of the "standard" JNDI exceptions
   * @throws  ConfigException        an exception with an XFN error code
   */
  public void initialise(IBasicServerPolicy basicServerPolicy,
    DirContext initialTFNContext)
  throws NamingException, ConfigException
  {
    // The basic server policy is not kept. Only the context is stored.
    this.initialTFNContext = initialTFNContext;
  }



  /**
   * Gets the initial context provided on initialisation.
   *
   * @return DirContext
   */
  public DirContext getUserContext()
  {
    // A null context means initialise has not run, or it was passed null. Both cases throw here
    // rather than hand out null.
    if (initialTFNContext == null)
      throw new IllegalStateException("Bean has not been initialised.");
    return initialTFNContext;
  }

}
