package com.jalnotor.tta.server.glue;

/**
 * This interface defines those methods of a search result object, common to all implemnentation of
 * that object.
 */
public interface IObjectCtx extends IBaseCtx
{
  /**
   * Adds the next object to the outgoing list.
   *
   * @param nextName  the object name
   */
  public void addObject(String nextName);

  /**
   * Sets the atom classification of the object.
   *
   * @param atomclass the atom class
   */
  public void setAtomClass(int atomclass);

  /**
   * Adds the next attribute to the outgoing list.
   *
   * @param nextName the attribute name
   */
  public void addAttribute(String nextName);

  /**
   * Adds the next value for the attribute to the outgoing list.
   *
   * @param nextVal the attribute value
   * @param syntax the value syntax name
   * @param locale the locale indicator
   */
  public void addValue(Object nextVal, String syntax, String locale);


  /**
   * gets the desired attributes for the result. Null for all
   *
   * @return the attribute names
   */
  public String[] getDesiredAttribNames();


  /**
   * gets the desired atom classification for the result.
   */
  public int getInfolevel();

  /**
   * For implementations of more than ME profile (which doesn't allow raw type casting) to retrieve the underlying datatype
   * eg.InitialContext
   */
  public Object getSource();
}
