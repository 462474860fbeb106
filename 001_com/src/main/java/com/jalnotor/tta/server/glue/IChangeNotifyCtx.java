package com.jalnotor.tta.server.glue;

/**
 * This (internal) interface defines those methods of a search notify context, common to all implemnentation of
 * that object.
 */
public interface IChangeNotifyCtx extends ISearchCtx
{
  /**
   * Gets the event interest from client.
   *
   * @return the interest
   */
  public int getInterest();

  /**
   * Gets the scope from client.
   *
   * @return the scope
   */
  public int getScope();

  /**
   * Gets the search flag from client.
   *
   * @return the search flag
   */
  public boolean getSearchFlag();

  /**
   * Gets the TTL time  from client.
   *
   * @return the TTL time in ms
   */
  public int getTTL();


  /**
   * Sets the TTL time that can be put into the Context.  This could have been changed by the application.
   * Not a ASAD client limit.
   *
   * @param ttl the new TTL time in ms
   */
  public void setTTL(int ttl);


  /**
   * This method get the Event Dispatcher from the Context Factory
   * @return  the EventDispatcher from the Factory
   */
  public IEventDispatcher getDispatcher();


  /**
   * This method registers the listener. Used in conjunction
   * with getDispatcher()
   *
   * @param listener  the IListenerRecord of the registered listener
   */
  public void setListenerRecord(IListenerRecord listener);
}
