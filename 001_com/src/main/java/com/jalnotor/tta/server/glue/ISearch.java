package com.jalnotor.tta.server.glue;

/**
 * This interface is an ASAD command to search the name space.
 */
public interface ISearch
{
  /**
   * The ASAD command name for this command
   */
  public final static String CMD_STRING = "search";

  /**
   * Performs a search of the name space.
   *
   * @param   srchctx     the search context object
   * @return              true
   */
  public abstract boolean search(ISearchCtx srchctx);
}
