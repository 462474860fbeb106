/*
 * Listener notified when fetching authentication starts and when it ends.
 */
package com.jalnotor.tta.admin.authentication;

import java.util.EventListener;

public interface IAuthListener extends EventListener {
  public void startGetAuth();
  public void endGetAuth();
}//end iface IAuthListener
