package com.jalnotor.tta.common.jndi.provider.customuser;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.provider.TerminalContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Leaf context in custom user directory.
 */
public class LeafCustomUserContext extends SimplePartialCompositeContext
  implements TerminalContext
{
  /**
   * Attributes fixed when the leaf is created; the leaf never asks the model again.
   */
  Attributes attributes;

  /**
   * Create a new leaf context from a previous leaf
   */
  public LeafCustomUserContext(LeafCustomUserContext source)
    throws NamingException
  {
    super(source);
    // The copy shares the same attributes object as the source.
    this.attributes = source.attributes;
  }

  /**
   * Create a leaf context
   */
  public LeafCustomUserContext(Hashtable env, InitialCustomUserContext parent, String name, Attributes attributes)
    throws NamingException
  {
    super(env, parent, name);
    this.attributes = attributes;
  }

  /**
   * Get the leaf context's attributes
   */
  protected Attributes f_getAttributes(FlatName name, String[] attrIds, Continuation cont)
    throws NamingException
  {
    // The name is ignored; a leaf has only its own attributes, reduced to the requested ids.
    return stripAttributes(attributes, attrIds);
  }
}
