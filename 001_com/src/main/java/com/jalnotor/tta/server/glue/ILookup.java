package com.jalnotor.tta.server.glue;

/**
 * This interface is an ASAD command to lookup an object in a NameSpace.
 */
public interface ILookup
{
  /**
   * The ASAD command name for this command
   */
  public final static String CMD_STRING = "lookup";

  /**
   * Performs a lookup of an object.
   *
   * @param   lkupctx     the lookup context object
   * @return              true
   */
  public abstract boolean lookup(ILookupCtx lkupctx);
}
