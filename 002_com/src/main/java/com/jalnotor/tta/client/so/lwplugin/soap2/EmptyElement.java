package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Hashtable;

/**
 * A class representing an empty (containing no children) XML element.
 *
 * Does support attributes, however.
 */

public final class EmptyElement extends AttributedElement
{
  /**
   * Passed as the closing delimiter so the tag closes itself.
   */
  public final static String closeTag = "/>"; // XML spec for closing an empty element

  /**
   * Construct an empty element with the specified tag and no attributes
   * @param name the tag
   */

  public EmptyElement (String name)
  {
    super (name);
  } // EmptyElement (String)


  /**
   * Construct an empty element with the specified tag and attributes.
   * @param name the tag.
   * @param attributes the attributes (as Hashtable you have to love Java 1.1)
   */

  public EmptyElement (String name, Hashtable attributes)
  {
    super (name, attributes);
  } // EmptyElement (String, Hashtable)


  /**
   * Append this element as a self-closing tag with its attributes.
   * @param stringBuffer the buffer to append to.
   * @param mode the stringification mode.
   */

  @Override
  protected void appendTo (StringBuffer stringBuffer, int mode)
  {
    // The output has no separate end tag; writeOpenTag is given "<" and "/>" as its delimiters,
    // giving a tag like name, attributes, then />.
    writeOpenTag (stringBuffer, mode, "<", closeTag);
  } // appendTo
} // EmptyElement
