/*
 * Base for the XML tree: each node writes itself into a StringBuffer through appendTo in one of
 * three modes, and toText, toMarkup and toString only pick the mode. Nodes that also implement
 * AttributeHolder or ContainerNode get their attributes and children written by appendAttributes
 * and appendChildren, which pass the same mode down, so one call renders a whole subtree. Static
 * helpers quote, escape and validate names and text, while findElement, findElements and the asX
 * converters walk or read the same tree through the children enumeration.
 */
package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Enumeration;
import java.util.Vector;

/**
 * XML abstraction base class.
 *
 */

public abstract class XmlNode
{
  // modes for stringification
  protected final static int textMode      = 0;
  protected final static int attributeMode = 1;
  /**
   * Writes markup as stored: an EntityRef named lt comes out as &lt; and quoted values are not
   * escaped.
   */
  protected final static int markupMode    = 2;


  /**
   * textMode resolves entity references to their characters, so an EntityRef named lt yields <;
   * appendAttributes writes nothing in this mode, so attributes are dropped.
   */
  public final String toText ()
  {
    StringBuffer  stringBuffer = new StringBuffer ();
    appendTo (stringBuffer, textMode);

    return stringBuffer.toString ();
  } // toText


  /**
   * Uses attributeMode, which escapes markup once more so the result can sit inside an attribute
   * value; an entity reference lt comes out as &amp;lt;.
   */
  public final String toMarkup ()
  {
    StringBuffer  stringBuffer = new StringBuffer ();
    appendTo (stringBuffer, attributeMode);

    return stringBuffer.toString ();
  } // toMarkup


  @Override
  public final String toString ()
  {
    StringBuffer  stringBuffer = new StringBuffer ();
    appendTo (stringBuffer, markupMode);

    return stringBuffer.toString ();
  } // toString


  /**
   * Implementations write this node in the given mode and, for containers, call appendChildren
   * with the same mode so the mode holds for the whole subtree.
   */
  protected abstract void appendTo (StringBuffer stringBuffer, int mode);


  /**
   * Wraps the string in the quote picked by chooseQuote without escaping, so ab becomes 'ab' and
   * it's becomes "it's".
   */
  public final static String quote (String string)
  {
    StringBuffer  stringBuffer = new StringBuffer ();
    appendQuoted (string, markupMode, stringBuffer);

    return stringBuffer.toString ();
  } // quote


  /**
   * Prefers the apostrophe and falls back to the double quote only when the string already holds
   * an apostrophe, so a value never contains its own delimiter; a string with both kinds throws
   * IllegalArgumentException.
   */
  public static char chooseQuote (String string)
  {
    char  quoteChar;

    // use single quotes unless the string has single quotes
    // in which case use double quotes unless the string has doubles
    // in which case throw an exception

    if (string.indexOf ('\'') < 0)
      quoteChar = '\'';
    else if (string.indexOf ('\"') < 0)
      quoteChar = '\"';
    else
      throw new IllegalArgumentException ("Can't quote " + string);

    return quoteChar;
  } // chooseQuote


  private final static void appendQuoted (String string, int mode,
                                          StringBuffer stringBuffer)
  {
    // The quote is chosen before the mode is looked at, so a value holding both quote kinds throws
    // even in textMode.
    char  quoteChar = chooseQuote (string);

    switch (mode) {
      case textMode :
        break;

      case attributeMode :
        // The quote characters are escaped too, so a<b becomes &apos;a&lt;b&apos;.
        escapeChar (quoteChar, stringBuffer);
        escapeTo   (string, stringBuffer);
        escapeChar (quoteChar, stringBuffer);
        break;

      case markupMode :
        stringBuffer.append (quoteChar);
        stringBuffer.append (string);
        stringBuffer.append (quoteChar);
        break;
    } // switch
  } // appendQuoted


  /**
   * Attributes are written only in attributeMode and markupMode, each preceded by a space, in
   * attributeNames order; attributes id=1 and n=x render in markupMode as  id='1' n='x' right
   * after the tag name.
   */
  protected final void appendAttributes (StringBuffer stringBuffer, int mode)
  {
    if (this instanceof AttributeHolder) {
      AttributeHolder attributeHolder = (AttributeHolder) this;

      if (mode == attributeMode || mode == markupMode) {
        for (Enumeration e = attributeHolder.attributeNames ();
             e.hasMoreElements (); ) {
          String  name = (String) e.nextElement ();

          // separate each attribute with a space
          stringBuffer.append (' ');

          appendAttribute (name, attributeHolder.getAttribute (name),
                           stringBuffer, mode);
        } // for
      } // if
    } // if
  } // appendAttributes


  /**
   * The name is appended unchecked; only the value is quoted, and in attributeMode also escaped.
   */
  public final static void appendAttribute (String name, String value,
                                            StringBuffer stringBuffer, int mode)
  {
    stringBuffer.append (name);
    stringBuffer.append ('=');
    appendQuoted (value, mode, stringBuffer);
  } // appendAttribute


  public static final String attribute (String name, String value)
  {
    StringBuffer stringBuffer = new StringBuffer ();
    appendAttribute (name, value, stringBuffer, markupMode);
    return stringBuffer.toString ();
  }

  /**
   * Children are written in the order children() enumerates them; each must be an XmlNode or the
   * cast throws ClassCastException.
   */
  protected final void appendChildren (StringBuffer stringBuffer, int mode)
  {
    if (this instanceof ContainerNode)
      for (Enumeration e = ((ContainerNode) this).children (); e.hasMoreElements (); )
        ((XmlNode) e.nextElement ()). appendTo (stringBuffer, mode);
  } // appendChildren


  /**
   * All five of < > & ' " become entity references, so a<b becomes a&lt;b.
   */
  public final static String escape (String string)
  {
    StringBuffer  stringBuffer = new StringBuffer (string.length ());
    escapeTo (string, stringBuffer);
    return stringBuffer.toString ();
  } // escape


  /**
   * Each input char becomes at most six output chars, the longest being &quot; for a double quote.
   */
  public final static void escapeTo (String string, StringBuffer stringBuffer)
  {
    int length = string.length ();
    for (int i = 0; i < length; i++)
      escapeChar (string.charAt (i), stringBuffer);
  } // escapeTo


  public final static void escapeChar (char c, StringBuffer stringBuffer)
  {
    switch (c) {
      case '<' :
        stringBuffer.append (EntityRef.ampersand).append (EntityRef.ltName).
          append (EntityRef.semicolon);
        break;

      case '>' :
        stringBuffer.append (EntityRef.ampersand).append (EntityRef.gtName).
          append (EntityRef.semicolon);
        break;

      case '&' :
        stringBuffer.append (EntityRef.ampersand).append (EntityRef.ampName).
          append (EntityRef.semicolon);
        break;

      case '\'' :
        stringBuffer.append (EntityRef.ampersand).append (EntityRef.aposName).
          append (EntityRef.semicolon);
        break;

      case '\"' :
        stringBuffer.append (EntityRef.ampersand).append (EntityRef.quotName).
          append (EntityRef.semicolon);
        break;

      default : 
        stringBuffer.append (c);
        break;
    } // switch
  } // escapeChar


  /**
   * Null is rejected. Otherwise the first char must pass XmlChars.isLetter or be '_' or ':', and
   * each later char must pass XmlChars.isNameChar; the loop stops at the first failure and the
   * offending string becomes the exception message.
   */
  public final static void checkName (String string)
    throws InvalidNameException
  {
    boolean valid = (string != null);

    if (valid) {
      int   index;
      int   length = string.length ();

      if (length > 0) {
        char c = string.charAt (0);
        valid = XmlChars.isLetter (c) || c == '_' || c == ':';

        for (index = 1; valid && index < length; index++) {
          c = string.charAt (index);
          valid = XmlChars.isNameChar (c);
        } // for
      } // if
    } // if

    if (!valid)
      throw new InvalidNameException (string);
  } // checkName


  /**
   * Rejects only values holding both quote kinds, the one case chooseQuote cannot handle.
   */
  public final static void checkQuoting (String string)
    throws QuoteException
  {
    if (string.indexOf ('\'') >= 0 && string.indexOf ('\"') >= 0)
      throw new QuoteException (string);
  } // checkQuoting


  /**
   * Only < and & are refused; > and quotes pass, so a>b is accepted while a<b throws
   * EscapeException.
   */
  public final static void checkText (String string)
    throws EscapeException
  {
    if (string.indexOf ('<') >= 0 || string.indexOf ('&') >= 0)
      throw new EscapeException (string);
  } // checkText


  /**
   * Find the first element in the XML fragment or any of its children
   * with the specified name.
   * @param name the name you are looking for.
   * @return the element in the fragment or null if none was found.
   */

  public final AttributedElement findElement (String name)
  {
    // Pre-order depth-first search: this node is checked before its children and the first match
    // in document order ends the walk; null when nothing in the subtree matches.
    AttributedElement  attributedElement = null;

    if (this instanceof AttributedElement) {
      attributedElement = (AttributedElement) this;

      if (!attributedElement.getName (). equals (name))
        attributedElement = null;
    } // if

    if (attributedElement == null) {
      if (this instanceof ContainerNode) {
        Enumeration enumeration = ((ContainerNode) this).children ();

        while (enumeration.hasMoreElements ()) {
          XmlNode childNode = (XmlNode) enumeration.nextElement ();

          if ((attributedElement = childNode.findElement (name)) != null)
            break;
        } // while
      } // if
    } // if

    return attributedElement;
  } // findElement


  /** 
   * Find all of the elements in this fragment (this element included)
   * with the specified name.
   * 
   * @param elementName name of element to look for.
   * @return the elements with elementName as their name.
   */

  public final Enumeration findElements (String elementName)
  {
    // A new Vector per call, so the enumeration lists matches in document order, this node first
    // when it matches, and is empty when none do.
    Vector    elements = new Vector ();
    
    collectElements (elementName, elements);

    return elements.elements ();
  } // findElements


  private void collectElements (String           elementName,
                                Vector           collection)
  {
    if (this instanceof AttributedElement) {
      AttributedElement  element = (AttributedElement) this;

      if (element.getName ().equals (elementName))
        collection.addElement (this);
    } // if

    // Recursion continues into the children even after this node matched, so nested elements of
    // the same name are all collected.
    if (this instanceof ContainerNode) {
      // iterate over the children
      for (Enumeration e = ((ContainerNode) this).children (); e.hasMoreElements (); )
        ((XmlNode) e.nextElement ()).collectElements (elementName, collection);
    } // if
  } // collectElements

  /**
   * Each asX method reads only ContainerNode content, parsing its toText form; other nodes throw
   * SoapNotSupportedException carrying their markup.
   */
  public boolean asBoolean()
        throws SoapNotSupportedException
  {
    if ((this instanceof ContainerNode)
        )
    {
      // Boolean.valueOf gives true only for true in any letter case; any other text, such as yes
      // or 1, gives false.
      return java.lang.Boolean.valueOf(toText()).booleanValue();
    }

    throw new SoapNotSupportedException(toString());
  }

  public byte asByte()
        throws SoapNotSupportedException
  {
    if ((this instanceof ContainerNode)
        )
    {
      // Bad text surfaces as NumberFormatException, for example 300, which lies outside the byte
      // range -128 to 127.
      return java.lang.Byte.parseByte(toText());
    }

    throw new SoapNotSupportedException(toString());
  }

  public short asShort()
        throws SoapNotSupportedException
  {
    if ((this instanceof ContainerNode)
        )
    {
      return Short.parseShort(toText());
    }

    throw new SoapNotSupportedException(toString());
  }

  public int asInt()
        throws SoapNotSupportedException
  {
    if ((this instanceof ContainerNode)
        )
    {
      // parseInt does not trim, so text with a leading or trailing space around 42 throws
      // NumberFormatException.
      return java.lang.Integer.parseInt(toText());
    }

    throw new SoapNotSupportedException(toString());
  }

  public long asLong()
        throws SoapNotSupportedException
  {
    if ((this instanceof ContainerNode)
        )
    {
      return java.lang.Long.parseLong(toText());
    }

    throw new SoapNotSupportedException(toString());
    }

  public float asFloat()
        throws SoapNotSupportedException
  {
    if ((this instanceof ContainerNode)
        )
    {
      return java.lang.Float.valueOf(toText()).floatValue();

    }

    throw new SoapNotSupportedException(toString());
    }

  public double asDouble()
        throws SoapNotSupportedException
  {
    if ((this instanceof ContainerNode)
        )
    {
      return java.lang.Double.valueOf(toText()).doubleValue();
    }

    throw new SoapNotSupportedException(toString());
    }

  public String asString()
        throws SoapNotSupportedException
  {
    if ((this instanceof ContainerNode)
        )
    {
      return toText();
    }


    throw new SoapNotSupportedException(toString());
  } // XmlNode::asString
} // XmlNode
