package com.jalnotor.tta.common.jndi.provider.webtop;

import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.search.SearchEnumeration;
import com.jalnotor.tta.server.webtop.WebtopContainer;

import java.util.Enumeration;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

public class WebtopSearchEnumeration extends SearchEnumeration {

  private boolean truncate;
  
  /**
   * @param ctx Context target to start search from.
   * @param name the name argument passed to the search method 
   * @param filter the root filter applied to the search
   * @param cons Search constraints such as depth, etc.
   */
  public WebtopSearchEnumeration(WebtopContext ctx, Name name,
      EvalFilter filter, SearchControls cons) throws NamingException {
    super(ctx, name, filter, cons, false, true);
    // The repeated-component check is applied only to subtree searches.
    truncate = ( cons.getSearchScope() == SearchControls.SUBTREE_SCOPE );
  }

  @Override
  protected boolean traverseDirContext(Name composite, String target, DirContext ctx) throws NamingException {
    // Only webtop containers are traversed
    if( (ctx instanceof WebtopContext) && (((WebtopContext)ctx).getWebtopObject() instanceof WebtopContainer) ) {

      // Skip targets whose first component already appears in the current name
      if(truncate && (composite.size() > 0) && (target.length() > 0)) {
        Name targetn = new CompositeName(target);
        String first = targetn.get(0);

        Enumeration comp = composite.getAll();
        while(comp.hasMoreElements()) {
          // Case insensitive comparison
          if( first.equalsIgnoreCase((String)comp.nextElement()) ) {
            return false;
          }
        }
      }     
      // Continue on with other containers
      return super.traverseDirContext(composite, target, ctx);
    } else {
      // Contexts that are not webtop containers are never searched further.
      return false;
    }
  }

}
