/*
 * Removes a single entry: a lookup first makes a missing name fail before authentication is added
 * and the unbind runs, and fb, when set, hears of start and completion, with endOperation run in
 * finally even on failure.
 */
package com.jalnotor.tta.admin.common.actions;

public class DeleteCommand extends BaseCommand {
  
  public DeleteCommand() {
    super();
  }
  
  public void execute() throws Exception {

    if ( fb != null ) {
      fb.beginOperation();
    }

    try {
    
      if ( fb != null ) {
        fb.start(dn, null);
      }

      String dnstr = dn.toString();
      
      // Make sure object exists
      ctx.lookup( dnstr );
      addAuthToContext( ctx );
      ctx.unbind( dnstr );

      if ( fb != null ) {
        fb.done(null, null);
      }

    } finally {

      if ( fb != null ) {
        fb.endOperation();
      }

    }
    
  }
  
  
}
