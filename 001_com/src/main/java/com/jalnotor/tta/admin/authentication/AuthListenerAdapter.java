/*
 * No-op IAuthListener, so subclasses override only the callbacks they need.
 */
package com.jalnotor.tta.admin.authentication;

public class AuthListenerAdapter implements IAuthListener {

  public void startGetAuth() {}
  public void endGetAuth() {}
    
}//end class AuthListenerAdapter
