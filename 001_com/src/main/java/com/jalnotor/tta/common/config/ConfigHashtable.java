/*
 * An EasyCloneHashtable that also implements JosiObject and adds no behaviour of its own. Each
 * constructor passes its capacity, load factor or source table straight to the superclass.
 */
package com.jalnotor.tta.common.config;

import com.jalnotor.cid.common.util.EasyCloneHashtable;
import com.jalnotor.tta.common.connection.josi.JosiObject;

import java.util.Hashtable;

public class ConfigHashtable extends EasyCloneHashtable implements JosiObject 
{
  private static final long serialVersionUID = 6358795190245716104L;

  public ConfigHashtable() 
  {
    super();
  }


  public ConfigHashtable( int capacity )
  {
    super( capacity );
  }


  public ConfigHashtable( int capacity, float loadFactor )
  {
    super( capacity, loadFactor );
  }

  public ConfigHashtable( Hashtable ht )
  {
    super( ht );
  }
}
