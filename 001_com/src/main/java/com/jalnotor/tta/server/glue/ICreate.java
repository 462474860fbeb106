package com.jalnotor.tta.server.glue;

/**
 * This interface is an ASAD command to create an object in the nameSpace.
 */
public interface ICreate
{

  /**
   * The ASAD command name for this command
   */
  public final static String CMD_STRING = "create";

  /**
   * Performs a create of an object.
   *
   * @param   createctx   the create context object
   * @return              true
   */
  public abstract boolean create(ICreateCtx createctx);
}
