/*
 * Extends the base command table for domain DNS objects, mapping create, validate and delete to
 * command class names, with delete going to the recursive delete so contents are removed first.
 */
package com.jalnotor.tta.admin.common.actions;

public class DomainDNSActionMap extends BaseActionMap {
  
  public static final String DOMAIN_CREATE = "com.jalnotor.tta.admin.common.actions.CreateCommand";
  public static final String DOMAIN_VALIDATE = "com.jalnotor.tta.admin.common.actions.ValidateObjectCommand";

  public void setUpCommands() {
    
    super.setUpCommands();
    
    commandTable.put( CREATE ,new CommandObject(DOMAIN_CREATE,false) );
    commandTable.put( VALIDATE ,new CommandObject(DOMAIN_VALIDATE,false) );
    commandTable.put( DELETE ,new CommandObject("com.jalnotor.tta.admin.common.actions.DeleteRecursiveCommand",false) );
    
  }
  
}
