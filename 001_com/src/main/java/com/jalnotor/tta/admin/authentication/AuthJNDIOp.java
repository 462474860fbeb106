/*
 * Base for a directory operation. execute stores its outcome in result, and callers read it
 * through getResult once the operation has run.
 */
package com.jalnotor.tta.admin.authentication;

import javax.naming.directory.DirContext;

public abstract class AuthJNDIOp
	implements IAuthJNDIOp {

  protected Object result;

  public abstract DirContext getContext();
  public abstract void execute() throws Exception;

  public void setResult(Object result) {
    this.result = result;
  }//end method

  public Object getResult() {
    return result;
  }

}    //end class AuthJNDIOp
