package com.jalnotor.tta.server.glue;

/**
 * This interface is an ASAD command to rename an object from within the nameSpace.
 */
public interface IRename
{
  /**
   * The ASAD command name for this command
   */
  public final static String CMD_STRING = "rename";

  /**
   * Performs a rename of an object.
   *
   * @param   modctx      the rename context object
   * @return              true
   */
  public abstract boolean rename(IRenameCtx modctx);
}
