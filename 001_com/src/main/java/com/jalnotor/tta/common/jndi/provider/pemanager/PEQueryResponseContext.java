package com.jalnotor.tta.common.jndi.provider.pemanager;

import com.jalnotor.jndi.toolkit.provider.BaseContext;
import com.jalnotor.jndi.toolkit.provider.TerminalContext;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * The PEQueryResponseContext is a terminal context holding the attributes
 * of a query response.
 */
class PEQueryResponseContext extends BaseContext implements TerminalContext {
  protected Attributes attributes;
   /**
    * Returns a process environment query response context.
    * @param environ the environment for the new context
    * @param attrs the attributes of the response
    */
   public PEQueryResponseContext(Hashtable environ, Attributes attrs) 
   {
      super(environ);
      // The attributes are cloned so later changes to the caller's set do not alter the response.
      this.attributes = (Attributes) attrs.clone();
   }
   
   /**
    * Returns a process environment query response context initialized from another
    * context.
    * @param ctx the context from which the new context will be initialized
    * @exception NamingException if a naming exception is encountered
    */
   public PEQueryResponseContext(PEQueryResponseContext ctx)
      throws NamingException
   {
      super(ctx);
      // A copy gets its own clone of the attributes and does not share them with the source
      // context.
      this.attributes = (Attributes) ctx.attributes.clone();
   }

  public Attributes getAttributes(Name name) throws NamingException
  {
    return getAttributes(name, (String[])null);
  }

  public Attributes getAttributes(Name name, String[] attrIDs)
    throws NamingException
  {
    // The empty name stands for this context itself and returns only the requested attributes, or
    // all when attrIDs is null.
    if (isEmpty(name)) {
      return stripAttributes(attributes, attrIDs);
    } else {
      return super.getAttributes(name, attrIDs);
    }
  }
}
