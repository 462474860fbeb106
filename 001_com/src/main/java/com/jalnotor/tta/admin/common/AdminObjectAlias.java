/*
 * Declares one method that returns another admin object serving as an alias.
 */
package com.jalnotor.tta.admin.common;

public interface AdminObjectAlias {

  public IAdminObject getAlias();

}
