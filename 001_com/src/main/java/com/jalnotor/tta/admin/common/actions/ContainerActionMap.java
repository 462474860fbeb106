/*
 * Starts from the base command table, then maps validate, create and delete for containers to
 * command class names, with delete going to the recursive delete command.
 */
package com.jalnotor.tta.admin.common.actions;

public class ContainerActionMap extends BaseActionMap {
  
  public static final String CONTAINER_CREATE = "com.jalnotor.tta.admin.common.actions.CreateCommand";
  public static final String CONTAINER_VALIDATE = "com.jalnotor.tta.admin.common.actions.ValidateObjectCommand";

  public void setUpCommands() {
    
    super.setUpCommands();
    
    commandTable.put(VALIDATE, new CommandObject(CONTAINER_VALIDATE,false));
    commandTable.put(CREATE, new CommandObject(CONTAINER_CREATE,false));
    commandTable.put(DELETE, new CommandObject("com.jalnotor.tta.admin.common.actions.DeleteRecursiveCommand",false));
    
  }
  
}
