/*
 * Lets callers run a command by class name, with or without a feedback object, and list or look up
 * the commands a map holds.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.IObjectOperationFeedback;

import java.util.Enumeration;

public interface ActionMap
{
  public Object doAction( String commandClassName, Object[] params ) throws Exception;
  
  public Object doAction( String commandClassName, Object[] params, IObjectOperationFeedback feedback ) throws Exception;

  public Enumeration getCommands();
  
  public ICommand getCommand( String commandClassName );  
}
