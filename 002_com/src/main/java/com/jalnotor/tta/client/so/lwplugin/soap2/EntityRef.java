package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Hashtable;

/**
 * A class for storing XML entity references.
 *
 */

public final class EntityRef extends SoapNodeBase
{
  public final static String ampersand = "&";
  public final static String semicolon = ";";
  public final static String ltName    = "lt";
  public final static String gtName    = "gt";
  public final static String aposName  = "apos";
  public final static String quotName  = "quot";
  public final static String ampName   = "amp";

  private static Hashtable      entityTable;

  private        String         name;

  static {
    // Maps the five predefined entity names to their characters; it is consulted only in text
    // mode.
    entityTable = new Hashtable ();

    entityTable.put (ltName,   "<");
    entityTable.put (gtName,   ">");
    entityTable.put (ampName,  ampersand);
    entityTable.put (aposName, "\'");
    entityTable.put (quotName, "\"");
  } // static initialization
  

  /**
   * Creates an EntityRef.
   *
   * @param name the entity's name.
   */
  
  public EntityRef (String name)
  {
    // The name is stored as given, without validation.
    this.name = name;
  } // EntityRef


  /**
   * Gets the EntityRef's name.
   *
   * @return the entity's name.
   */
  
  public String getName ()
  {
    return name;
  } // getName


  /**
   * Appends a representation of this object on the passed-in StringBuffer.
   *
   * @param stringBuffer StringBuffer to which to append.
   */

  @Override
  protected void appendTo (StringBuffer stringBuffer, int mode)
  {
    switch (mode) {
      case textMode :
        // user asked to stringify; try to interpret the entity
        String string = (String) entityTable.get (name);

        if (string != null)
          stringBuffer.append (string);
        break;

      case attributeMode :
        // The ampersand is escaped, so lt becomes &amp;lt; for embedding inside an attribute
        // value.
        escapeTo (ampersand, stringBuffer);
        stringBuffer.append (name); 
        stringBuffer.append (semicolon); 
        break;

      case markupMode :
        stringBuffer.append (ampersand); 
        stringBuffer.append (name); 
        stringBuffer.append (semicolon); 
        break;
    } // switch
  } // appendTo
} // EntityRef
