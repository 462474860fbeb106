package com.jalnotor.jndi.toolkit.utils;

import com.jalnotor.cid.common.EscapedStringSplitter;
import com.jalnotor.cid.common.SlashCharacterEscaper;

import java.util.StringTokenizer;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * An RDN Attributes Set consisting of only attribute ID and attribute value(s).
 * An RDN in JNDI is preferably modelled as an Attributes object because it
 * consists of attribute ID and attribute value(s) pairs. However, the String
 * representation of an RDN in JNDI is always the unqualified name.
 */
public class RDNAttributes extends BasicAttributes {
  /**
   * Constructor with case sensitive attribute names. Calls
   * BasicAttributes(). 
   * @throws NamingException if an error occurs.
   */
  public RDNAttributes() throws NamingException
  {
  }

  /**
   * Constructor that allows attributes to be case sensitive or not.
   *
   * @param ignoreCase true means ignore case; false means consider case while
   *        comparing IDs.
   * @throws NamingException if an error occurs.
   */
  public RDNAttributes(final boolean ignoreCase) throws NamingException {
    super(ignoreCase);
  }

  /**
   * Create an Attributes Set from a single attribute String.
   *
   * @param rdnEscaped the single attribute string is assumed escaped
   * @throws NamingException if an error occurs.
   */
  public RDNAttributes(final String rdnEscaped) throws NamingException {
    // Case sensitive by default.
    this(rdnEscaped, false /* case sensitive, allows arbitrary AVA's */);
  }

  /**
   * Create an Attributes Set from a single attribute String.
   *
   * @param rdnEscaped the single attribute string is assumed escaped
   * @param ignoreCase true means attribute names are case insensitive.
   * @throws NamingException if an error occurs.
   */
  public RDNAttributes(final String rdnEscaped, final boolean ignoreCase)
  throws NamingException {
    this(ignoreCase);

    // Splits into attribute/value pairs on '+' while leaving escaped '+' characters inside values.
    final StringTokenizer tok =
      new EscapedStringSplitter(rdnEscaped, "+"); //$NON-NLS-1$
    int equalsat;
    while(tok.hasMoreTokens()) {
      final String avaEscaped = tok.nextToken();
      // Only the first '=' separates key and value, so a value may itself contain '='.
      if((equalsat = avaEscaped.indexOf('=')) < 0) {
        throw new InvalidNameException("Not a valid RDN: " + rdnEscaped); //$NON-NLS-1$
      }
      // The key is trimmed but the value is not, so spaces in a value are kept.
      final String key = avaEscaped.substring(0, equalsat).trim();
      final String value = avaEscaped.substring(equalsat + 1);
      if(key.length() <= 0 || value.length() <= 0) {
        throw new InvalidNameException("Not a valid RDN: " + rdnEscaped); //$NON-NLS-1$
      }
      // A repeated key replaces the earlier value rather than adding a second one.
      super.put(key, value);
    }
  }

  /**
   * Create a RDN Attributes Set from a given Attributes Set with the same 
   * ignore case setting.
   * Create a new object containing the same attribute IDs and values as a
   * given Attributes Set.
   *
   * @param attrs The Attributes Set from which to get IDs and values.
   * @throws NamingException if an error occurs.
   */
  public RDNAttributes(final Attributes attrs)
  throws NamingException {
    // Keeps the source's case sensitivity; the Attribute objects are put as they are, not copied.
    super(attrs.isCaseIgnored());
    Attribute clone;
    for(NamingEnumeration attrIter = attrs.getAll();
        attrIter.hasMore(); ) {
      clone = (Attribute)attrIter.next();
      put(clone);
    }
  }

  /**
   * Extract the details encapsulated in a RDN Attributes Set into a String.
   *
   * @throws InvalidNameException - cannot convert to String.
   * @throws NamingException if an error occurs.
   * @return String representation of the Attributes.
   */
  public String toRDNString() throws NamingException {
    final StringBuilder RDNkey = new StringBuilder();
    for (final NamingEnumeration attrs = this.getAll (); attrs.hasMore ();)
    {
      final Attribute attr = (Attribute) attrs.next ();
      // Only single-valued attributes can be written as an RDN; a multi-valued or empty attribute
      // is rejected.
      if (attr.size () != 1) {
        throw new InvalidNameException (
          "Attribute has more or less than one value: " + attr.getID ()); //$NON-NLS-1$
      }
      if (RDNkey.length() > 0) {
        RDNkey.append('+');
      }
      // '+' and '=' in values are escaped so that the constructor taking a string can split the
      // result again.
      RDNkey
        .append (attr.getID ()).append ('=')
        .append (SlashCharacterEscaper.CHARACTER_ESCAPER.escape (attr.get ().toString (), "+=")); //$NON-NLS-1$
    }
    // An empty set cannot form an RDN.
    if (RDNkey.length () < 1) {
      throw new InvalidNameException ("No attributes found."); //$NON-NLS-1$
    }
    return RDNkey.toString ();
  }
}
