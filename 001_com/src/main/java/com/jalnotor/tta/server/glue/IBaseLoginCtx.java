package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadBinary;

import java.util.List;

/**
 * This interface defines those methods of a login context, that are
 * common to all types of login context (eg. webtop, peer, and resource login).
 */
public interface IBaseLoginCtx extends IBaseCtx
{
  /**
   * Gets the basename as sent by the client.
   * This method will never return a null value.
   *
   * @return the basename
   */
  public String getBaseName();

  /**
   * Returns the credential type as sent by the client.
   *
   * @return the credential type
   */
  public int getCredentialType();

  /**
   * Gets the credential value as sent by the client.
   *
   * @return the value
   */
  public AsadBinary getCredentialValue();

  /**
  * Allows log policies and such like the opportunity to store
  *  actions to be performed before any respond is sent to the client
  */
  public void addPostResponseWork(Runnable r);

  /**
   * Internal method only
   */
  public List getPostResponseWork();
}
