package com.jalnotor.tta.server.glue;

/**
 * This interface is an ASAD command to delete an object from a nameSpace.
 */
public interface IDelete
{
  /**
   * The ASAD command name for this command
   */
  public final static String CMD_STRING = "delete";

  /**
   * Performs a delete of an object.
   *
   * @param   delctx      the delete context object
   * @return              true
   */
  public abstract boolean delete(IDeleteCtx delctx);
}
