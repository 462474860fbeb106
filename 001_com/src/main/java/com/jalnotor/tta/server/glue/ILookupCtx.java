package com.jalnotor.tta.server.glue;

/**
 * This interface defines those methods of a 'lookup' context,  used at the application side
 */
public interface ILookupCtx extends IObjectCtx
{
  /**
   * Sets the parent name for this lookup.
   *
   * @param parent  the parent name (maybe null)
   */
  public void setParentName(String parent);

  /**
   * Return whether the implements must follow aliases
   * @return boolean
   */
  public boolean followAlias();


  /**
   * return whether we should only return Object.
   * @return boolean
   */
  public boolean literalOnly();

}
