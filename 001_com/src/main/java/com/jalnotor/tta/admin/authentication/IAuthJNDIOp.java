/*
 * Contract for a directory operation run against the context it supplies.
 */
package com.jalnotor.tta.admin.authentication;

import javax.naming.directory.DirContext;

public interface IAuthJNDIOp {
  public DirContext getContext();
  public void execute() throws Exception;
}//end interface IAuthJNDIOp
