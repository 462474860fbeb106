package com.jalnotor.jndi.toolkit.utils;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.jndi.provider.schema.CISAttribute;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;

/**
 * <p>Utility methods for managing LDAP schema information.</p>
 *
 * <p>It is not advisable to rely on this class being 'complete' because
 * it only 'knows' about those syntaxes that it has to!</p>
 *
 */
public class Schema {
  public static final String ENC_UTF8 = "UTF8"; //$NON-NLS-1$

  // The OIDs of C(asis)I(gnore)S(tring), C(ase)E(xact)S(tring), D(istinguished)N(ame)
  // T(ele)L(eph)O(NumbeR), BIN(ary), INT(eger)
  public static final String SYNTAX_CIS = "1.3.6.1.4.1.1466.115.121.1.15"; //$NON-NLS-1$
  public static final String SYNTAX_CES = "1.3.6.1.4.1.1466.115.121.1.26"; //$NON-NLS-1$
  public static final String SYNTAX_DN  = "1.3.6.1.4.1.1466.115.121.1.12"; //$NON-NLS-1$
  public static final String SYNTAX_TEL = "1.3.6.1.4.1.1466.115.121.1.50"; //$NON-NLS-1$
  public static final String SYNTAX_BIN = "1.3.6.1.4.1.1466.115.121.1.5"; //$NON-NLS-1$
  public static final String SYNTAX_INT = "1.3.6.1.4.1.1466.115.121.1.27"; //$NON-NLS-1$

  public static final String NUMERICOID = "NUMERICOID"; //$NON-NLS-1$
  public static final String SYNTAX = "SYNTAX"; //$NON-NLS-1$
  public static final String DESC = "DESC"; //$NON-NLS-1$
  public static final String NAME = "NAME"; //$NON-NLS-1$
  public static final String NO_USER_MODIFICATION = "NO-USER-MODIFICATION"; //$NON-NLS-1$
  public static final String SINGLE_VALUE = "SINGLE-VALUE"; //$NON-NLS-1$
  public static final String ALIAS = "ALIAS"; //$NON-NLS-1$
  public static final String FALSE = "FALSE"; //$NON-NLS-1$
  public static final String TRUE = "TRUE"; //$NON-NLS-1$

  private static Class [] SYNTAX_CLASSES_DN = new Class [] {String.class};
  private static Class [] SYNTAX_CLASSES_CIS = new Class [] {String.class};
  private static Class [] SYNTAX_CLASSES_CES = new Class [] {String.class};
  private static Class [] SYNTAX_CLASSES_TEL = new Class [] {String.class};
  private static Class [] SYNTAX_CLASSES_BIN = new Class [] {byte[].class,String.class};
  private static Class [] SYNTAX_CLASSES_INT = new Class [] {Long.class,String.class,Integer.class,Short.class,Byte.class};

  // What classes are mapped to what syntaxes?
  private static HashMap<String, Class[]> syntaxToClassTable = null; // OID -> Class []

  // What Mnemonics are mapped to what syntaxes?
  private static HashMap<String, String> syntaxToMnemonicTable = null; // OID -> String

  static {
    syntaxToClassTable = new HashMap<String, Class[]>();
    syntaxToClassTable.put(SYNTAX_DN, SYNTAX_CLASSES_DN);
    syntaxToClassTable.put(SYNTAX_CIS, SYNTAX_CLASSES_CIS);
    syntaxToClassTable.put(SYNTAX_CES, SYNTAX_CLASSES_CES);
    syntaxToClassTable.put(SYNTAX_TEL, SYNTAX_CLASSES_TEL);
    syntaxToClassTable.put(SYNTAX_BIN, SYNTAX_CLASSES_BIN);
    syntaxToClassTable.put(SYNTAX_INT, SYNTAX_CLASSES_INT);
    syntaxToMnemonicTable = new HashMap<String, String>();
    syntaxToMnemonicTable.put(SYNTAX_DN, "DN"); //$NON-NLS-1$
    syntaxToMnemonicTable.put(SYNTAX_CIS, "CIS"); //$NON-NLS-1$
    syntaxToMnemonicTable.put(SYNTAX_CES, "CES"); //$NON-NLS-1$
    syntaxToMnemonicTable.put(SYNTAX_TEL, "TEL"); //$NON-NLS-1$
    syntaxToMnemonicTable.put(SYNTAX_BIN, "BIN"); //$NON-NLS-1$
    syntaxToMnemonicTable.put(SYNTAX_INT, "INT"); //$NON-NLS-1$
  }

  /**
   * Get the allowed Java Classes for a particular syntax OID.
   * @param syntax The syntax OID to be interrogated.
   * @return An array of allowed classes for the OID supplied.
   */
  public static Class [] syntaxToClass(final String syntax) {
    final Class [] _return = syntaxToClassTable.get (syntax);
    if (_return == null) {
      return new Class [0];
    }
    return _return;
  }

  /**
   * Return the mnemonic for a particular syntax OID.
   * It is not defined what the format of the mnemonic is
   * (i.e. it's not like details in the schema dir context),
   * this metadata will change over time to fit requirements
   * @param syntax The syntax OID
   * @return The mnemonic for the OID supplied
   */
  public static String syntaxToMnemonic(final String syntax) {
    final String _return = syntaxToMnemonicTable.get (syntax);
    if (_return == null) {
      return syntax;
    }
    return _return;
  }

  /**
   * Return true when the nominated syntax OID relates to
   * a Case Ignore String.
   * @param syntax The syntax OID
   * @return True if the OID relates to a Case Ignore String
   */
  public static boolean syntaxIsCIS (final String syntax) {
    return syntax.equals (SYNTAX_CIS) || syntax.equals(SYNTAX_DN);
  }

  /**
   * Creates the best object instance (be it a String or Long, or whatever) that
   * matches a given object, with regard to the Attribute Syntax. This does NOT
   * do any slashcharacter escaping, that's what CISAttribute is for. Values for
   * a byte[] syntax are Base64 decoded from their String form.
   *
   * @param value The value of the object to convert
   * @param attrsyntax The attribute syntax of the value of the object
   * @return The value of the Object converted into the desired format.
   */
  public static Object makeValue (final Object value, final String attrsyntax) {
    if (value == null) {
      return value;
    }
    final Class [] syntaxClasses = syntaxToClass (attrsyntax);
    // A syntax not in the table gives an empty array; its value is returned unchanged.
    if (syntaxClasses.length == 0 || syntaxClasses [0].isInstance (value)) {
      return value;
    }
    // The first class listed is the preferred form; other values are converted toward it.
    if (syntaxClasses [0] == String.class) {
      return value.toString ();
    }
    if (syntaxClasses [0] == Long.class &&
        value instanceof Number) {
      return ((Number)value).longValue ();
    }
    // Only a number parse failure is caught; the value is then returned unchanged.
    try {
      if (syntaxClasses [0] == Long.class) {
        return Long.valueOf (value.toString ());
      }
      if (syntaxClasses [0] == byte [].class) {
        return Base64.decode(value.toString ());
      }
    } catch (final NumberFormatException e) {
      // Do nothing
    }
    return value;
  }

  /**
   * Get an enumeration of object classes in order of
   * most derived first (ie. the object Class which is most
   * like inetOrgPerson would be returned first, this is determined
   * by descending the sup branches.<br>
   * (Note: Only returns structural classes at the moment)
   * @param dc The schema context to use to resolve the objectclasses
   * @param values Objectclass values
   * @throws NamingException if an error occurs.
   * @return Iteration of object classes in order
   */
  public static NamingEnumeration getOrderedStructuralObjectClasses (
    final DirContext dc, final Attribute values)
  throws NamingException {
    final Hashtable parents = new Hashtable ();
    final String MostDerived = mostDerivedObjectclass (dc, values, parents);

    return new BaseListEnumerator () {
      String next = MostDerived;

      public boolean hasMore () {
        return next != null;
      }

      public Object next () throws NamingException {
        if (!hasMore ()) {
          throw new NoSuchElementException ();
        }
        final String tmp = next;
        // Parents are cached by mostDerivedObjectclass under the names as given, so this lowercase
        // lookup can miss and fall back to the schema SUP.
        String parent = (String)parents.get (next.toLowerCase ());
        if (parent == null) {
          // look up the superior in the schema
          final Attribute sup_attr = dc.getAttributes (
            next).get ("SUP"); //$NON-NLS-1$
          if (sup_attr != null && sup_attr.size () > 0)
            parent = String.valueOf (sup_attr.get ());
        }
        // The walk goes up the SUP chain; it stops once a class has no SUP (cached as "").
        next = "".equals (parent) ? null : parent;
        return tmp;
      }
    };
  }

  /**
   * Method to return the nominated Objectclasses' most derived objectclass.
   * @param dc A DirContext that contains all the schema
   * descriptions for the Objectclasses
   * @param values An Attribute with the names of the objectclasses to test.
   * @return The most derived of the nominated Objectclasses
   * @throws NamingException when the operation fails.
   */
  public static String mostDerivedObjectclass (
    final DirContext dc, final Attribute values)
  throws NamingException {
    return mostDerivedObjectclass(dc, values, new Hashtable());
  }

  static String mostDerivedObjectclass (
    final DirContext dc, final Attribute values, final Hashtable parents)
  throws NamingException {
    // The copy compares names ignoring case and is pruned, while the original values are what is
    // iterated.
    final Attribute tmpvalues = CISAttribute.newInstance ((Attribute)values.clone());

    for (final NamingEnumeration ocs = values.getAll (); ocs.hasMore ();)
    {
      final String oc = (String)ocs.next ();
      // Each class still in the set removes its superiors; a class whose chain ended without
      // reaching top is also removed.
      if (tmpvalues.contains (oc) &&
          removeParentObjectclass (dc, tmpvalues, oc, parents)) {
        tmpvalues.remove (oc);
      }
    }

    // If everything was removed, "top" is returned.
    if (tmpvalues.size () <  1) {
      return "top";
    } else if (tmpvalues.size () == 1) {
      return (String) tmpvalues.get ();
    } else throw new InvalidAttributesException (
      "Cannot have more than one structural heirarchy: " + tmpvalues); //$NON-NLS-1$
  }

  /**
   * Remove the superiors of the given objectclass from the attribute.
   * @param dc A DirContext that contains all the schema descriptions for the Objectclasses
   * @param attr An Attribute with the names of the objectclasses from which to remove the superiors.
   * @param oc Name of Objectclass to get structural parent of
   * @param parents Hashtable Names of parent objectclasses; structural only; "" if none found
   * @return True if the chain of superiors ended without reaching top.  False if top was reached.
   * @throws NamingException when the operation fails.
   */
  private static boolean removeParentObjectclass (
    final DirContext dc, final Attribute attr, final String oc,
    final Dictionary parents)
  throws NamingException {

    // Caches the superior, using "" when a class has none, so each class is looked up in the
    // schema once.
    String parent = (String)parents.get (oc);
    if (parent == null) {
      final Attribute attr_el = dc.getAttributes (oc).get ("SUP"); //$NON-NLS-1$
      if (attr_el == null) {
        parent = ""; //$NON-NLS-1$
      } else {
        parent = (String)attr_el.get ();
      }
      parents.put (oc, parent);
    }

    // With no superior the class itself is removed and true is returned.
    if (parent.length() == 0) {
      attr.remove (oc);
      return true;
    }

    attr.remove (parent);
    parents.put (oc, parent);
    if (parent.equalsIgnoreCase ("top")) { //$NON-NLS-1$
      return false;
    }
    // Continues up the chain, removing each superior in turn, until top or a class with no
    // superior is reached.
    return removeParentObjectclass (dc, attr, parent, parents);
  }
}
