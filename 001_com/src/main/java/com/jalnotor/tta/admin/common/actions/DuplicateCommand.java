/*
 * Copies an existing entry's attributes, minus cn, into a new entry at newname; a null or empty
 * newname raises InvalidNameException before anything is read.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.directory.Attributes;

public class DuplicateCommand extends BaseCommand {
  
  public DuplicateCommand() {
    super();
  }
  
  public void execute() throws Exception {
    
    Name newdn = null;
    if ( newname != null ) {
      if ( !newname.equals("") ) {
        NameParser np = null;
        // Names beginning with ... are parsed as composite names, all others with the context's
        // own parser.
        if ( newname.startsWith("...") ) {
          np = new CompositeNameParser();
        } else {
          np = ctx.getNameParser("");
        }
        newdn = np.parse(newname);
      }
    }    

    
    if ( newdn == null ) {
      throw new InvalidNameException("A new name is required to duplicate an entry");
    }
    Attributes atts = ctx.getAttributes(dn);
    // Discard the here-specific bits
    atts.remove("cn");
    ctx.createSubcontext(newdn,atts);
    
    
  }
  
  
  
  
}
