package com.jalnotor.tta.server.schema;

import java.util.Vector;

/**
 * Maps LDAP attribute syntax OIDs to the small integer codes below and back.
 */
public abstract class AttributeSyntax {

  /**
   * Codes start at 1 because 0 means "no syntax" in OIDToSyntax and "do not match on syntax" in
   * findTableEntry.
   */
  public static final int BINARY = 1;
  public static final int DN = 2;
  public static final int CIS = 3;
  public static final int CES = 4;
  public static final int INTEGER = 5;
  public static final int TELEPHONE = 6;

  /**
   * Table of OIDs, associated with attribute syntaxes.
   */
  private static final Vector<AttributeSyntaxTableEntry> table = new Vector<AttributeSyntaxTableEntry>( 6);
  static {
    // Each OID must appear only once, and so must each code. The first match in table order wins.
    table.addElement( new AttributeSyntaxTableEntry( "1.3.6.1.4.1.1466.115.121.1.5", BINARY));
    table.addElement( new AttributeSyntaxTableEntry( "1.3.6.1.4.1.1466.115.121.1.12", DN));
    table.addElement( new AttributeSyntaxTableEntry( "1.3.6.1.4.1.1466.115.121.1.15", CIS));
    table.addElement( new AttributeSyntaxTableEntry( "1.3.6.1.4.1.1466.115.121.1.26", CES));
    table.addElement( new AttributeSyntaxTableEntry( "1.3.6.1.4.1.1466.115.121.1.27", INTEGER));
    table.addElement( new AttributeSyntaxTableEntry( "1.3.6.1.4.1.1466.115.121.1.50", TELEPHONE));
  }

  /**
   * Search for a table entry with either the OID or syntax specified.
   */
  private static AttributeSyntaxTableEntry findTableEntry( String oid, int syntax) {
    // Within each entry the OID test runs before the syntax test. Callers pass only one key, null
    // or 0 for the other, so the order only matters if both are given.
    for ( int index = 0; index < table.size(); index++) {
      AttributeSyntaxTableEntry entry = table.elementAt( index);
      // Exact string comparison: whitespace or case differences in the OID give no match.
      if ( oid != null && entry.oid.equals( oid))
        return entry;
      else if ( syntax > 0 && entry.syntax == syntax)
        return entry;
    }
    // No match, or both keys unset (null and a value of 0 or less), returns null.
    return null;
  }

  /**
   * Translate an attribute syntax OID into an integer enumeration value.
   *
   * @param oid an LDAP attribute syntax string.
   *
   * @return 0 if oid is undefined.
   */
  public static int OIDToSyntax( String oid) {
    // Passing 0 disables the syntax test, so only the OID decides. Unknown or null OIDs give 0.
    AttributeSyntaxTableEntry entry = findTableEntry( oid, 0);
    if ( entry != null)
      return entry.syntax;
    return 0;
  }

  /**
   * Return the table OID associated with a syntax integer value.
   */
  public static String syntaxToOID( int syntax) {
    // Passing null disables the OID test. A syntax of 0 or less, or an unlisted code, gives null.
    AttributeSyntaxTableEntry entry = findTableEntry( null, syntax);
    if ( entry != null)
      return entry.oid;
    return null;
  }
}
