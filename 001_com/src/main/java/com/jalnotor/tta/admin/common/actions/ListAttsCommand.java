package com.jalnotor.tta.admin.common.actions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Lists the attributes of the given element.
 * 
 *  name <(name)>
 * attribute <(attname) - optional; may appear multiple times>
 */
public class ListAttsCommand extends BaseCommand {
  private static final String ATTRIBUTES = "attribute";

  public void execute() throws Exception {
    // <atts> <name> may include one or more lists of attribute names
    // that designate specific attributes to present.
    List filterlist   = new ArrayList();
    Vector attributes = new Vector();

    // Arguments are read as name/value pairs; only "attribute" values are kept. A trailing keyword
    // with no value is ignored.
    for (int i = 0; i < arguments.length; ) {
      String thisarg = (String) arguments[i++];

      if (thisarg.equals(ATTRIBUTES) && i < arguments.length) {
        filterlist.add((String) arguments[i++]);
      } else {
        // we ignore other stuff for now.
        i++;
      }
    }

    String name = dn.toString();
    Attributes origatts = ctx.getAttributes(name);

    // With no filter every attribute is returned.
    if (filterlist.size() == 0) {
      // there was no filter to use, so give back everything.
      for (NamingEnumeration ne = origatts.getAll(); ne.hasMore(); ) {
        attributes.addElement((Attribute) ne.next());
      }
      setResult(attributes);
      return;
    }

    for (Iterator it = filterlist.iterator(); it.hasNext(); ) {
      String attrname = (String)it.next() ;
      Attribute att = origatts.get(attrname);

      // A requested attribute that the element does not have is skipped without error, and asking
      // twice lists it twice.
      if (att == null) {
        continue;
      }

      attributes.addElement(att);
    }
    
    setResult(attributes);
    return;
  }
}
