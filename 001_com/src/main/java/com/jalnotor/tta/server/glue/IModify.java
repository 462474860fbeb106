package com.jalnotor.tta.server.glue;

/**
 * This interface is an ASAD command to modify an object in a nameSpace.
 */
public interface IModify
{
  /**
   * The ASAD command name for this command
   */
  public final static String CMD_STRING = "modify";

  /**
   * Performs a modify of an object.
   *
   * @param   modctx      the modify context object
   * @return              true
   */
  public abstract boolean modify(IModifyCtx modctx);
}
