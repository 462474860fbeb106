package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.jndi.provider.asadpeer.AttributesWrapper;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadObject;

import javax.naming.NamingException;

/**
 * Wrapper for Attributes from Asad object
 */
public class AsadAttributesWrapper extends AttributesWrapper
{

  /**
   * Create a new attribute wrapper
   * from an Asad Attributes object
   */
  public AsadAttributesWrapper(AsadList attrs, int typeatom)
    throws NamingException
  {
    // The third argument is passed as null here.
    super(attrs, typeatom, null);
  }

  /**
   * Create a new attribute wrapper
   * from an Asad Object.
   */
  public AsadAttributesWrapper(AsadObject ao)
    throws NamingException
  {
    // The type atom comes from the object's header, so the wrapper reads attributes under the type
    // the stored object declares.
    this(ao.attributes(), ao.header().typeatom());
  }

}
