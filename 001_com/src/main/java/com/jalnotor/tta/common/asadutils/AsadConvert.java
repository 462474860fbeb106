/*
 * Converts between the LDAP/JNDI view of directory data and the ASAD message model in both
 * directions, using static tables built once when the class loads. Values go one way through
 * mapToAsadValue, which tags a Java object with a syntax atom and a numeric locale, and come back
 * through mapFromAsadValue, getSyntaxOID and getLdapLocale. Object classes go through
 * mapToAtomClass, which picks the most derived known class by weight, and come back through
 * mapFromAtomClass or mapFromMimeType. Errors pass through mapToAsadError to a numeric code, and
 * mapFromAsadError turns a code back into a NamingException, with the extended-error path relying
 * on the int overload throwing rather than returning.
 */
package com.jalnotor.tta.common.asadutils;

import com.jalnotor.jndi.toolkit.utils.Schema;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadMessage;
import com.jalnotor.tta.common.asad.AsadName;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asad.AsadValue;
import com.jalnotor.tta.common.asad.AsadValues;
import com.jalnotor.tta.common.asad.TFNName;
import com.jalnotor.tta.common.jndi.provider.applaunch.ServerLockoutException;
import com.jalnotor.tta.server.array.failover.PrimaryRecoveryDeniedException;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.beans.Beans;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.ContextNotEmptyException;
import javax.naming.InsufficientResourcesException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InvalidSearchFilterException;

/**
 * This class provides static methods that convert between Java LDAP values and
 * TTA.
 */

public abstract class AsadConvert {
	/**
	 * Name of the JNDI properties object.
	 */
	public static final String PROPERTIES_OBJECT_NAME = "JNDIProperties";
	public static final String ASAD_OBJECT_NAME = "ASADProperties";
	public static final String ASAD_SEARCH_PAGE_SIZE = "SearchPageSize";

	/**
	 * Numeric ASAD locale codes, paired one to one with the LDAP locale strings below by
	 * mapLdapLocaleToAsad and mapAsadLocaleToLdap; ASAD_NEUTRAL stands for no locale and converts
	 * to and from a null LDAP locale.
	 */
	private static final int ASAD_EN_US = 1033;
	private static final int ASAD_JA_JP = 1041;
	private static final int ASAD_NEUTRAL = 0;
	private static final int ASAD_DEFAULT = ASAD_EN_US;

	/**
	 * Matched only after lowercasing and turning an underscore at index 2 into a hyphen, so
	 * "EN_us" and "en-US" both equal LDAP_EN_US.
	 */
	private static final String LDAP_EN_US = "en-us";
	private static final String LDAP_JA_JP = "ja-jp";
	private static final String LDAP_DEFAULT = "en-us";

	/**
	 * A <CODE>HashMap</CODE> that allows mapping from an integer atom class
	 * to an LDAP objectClass <CODE>Attribute</CODE>.
	 */
	static HashMap<Integer, Attribute> mapfromatomclasstable = new HashMap<Integer, Attribute>();
	/**
	 * A <CODE>HashMap</CODE> indicating the mapping from an LDAP object class
	 * name to a weighted atom class integer.
	 */
	static HashMap<String, Integer> maptoatomclasstable = new HashMap<String, Integer>();
	/**
	 * A <CODE>HashMap</CODE> that allows mapping from an integer syntax atom
	 * to an LDAP syntax OID.
	 */
	static HashMap<Integer, String> maptosyntaxtable = new HashMap<Integer, String>();

	// Initialize the maptosyntaxtable;
	static {
		// Now map atom syntax classes to ldap syntax OID's (for values)
		maptosyntaxtable.put(new Integer(1), "1.3.6.1.4.1.1466.115.121.1.26");
		// Atoms 2 and 6 share one OID here, so getSyntaxOID gives the same answer for both; atoms
		// read by mapFromAsadValue but not listed here (5 and 7), and the 0 that mapToAsadValue
		// gives unknown objects, make getSyntaxOID return null.
		maptosyntaxtable.put(new Integer(9), "1.3.6.1.4.1.1466.115.121.1.15");
		maptosyntaxtable.put(new Integer(2), "1.3.6.1.4.1.1466.115.121.1.27");
		maptosyntaxtable.put(new Integer(3), "1.3.6.1.4.1.1466.115.121.1.12");
		maptosyntaxtable.put(new Integer(6), "1.3.6.1.4.1.1466.115.121.1.27");
		maptosyntaxtable.put(new Integer(8), "1.3.6.1.4.1.1466.115.121.1.5");
	}

	// Initialize the mapfromatomclasstable and the maptoatomclasstable
	static {
		// Now map atom classes to ldap objectClass attributes

		{
			// Each entry lists the class itself first, then its ancestors, and ends with "top";
			// the integer key is the weight of that same name in maptoatomclasstable with the
			// depth multiple removed, so 10001000 for "application" reduces to 1000 here.
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"application");
			current.add("top");
			mapfromatomclasstable.put(1000, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"document");
			current.add("top");
			mapfromatomclasstable.put(1001, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"person");
			current.add("top");
			mapfromatomclasstable.put(1002, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"group");
			current.add("top");
			mapfromatomclasstable.put(1003, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"orgunit");
			current.add("top");
			mapfromatomclasstable.put(1004, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"dnsdomaincomponent");
			current.add("top");
			mapfromatomclasstable.put(1005, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"tfnjunction");
			current.add("top");
			mapfromatomclasstable.put(1006, current);
		}

		{
			// Host is the one entry under device, which is why its weight in maptoatomclasstable
			// carries depth 2 (20001007).
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"host");
			current.add("device");
			current.add("top");
			mapfromatomclasstable.put(1007, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"alias");
			current.add("top");
			mapfromatomclasstable.put(1008, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"tfncomponent");
			current.add("top");
			mapfromatomclasstable.put(1009, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"generic");
			current.add("top");
			mapfromatomclasstable.put(1010, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"organisation");
			current.add("top");
			mapfromatomclasstable.put(1011, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"appdocument");
			current.add("document");
			current.add("top");
			mapfromatomclasstable.put(1012, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"htmldocument");
			current.add("document");
			current.add("top");
			mapfromatomclasstable.put(1013, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"user");
			current.add("top");
			mapfromatomclasstable.put(1014, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"cfgclasstoschema");
			current.add("top");
			mapfromatomclasstable.put(1015, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"objectschema");
			current.add("top");
			mapfromatomclasstable.put(1016, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"attributeschema");
			current.add("top");
			mapfromatomclasstable.put(1017, current);
		}

		{
			// The only entry holding "top" alone; reached when an objectClass list contains no
			// other known class.
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"top");
			mapfromatomclasstable.put(1018, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"cache");
			current.add("top");
			mapfromatomclasstable.put(1019, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"device");
			current.add("top");
			mapfromatomclasstable.put(1020, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"ttsession");
			current.add("top");
			mapfromatomclasstable.put(1021, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"characterapplication");
			current.add("application");
			current.add("top");
			mapfromatomclasstable.put(1022, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"cfgasadengine");
			current.add("top");
			mapfromatomclasstable.put(1029, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"cfgsessionmanager");
			current.add("top");
			mapfromatomclasstable.put(1030, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"cfglicensing");
			current.add("top");
			mapfromatomclasstable.put(1033, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"role");
			current.add("group");
			current.add("top");
			mapfromatomclasstable.put(1034, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"cfgglobal");
			current.add("top");
			mapfromatomclasstable.put(1035, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"cfgdatastore");
			current.add("top");
			mapfromatomclasstable.put(1036, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"connection");
			current.add("top");
			mapfromatomclasstable.put(1038, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"hostgroup");
			current.add("top");
			mapfromatomclasstable.put(1040, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"cfgclasstope");
			current.add("top");
			mapfromatomclasstable.put(1041, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"loadservicetableentry");
			current.add("top");
			mapfromatomclasstable.put(1042, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"webtopperson");
			current.add("top");
			mapfromatomclasstable.put(1050, current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"webtopobject");
			current.add("top");
			mapfromatomclasstable.put(1051, current);
		}

		// Protocol engine configuration objects

		{
			// Protocol engine keys start at 10000, so their weights in maptoatomclasstable are
			// 10000000 plus the key, for example 10010002 for the character engine.
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"cfgnullprotocolengine");
			current.add("top");
			mapfromatomclasstable
					.put(new Integer(10000), current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"cfgxprotocolengine");
			current.add("top");
			mapfromatomclasstable.put(new Integer(10001),
					current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"cfgcharacterprotocolengine");
			current.add("top");
			mapfromatomclasstable
					.put(new Integer(10002), current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"cfgwebtopprotocolengine");
			current.add("top");
			mapfromatomclasstable.put(new Integer(10003),
					current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"cfgexecutionprotocolengine");
			current.add("top");
			mapfromatomclasstable
					.put(new Integer(10004), current);
		}

		// Application types
		{
			// Three-level chain (self, characterapplication, application, top), which matches the
			// depth-3 weights 30020000, 30020001 and 30020004.
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"scoconsoleapplication");
			current.add("characterapplication");
			current.add("application");
			current.add("top");
			mapfromatomclasstable.put(new Integer(20000),
					current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"vt420application");
			current.add("characterapplication");
			current.add("application");
			current.add("top");
			mapfromatomclasstable.put(new Integer(20001),
					current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"nullpeapplication");
			current.add("application");
			current.add("top");
			mapfromatomclasstable.put(new Integer(20002),
					current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"xapplication");
			current.add("application");
			current.add("top");
			mapfromatomclasstable.put(new Integer(20003), current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"wyseapplication");
			current.add("characterapplication");
			current.add("application");
			current.add("top");
			mapfromatomclasstable.put(new Integer(20004),
					current);
		}

		{
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"wincenterapplication");
			current.add("application");
			current.add("top");
			mapfromatomclasstable.put(new Integer(20005),
					current);
		}

		{
			// Unlike the other application types this lists only "top", and its weight 10020006 is
			// depth 1 to match.
			Attribute current = new BasicAttribute(AttributeNames.LCOBJECTCLASS,
					"webtoppeapplication");
			current.add("top");
			mapfromatomclasstable.put(new Integer(20006),
					current);
		}

		// Now map Ldap Attribute object-classes to atom classes.
		// The multiple of 10000000 weights a class by its depth, so the most
		// derived class of an objectClass list wins.
		maptoatomclasstable.put("alias", new Integer(10001008));
		// Worked example for mapToAtomClass: objectClass {appdocument, document, top} weighs
		// 20001012, 10001001 and 1018; the maximum, 20001012, reduces by % 10000000 to 1012, the
		// key whose list starts with "appdocument".
		maptoatomclasstable.put("appdocument", new Integer(20001012));
		maptoatomclasstable.put("application", new Integer(10001000));
		maptoatomclasstable.put("attributeschema", new Integer(10001017));
		maptoatomclasstable.put("cache", new Integer(10001019));
		maptoatomclasstable.put("cfgasadengine", new Integer(10001029));
		maptoatomclasstable.put("cfgcharacterprotocolengine", new Integer(10010002));
		maptoatomclasstable.put("cfgclasstope", new Integer(10001041));
		maptoatomclasstable.put("cfgclasstoschema", new Integer(10001015));
		maptoatomclasstable.put("cfgdatastore", new Integer(10001036));
		maptoatomclasstable.put("cfgexecutionprotocolengine", new Integer(10010004));
		maptoatomclasstable.put("cfgglobal", new Integer(10001035));
		maptoatomclasstable.put("cfglicensing", new Integer(10001033));
		maptoatomclasstable.put("cfgnullprotocolengine", new Integer(10010000));
		maptoatomclasstable.put("cfgsessionmanager", new Integer(10001030));
		maptoatomclasstable.put("cfgwebtopprotocolengine", new Integer(10010003));
		maptoatomclasstable.put("cfgxprotocolengine", new Integer(10010001));
		// Depth 2 under application, so a list {characterapplication, application, top} reduces to
		// 1022 rather than 1000.
		maptoatomclasstable.put("characterapplication", new Integer(20001022));
		maptoatomclasstable.put("connection", new Integer(10001038));
		maptoatomclasstable.put("device", new Integer(10001020));
		maptoatomclasstable.put("dnsdomaincomponent", new Integer(10001005));
		maptoatomclasstable.put("document", new Integer(10001001));
		maptoatomclasstable.put("generic", new Integer(10001010));
		maptoatomclasstable.put("group", new Integer(10001003));
		// With {host, device, top} the weights are 20001007, 10001020 and 1018, so host wins and
		// the result is 1007 even though device has the larger low part.
		maptoatomclasstable.put("host", new Integer(20001007));
		maptoatomclasstable.put("hostgroup", new Integer(10001040));
		maptoatomclasstable.put("htmldocument", new Integer(20001013));
		maptoatomclasstable.put("loadservicetableentry", new Integer(10001042));
		maptoatomclasstable.put("nullpeapplication", new Integer(20020002));
		maptoatomclasstable.put("objectschema", new Integer(10001016));
		maptoatomclasstable.put("organisation", new Integer(10001011));
		maptoatomclasstable.put("orgunit", new Integer(10001004));
		maptoatomclasstable.put("person", new Integer(10001002));
		maptoatomclasstable.put("role", new Integer(20001034));
		// Depth 3 beats any depth-2 class, so a list holding scoconsoleapplication with its
		// ancestors always reduces to 20000.
		maptoatomclasstable.put("scoconsoleapplication", new Integer(30020000));
		maptoatomclasstable.put("tfncomponent", new Integer(10001009));
		maptoatomclasstable.put("tfnjunction", new Integer(10001006));
		// Having no depth multiple, top loses to every other known class, and a list of only "top"
		// reduces to 1018.
		maptoatomclasstable.put("top", new Integer(1018)); // No atoms
															// class mask
															// here!
		maptoatomclasstable.put("ttsession", new Integer(10001021));
		maptoatomclasstable.put("user", new Integer(10001014));
		maptoatomclasstable.put("vt420application", new Integer(30020001));
		maptoatomclasstable.put("webtopobject", new Integer(10001051));
		// Classes of equal depth are ordered only by their low part, so {person, user} (10001002
		// and 10001014) gives 1014.
		maptoatomclasstable.put("webtoppeapplication", new Integer(10020006));
		maptoatomclasstable.put("webtopperson", new Integer(10001050));
		maptoatomclasstable.put("wincenterapplication", new Integer(20020005));
		maptoatomclasstable.put("wyseapplication", new Integer(30020004));
		maptoatomclasstable.put("xapplication", new Integer(20020003));
	}

	/**
	 * This method maps an <CODE>AsadValue</CODE> to Java object. It uses the
	 * "atom syntax class" to map.
	 * 
	 * @param value
	 *            the <CODE>AsadValue</CODE> to map
	 */
	public static final Object mapFromAsadValue(AsadValue value) {
		// The Java type returned depends only on the syntax atom: 1 and 9 give String, 2 gives
		// Integer or Long, 7 Long, 6 Boolean, 3 a TFNName when the text parses as one, 8 a byte
		// array, 5 a mime string, and any other atom the value's own toString text.
		Object returnvalue = null;
		switch (value.syntaxatom()) {
		case 1:
			returnvalue = value.value().toUTF8String();
			break;
		case 9:
			returnvalue = value.value().toUTF8String();
			break;
		case 2:
			// Values shorter than 10 come back as Integer and longer ones as Long, so
			// mapToAsadValue(Integer 5) round-trips to an Integer while a long value with 10 or
			// more characters of content returns a Long.
			if (value.value().length() < 10) {
				returnvalue = value.value().toInteger();
			} else {
				returnvalue = value.value().toLong();
			}
			break;
		case 7:
			returnvalue = value.value().toLong();
			break;
		case 6:
			returnvalue = value.value().toBoolean();
			break;
		case 3:
			try {
				// A parse failure is not passed on; the caller gets the raw string instead, so
				// callers of atom 3 must accept either TFNName or String.
				returnvalue = new TFNName(value.value().toUTF8String());
			} catch (NamingException ne) {
				// Not a valid name, so hand back the plain string
				returnvalue = value.value().toUTF8String();
			}
			break;
		case 8:
			returnvalue = value.value().toByteArray();
			break;

		// Atom 5 carries an atom class number and is returned as its mime text; an index out of
		// range falls back to class 0, and if that also fails the method returns null.
		case 5:
			try {
				// Tries to find the right class like
				// "application" or "document"
				returnvalue = AsadValues.mimeOfAtomsSyntax(value.value()
						.toAtomClass());
			} catch (IndexOutOfBoundsException ie) {
				try {
					// otherwise fall back to atom class 0
					returnvalue = AsadValues
							.mimeOfAtomsSyntax(0);
				} catch (IndexOutOfBoundsException ie2) {
				}
			}
			break;
		default:
			// Send back what the AsadValue holds ...
			returnvalue = value.toString();
		}
		return returnvalue;
	}

	/**
	 * This method maps an <CODE>AsadValue</CODE> to the LDAP locale.
	 * 
	 * @param value
	 *            the <CODE>AsadValue</CODE> to map
	 */
	public static final String getLdapLocale(AsadValue value) {
		// A neutral locale (0) gives null, 1033 and 1041 give their LDAP strings, and any other
		// code gives "en-us".
		return mapAsadLocaleToLdap(value.locale());
	}

	/**
	 * This method maps an <CODE>AsadValue</CODE> to the LDAP syntax.
	 * 
	 * @param value
	 *            the <CODE>AsadValue</CODE> to map
	 */
	public static final String getSyntaxOID(AsadValue value) {
		// Returns null for any atom without an entry in maptosyntaxtable.
		return maptosyntaxtable.get(new Integer(value.syntaxatom()));
	}

	/**
	 * This method maps a Java object to the <CODE>AsadValue</CODE>. It uses a
	 * wide variety of hints, and sets an approriate atom syntax class on the
	 * created value.
	 * 
	 * @param value
	 *            the object to map
	 * @param locale
	 *            the LDAP locale of the value
	 * @param syntax
	 *            the LDAP syntax of the value
	 */
	public static final AsadValue mapToAsadValue(Object value, String locale,
			String syntax) {
		// The locale is mapped once up front, so a null locale yields ASAD_NEUTRAL on every
		// branch, including the AsadValue branch.
		AsadValue asadvalue = null;
		int asadlocale = mapLdapLocaleToAsad(locale);
		// Type tests run in order and the first match wins; a null value passes none of them and
		// reaches the final branch.
		if (Beans.isInstanceOf(value, String.class)) {
			// With no syntax or a syntax that Schema does not report as case-insensitive, strings
			// get atom 1; case-insensitive ones get 9, and mapFromAsadValue turns both back into
			// String.
			if ((syntax != null) && (Schema.syntaxIsCIS(syntax))) {
				asadvalue = makeAsadValue(
						9,
						new AsadString((String) value), asadlocale);
			} else {
				asadvalue = makeAsadValue(
						1,
						new AsadString((String) value), asadlocale);
			}
		} else if (Beans.isInstanceOf(value, Name.class)) {
			asadvalue = makeAsadValue(3,
					new AsadName(value.toString()), asadlocale);
		} else if (Beans.isInstanceOf(value, Long.class)
				|| Beans.isInstanceOf(value, Integer.class)
				|| Beans.isInstanceOf(value, Short.class)
				|| Beans.isInstanceOf(value, Byte.class)) {
			// Integer, Short and Byte are widened to long and stored under atom 2; other Number
			// types such as Double fall through to the last branch and are stored as text under
			// atom 0.
			asadvalue = makeAsadValue(2,
					new AsadBinary(((Number) value).longValue()), asadlocale);
		} else if (Beans.isInstanceOf(value, Boolean.class)) {
			asadvalue = makeAsadValue(6,
					new AsadBinary(((Boolean) value).booleanValue()), asadlocale);
		} else if (Beans.isInstanceOf(value, AsadValue.class)) {
			// The caller's own AsadValue is returned, not a new one, and its locale is overwritten
			// with the mapped locale, so the passed object changes.
			asadvalue = (AsadValue) value;
			asadvalue.locale(asadlocale);
		} else if (Beans.isInstanceOf(value, byte[].class)) {
			asadvalue = makeAsadValue(8,
					new AsadBinary((byte[]) value), asadlocale);
		} else {
			// Atom 0 has no syntax OID and no case in mapFromAsadValue, so such values come back
			// through the default branch as the value's toString text.
			asadvalue = makeAsadValue(0,
					new AsadBinary(value.toString()), asadlocale);
		}
		return asadvalue;
	}

	/**
	 * This method creates an <CODE>AsadValue</CODE> from a Java object. It
	 * uses generic assumptions in its algorithm.
	 */
	public static final AsadValue mapToAsadValue(Object value) {
		// With null locale and syntax, strings get atom 1 and every value gets the neutral locale.
		return mapToAsadValue(value, null, null);
	}

	/**
	 * Same atom (6) as the Boolean branch of the object overload, but the primitive is passed
	 * straight to AsadBinary without boxing.
	 */
	public static final AsadValue mapToAsadValue(boolean value, String locale) {
		int asadLocale = mapLdapLocaleToAsad(locale);
		return makeAsadValue(6, new AsadBinary(value), asadLocale);
	}

	/**
	 * Stores the int under atom 2, the same atom the object overload uses for Integer.
	 */
	public static final AsadValue mapToAsadValue(int value, String locale) {
		int asadLocale = mapLdapLocaleToAsad(locale);
		return makeAsadValue(2, new AsadBinary(value), asadLocale);
	}

	/**
	 * This method converts a colon separated list of Ldap locales to an Asad
	 * locale
	 */
	public static int mapLdapLocalesToAsad(String locales) {
		// A null list returns neutral, but a non-null list with no recognised locale, including an
		// empty string, returns ASAD_DEFAULT.
		int retval = ASAD_NEUTRAL;
		String value;
		if (locales == null) {
			return retval;
		}
		// Tokens are tried left to right and the first recognised one decides: "fr_FR:JA_jp" skips
		// "fr-fr" and returns ASAD_JA_JP from "ja-jp".
		StringTokenizer tokens = new StringTokenizer(locales, ":");
		while (tokens.hasMoreElements()) {
			value = ((String) tokens.nextElement()).toLowerCase();
			// The length check keeps charAt(2) in range for short tokens such as "en"; replace
			// then turns every underscore into a hyphen, not only the one at index 2.
			if (value.length() >= 3) {
				if (value.charAt(2) == '_') {
					value = value.replace('_', '-');
				}
			}
			if (value.equals(LDAP_EN_US)) {
				return ASAD_EN_US;
			} else if (value.equals(LDAP_JA_JP)) {
				return ASAD_JA_JP;
			}
		}
		return ASAD_DEFAULT;
	}

	/**
	 * This method makes an <CODE>AsadValue</CODE>
	 */
	private static AsadValue makeAsadValue(int syntax, AsadBinary value,
			int asadLocale) {
		// Sets all three fields the readers use: syntaxatom drives mapFromAsadValue and
		// getSyntaxOID, locale drives getLdapLocale.
		AsadValue asadvalue = new AsadValue();
		asadvalue.syntaxatom(syntax);
		asadvalue.value(value);
		asadvalue.locale(asadLocale);
		return asadvalue;
	}

	/**
	 * This method converts an Ldap locale to an Asad locale
	 */
	private static int mapLdapLocaleToAsad(String locale) {
		// Null is kept distinct from unknown: null maps to neutral so it converts back to a null
		// LDAP locale, while an unrecognised string maps to the en-us code.
		if (locale == null) {
			return ASAD_NEUTRAL;
		}
		locale = locale.toLowerCase();
		// Same normalisation as mapLdapLocalesToAsad, so "ja_JP" becomes "ja-jp" before
		// comparison.
		if (locale.length() >= 3) {
			if (locale.charAt(2) == '_') {
				locale = locale.replace('_', '-');
			}
		}
		if (locale.equals(LDAP_EN_US)) {
			return ASAD_EN_US;
		} else if (locale.equals(LDAP_JA_JP)) {
			return ASAD_JA_JP;
		} else {
			return ASAD_DEFAULT;
		}
	}

	/**
	 * This method converts an Asad locale to an Ldap locale
	 */
	private static String mapAsadLocaleToLdap(int locale) {
		// Inverse of mapLdapLocaleToAsad for the three known codes; a neutral code gives null.
		switch (locale) {
		case ASAD_NEUTRAL:
			return null;
		case ASAD_EN_US:
			return LDAP_EN_US;
		case ASAD_JA_JP:
			return LDAP_JA_JP;
		default:
			return LDAP_DEFAULT;
		}
	}

	/**
	 * This method maps from an Ldap objectClass attribute to the
	 * "atomclass" index which you can use to make an "instanceof" on.
	 * 
	 * @param attribute
	 *            the <CODE>Attribute</CODE> to map
	 */
	public static int mapToAtomClass(Attribute attribute) {
		// Stays 0 if no value is a known class, and 0 % 10000000 is 0, so an attribute of only
		// unknown classes yields atom class 0.
		int maxclass = 0;
		Enumeration<?> enu = null;

		try {
			// A failure reading the values gives 0, the same result as an attribute with no known
			// classes.
			enu = attribute.getAll();
		} catch (NamingException ne) {
			return 0;
		}

		while (enu.hasMoreElements()) { // Find maximum for all values ...
			try {
				// An unknown class name makes get return null and intValue throw
				// NullPointerException, and a non-String value throws ClassCastException; both are
				// caught so that value is skipped and the scan goes on.
				int weight = maptoatomclasstable.get(
						((String) enu.nextElement())).intValue();
				if (weight > maxclass) {
					maxclass = weight;
				}
			} catch (ClassCastException cce) {
				// IGNORE an unknown object class
			} catch (NullPointerException ne) {
				// IGNORE an unknown object class
			}
		}
		// Strip the depth weight
		return maxclass % 10000000;
	}

	/**
	 * This method maps from an Asad objectClass attribute to the
	 * "atomclass" index which you can use to make an "instanceof" on.
	 * 
	 * @param attribute
	 *            the <CODE>AsadAttribute</CODE> to map
	 */
	public static int mapToAtomClass(AsadAttribute attribute) {
		int maxclass = 0;
		AsadList objectclasses;

		// An attribute without a value list yields 0 at once.
		if (null == (objectclasses = attribute.values())) {
			return 0;
		}

		Enumeration list = objectclasses.enumerator();
		while (list.hasMoreElements()) {
			try {
				AsadValue value = (AsadValue) list.nextElement();
				String classstring = value.value().toUTF8String();
				// Auto-unboxing a missing entry throws NullPointerException, which the catch below
				// treats as an unknown class and skips, just as the Attribute overload does.
				int weight = maptoatomclasstable.get(classstring);
				if (weight > maxclass) {
					maxclass = weight;
				}
			} catch (ClassCastException cce) {
				// IGNORE an unknown object class
			} catch (NullPointerException ne) {
				// IGNORE an unknown object class
			}
		}
		// Strip the depth weight
		return maxclass % 10000000;
	}

	/**
	 * This method maps from an atom class integer into an attribute list
	 * (like host -> "host", "device", "top"). It uses a <CODE>HashMap</CODE>
	 * and falls back to a mime-like object class.
	 * 
	 * @param atomclass
	 *            the atom class to map
	 */
	public static Attribute mapFromAtomClass(int atomclass) {
		// Every atom class that mapToAtomClass can produce from a known name has an entry here;
		// the Attribute returned for a hit is the one held in the table, so changes a caller makes
		// to it are seen by every later lookup of that class.
		Attribute attribute = mapfromatomclasstable.get(new Integer(atomclass));
		// A miss, such as 1023 or 0, builds a new attribute named "x-mime-" followed by the mime
		// text of the class, plus "top".
		if (attribute == null) {
			// We can't convert to a standard ldap object class of some sort ...
			// So do the generic default, a mime-like encoding of the class.
			attribute = new BasicAttribute(AttributeNames.LCOBJECTCLASS, "x-mime-"
					+ AsadValues.mimeOfAtomsClass(atomclass));
			attribute.add("top");
		}
		return attribute;
	}

	/**
	 * This method maps a mime type to a list of attributes
	 */
	public static Attribute mapFromMimeType(String mime) {
		Attribute retVal = null;
		// A result of -1 means the mime text names no atom class; any other number goes through
		// mapFromAtomClass.
		int atomClass = AsadValues.mimeOfAtomsClass(mime);
		if (-1 != atomClass) {
			retVal = mapFromAtomClass(atomClass);
		}

		// mapFromAtomClass never returns null, so this branch runs only for the -1 case, naming
		// the class "x-mime-" plus the mime text, or "x-mime-unknown" when mime is null.
		if (null == retVal) {
			retVal = new BasicAttribute(AttributeNames.LCOBJECTCLASS, "x-mime-"
					+ (null == mime ? "unknown" : mime));
			retVal.add("top");
		}

		return retVal;
	}

	/**
	 * This method maps an exception to an ASAD error code.
	 */
	private static int mapToAsadErrorUsingIf(NamingException e) {
		// Instanceof tests run in order and the first match decides the code; any exception
		// matching none of them gets 17.
		if (e instanceof InsufficientLicensesException) {
			return 34;
		} else if (e instanceof ExpiredEvaluationException) {
			return 35;
		} else if (e instanceof OperationNotSupportedException) {
			return 3;
		} else if (e instanceof BadActorException) {
			return 22;
		} else if (e instanceof RequireAuthException) {
			return 6;
		} else if (e instanceof AuthenticationException) {
			return 6;
		} else if (e instanceof LoggedOutException) {
			return 32;
		} else if (e instanceof WontPerformException) {
			return 4;
		} else if (e instanceof CannotDoException) {
			return 16;
		} else if (e instanceof NoPermissionException) {
			return 21;
		} else if (e instanceof InsufficientResourcesException) {
			return 7;
		} else if (e instanceof ServerLockoutException) {
			return 33;
		} else if (e instanceof ServiceUnavailableException) {
			return 8;
		} else if (e instanceof CommunicationException) {
			return 9;
		} else if (e instanceof NameNotFoundException) {
			return 12;
		} else if (e instanceof CannotProceedException) {
			return 12;
		} else if (e instanceof NameAlreadyBoundException) {
			return 13;
		} else if (e instanceof ContextNotEmptyException) {
			return 13;
		} else if (e instanceof InvalidSearchFilterException) {
			return 14;
		} else if (e instanceof PartialResultException) {
			return 29;
		} else if (e instanceof SizeLimitExceededException) {
			return 30;
		} else if (e instanceof TimeLimitExceededException) {
			return 31;
		} else if (e instanceof ExtendedErrorException) {
			return 17;
		}
		// 17 is also the code ExtendedErrorException maps to, so unmatched exceptions are reported
		// as extended errors.
		return 17;
	}

	/**
	 * This method maps an exception to an ASAD error code.
	 */
	public static int mapToAsadError(NamingException e) {
		// The explanation text is tried first, so an exception whose message parses as a known
		// error string gets that code whatever its type.
		String explanation = e.getExplanation();
		if (explanation != null) {
			try {
				// An out-of-range index means the text matched no known error; the type-based
				// mapping below is then used.
				return AsadValues.getErrorFromString(explanation);
			} catch (ArrayIndexOutOfBoundsException ind) {
			}
		}
		// Rethrowing lets the catch clauses pick the code by type; Java takes the first clause
		// that matches, so the order decides the result for exceptions that match several clauses.
		try {
			throw e;
		} catch (InsufficientLicensesException ile) {
			return 34;
		} catch (ExpiredEvaluationException eee) {
			return 35;
		} catch (OperationNotSupportedException onse) {
			return 3;
		} catch (BadActorException bae) {
			return 22;
		} catch (RequireAuthException rae) {
			return 6;
		} catch (AuthenticationException rae) {
			return 6;
		} catch (LoggedOutException loe) {
			return 32;
		} catch (WontPerformException wpe) {
			return 4;
		} catch (RetryException re) {
			return 10;
		} catch (CannotDoException cde) {
			return 16;
		} catch (NoPermissionException npe) {
			return 21;
		} catch (InsufficientResourcesException irne) {
			return 7;
		} catch (ServerLockoutException sle) {
			return 33;
		} catch (ServiceUnavailableException suae) {
			return 8;
		} catch (CommunicationException cue) {
			return 9;
		} catch (NameNotFoundException nfe) {
			return 12;
		} catch (CannotProceedException cpe) {
			return 12;
		} catch (NameAlreadyBoundException nabe) {
			return 13;
		} catch (ContextNotEmptyException cnee) {
			return 13;
		} catch (InvalidSearchFilterException isfe) {
			return 14;
		} catch (PartialResultException pre) {
			return 29;
		} catch (SizeLimitExceededException slee) {
			return 30;
		} catch (TimeLimitExceededException tle) {
			return 31;
		} catch (PrimaryRecoveryDeniedException pde) {
			// Shares code 21 with NoPermissionException, which mapFromAsadError turns back into
			// NoPermissionForResourceException.
			return 21;
		} catch (ExtendedErrorException ext) {
			return 17;
		} catch (AttributedException ae) {
			return 17;
		} catch (NamingException ne) { // Fall back to instanceof checks
			// Any other NamingException goes through the instanceof chain, which returns 17 for
			// types not listed there.
			return mapToAsadErrorUsingIf(ne);
		} catch (Exception onException) {
			return 2;
		}
	}

	/**
	 * This method maps an error code into an exception. If it is an Extended
	 * Error, you may want to make a Complex Exception.
	 */
	public static NamingException mapFromAsadError(AsadMessage response,
			String parameter) {
		// The error code comes from the response; the extended-error list, if flagged, can change
		// the parameter and add attributes before the exception is built.
		int errorcode = response.errorcode();
		Attributes attributes = new BasicAttributes();
		NamingException ex;

		// Extended error entries are read only when this flag is non-zero; otherwise the exception
		// depends solely on the code and the given parameter.
		if (0 != response.flag_extended_error_info()) {
			AsadAttribute at;
			AsadValue v;
			Enumeration list = response.extended_errors().enumerator();
			while (list.hasMoreElements()) {
				at = (AsadAttribute) list.nextElement();
				String textname = at.name().toUTF8String().toLowerCase();
				// Only the first value of each extended attribute is used.
				v = (AsadValue) at.values().elementAt(0);
				// A "resource" entry replaces the caller's parameter, which then becomes part of
				// the exception for codes 4, 6, 16 and 21.
				if ("resource".equals(textname)) {
					parameter = v.value().toUTF8String();
				} else {
					// A failure storing one entry is ignored so the others are still collected.
					try {
						attributes.put(textname, v.value().toUTF8String());
					}
					catch (Exception dnfe) {
					}
				}
			}
		}

		try {
			// For code 17 this call throws instead of returning, which sends control to the catch
			// below.
			ex = mapFromAsadError(errorcode, parameter);
			// Collected attributes are attached as the root cause, wrapped with the exception's
			// message; with none collected no root cause is set.
			if (0 < attributes.size())
				ex.setRootCause(new AttributedException(ex.getMessage(),
						attributes));
		}
		catch (ExtendedErrorException ee) { // Mapper does this ...
			// The extended-error case replaces the placeholder with an exception built from the
			// whole extended_errors list; the attributes collected above are not attached in this
			// path.
			try {
				ex = new ExtendedErrorException(response.extended_errors());
			} catch (NamingException ne) {
				// If building the extended exception itself fails, that failure is what the caller
				// gets back.
				return ne;
			}
		}
		return ex;
	}

	/**
	 * This method maps an error code into an exception. An extended error is
	 * thrown as an <CODE>ExtendedErrorException</CODE>.
	 */
	public static NamingException mapFromAsadError(int errorcode,
			String parameter) throws ExtendedErrorException {
		// Every exception message comes from AsadValues.stringOfError for the code; only codes 4,
		// 6, 16 and 21 also carry the parameter.
		switch (errorcode) {
		// Code 6 maps back to RequireAuthException, which mapToAsadError maps to 6 again.
		case 6:
			return new RequireAuthException(AsadValues
					.stringOfError(errorcode), parameter);
		case 8:
		// Codes 8 and 18 both give ServiceUnavailableException, which mapToAsadError maps to 8, so
		// 18 does not survive a round trip.
		case 18:
			return new ServiceUnavailableException(AsadValues
					.stringOfError(errorcode));
		case 21:
			return new NoPermissionForResourceException(AsadValues
					.stringOfError(errorcode), parameter);
		// Four codes share OperationNotSupportedException, and mapToAsadError maps that type back
		// to 3.
		case 1:
		case 3:
		case 5:
		case 15:
			return new OperationNotSupportedException(AsadValues
					.stringOfError(errorcode));
		case 30:
			return new SizeLimitExceededException(AsadValues
					.stringOfError(errorcode));
		case 31:
			return new TimeLimitExceededException(AsadValues
					.stringOfError(errorcode));
		case 12:
			return new NameNotFoundException(AsadValues
					.stringOfError(errorcode));
		case 13:
			return new NameAlreadyBoundException(AsadValues
					.stringOfError(errorcode));
		case 9:
			return new CommunicationException(AsadValues
					.stringOfError(errorcode));
		case 14:
			return new InvalidSearchFilterException(AsadValues
					.stringOfError(errorcode));
		case 16:
			return new CannotDoException(AsadValues.stringOfError(errorcode),
					parameter);
		case 32:
			return new LoggedOutException(AsadValues
					.stringOfError(errorcode));
		case 35:
			return new ExpiredEvaluationException(AsadValues
					.stringOfError(errorcode));
		case 10:
			return new RetryException(AsadValues.stringOfError(errorcode));
		case 7:
			return new InsufficientResourcesException(AsadValues
					.stringOfError(errorcode));
		case 22:
			return new BadActorException(AsadValues.stringOfError(errorcode));
		// Code 17 is never returned from this method; the throw signals callers to build the
		// extended exception from the message they hold, as the AsadMessage overload does.
		case 17:
			// We know the error code but not what is in the attribute
			// values, so the caller builds the real ExtendedErrorException.
			ExtendedErrorException eee = new ExtendedErrorException((String) null);
			throw eee;
		case 29:
			return new PartialResultException(AsadValues
					.stringOfError(errorcode));
		case 4:
			return new WontPerformException(
					AsadValues.stringOfError(errorcode), parameter);
		// Unlisted codes, such as 2 or 34, give a plain NamingException with the error text;
		// mapToAsadError may recover the code from that text through its explanation.
		default:
			return new NamingException(AsadValues.stringOfError(errorcode));
		}
	}
}
