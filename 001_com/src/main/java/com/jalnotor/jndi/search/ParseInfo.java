/*
 * Scans an LDAP-style search filter string with a single cursor, position, that every read method
 * moves forward. readChar, peekChar and readMatch consume the text in order. readMatch parses one
 * attribute-operator-value item up to its closing ')' and leaves the parts in the next* fields,
 * which the getters expose until the next readMatch call overwrites them. Whole-value {n}
 * placeholders are resolved against the substitutions array, and backslash escapes are unescaped.
 * Across all readMatch calls the object also collects each distinct attribute name read and ORs
 * together every dn flag seen.
 */
package com.jalnotor.jndi.search;

import com.jalnotor.cid.common.HexCharacterEscaper;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.InvalidSearchFilterException;

class ParseInfo {

	String expression;

	/**
	 * Cached length of expression; hasMore compares against it, while peekChar checks the string
	 * directly.
	 */
	int exprlength;

	/**
	 * Index of the next unread character; it only moves forward.
	 */
	int position;

	/**
	 * Values for {n} placeholders; when null nothing is substituted and only backslash escapes are
	 * handled.
	 */
	Object[] substitutions;

	Object nextValue;

	String nextAttribute;

	String nextMatchingRule;

	boolean nextDNFlag;

	String nextInitialString;

	String nextFinalString;

	/**
	 * Cleared and refilled by each readMatch; the getter hands out this same Vector, so a held
	 * reference sees the next call's contents.
	 */
	Vector nextMiddleStrings = new Vector();

	/**
	 * Distinct attribute names in first-seen order, filled by addNeededAttribute.
	 */
	AbstractCollection<String> requiredAttributes = new ArrayList();

	/**
	 * Once any readMatch sees a dn flag this stays true for the life of the object.
	 */
	boolean dnflag;

	public ParseInfo(String expr) {
		this.expression = expr;
		exprlength = expr.length();
	}

	public ParseInfo(String expr, Object[] subst) {
		this(expr);
		this.substitutions = subst;
	}

	public boolean hasMore() {
		return position < exprlength;
	}

	public char peekChar() throws NamingException {
		if (position < expression.length()) {
			return expression.charAt(position);
		} else {
			throw new InvalidSearchFilterException(
					"Unexpected end of expression");
		}
	}

	public char readChar() throws NamingException {
		char c;
		if (!hasMore()) {
			throw new InvalidSearchFilterException(
					"Unexpected end of expression");
		}
		c = peekChar();
		position++;
		return c;
	}

	/**
	 * expected is a set of allowed characters, so readChar("()") accepts either paren; the
	 * character is consumed even when it is rejected.
	 */
	public char readChar(String expected) throws NamingException {
		char c = readChar();
		if (expected.indexOf(c) < 0) {
			throw new InvalidSearchFilterException("Expected one of '"
					+ expected + "', but found " + c);
		}
		return c;
	}

	public String getRemaining() {
		return expression.substring(position);
	}

	/**
	 * Returns null, not an empty array, when no attribute has been seen.
	 */
	public String[] getAttributes() {
		if (requiredAttributes.size() == 0) {
			return null;
		} else {
			String[] a = new String[requiredAttributes.size()];
			requiredAttributes.toArray(a);
			return a;
		}

	}

	public boolean getDNFlag() {
		return dnflag;
	}

	public Object getNextValue() {
		return nextValue;
	}

	public String getNextAttribute() {
		return nextAttribute;
	}

	public String getNextMatchingRule() {
		return nextMatchingRule;
	}

	public boolean getNextDNFlag() {
		return nextDNFlag;
	}

	public String getNextInitialString() {
		return nextInitialString;
	}

	public String getNextFinalString() {
		return nextFinalString;
	}

	public Vector getNextMiddleStrings() {
		return nextMiddleStrings;
	}

	
	/**
	 * Returns the operator code: 1 presence, 2 equality, 3 approximate, 4 substring, 5
	 * less-or-equal, 6 greater-or-equal, 7 extensible. With position 0 on "cn=Ab*cD*ef)", '=' is
	 * at 2 and ')' at 11, the value is "Ab*cD*ef", the type is 4, initial is "ab", the one middle
	 * string is "cd", final is "ef", the attribute is "cn", and position ends at 12.
	 */
	public int readMatch() throws NamingException {
		String tmp;
		String value;
		int eqsign;
		int end;
		int type;
		int st = 0, p;
		int colon;

		// Reset every result field so nothing from the previous item survives.
		nextAttribute = null;
		nextMatchingRule = null;
		nextDNFlag = false;
		nextValue = null;
		nextInitialString = null;
		nextFinalString = null;
		nextMiddleStrings.removeAllElements();

		eqsign = expression.indexOf('=', position);
		// Also rejects '=' at the cursor itself, since at least one attribute or operator
		// character must come before it.
		if (eqsign < position + 1) {
			throw new InvalidSearchFilterException(
					"No '=' found in remaining string");
		}
		// The value runs to the first ')' after '=', so a literal ')' ends the value.
		end = expression.indexOf(')', eqsign + 1);
		if (end < 0) {
			throw new InvalidSearchFilterException(
					"No ')' found in remaining string");
		}
		value = expression.substring(eqsign + 1, end);
		st = value.indexOf('*');
		p = value.lastIndexOf('*');

		/* First, get operation type */
		switch (expression.charAt(eqsign - 1)) {
		case '<':
			// "<="
			type = 5;
			// Moving eqsign back onto the operator character keeps that character out of the
			// attribute name taken below.
			eqsign--;
			break;
		case '>':
			// ">="
			type = 6;
			eqsign--;
			break;
		case '~':
			// "~="
			type = 3;
			eqsign--;
			break;
		case ':':
			// extensible match ":="
			type = 7;
			eqsign--;
			nextMatchingRule = "";
			/*
			 * Now scan backwards to get a dn flag, then a matching rule, then
			 * an attribute.
			 */
			colon = expression.lastIndexOf(':', eqsign - 1);
			// For "cn:dn:r:=x)" the first part scanned back is "r", taken as the matching rule,
			// then "dn" sets the flag, leaving "cn" as the attribute. A lone "cn:dn:=x)" sets only
			// the flag and leaves the rule empty. Any other word in the dn position is rejected.
			if (colon >= position) {
				tmp = doSubstitutions(expression.substring(colon + 1, eqsign))
						.toString().trim();
				eqsign = colon;
				if (tmp.equals("dn")) {
					nextDNFlag = true;
					// An extended match with no matching rule specified.
					// If this is a substring search, assume default matRule.
					if (position >= eqsign && !value.equals("*")
							&& value.indexOf('*') >= 0)
						nextMatchingRule = "1.3.6.1.4.1.1466.115.121.1.58";
				} else {
					nextMatchingRule = tmp;
					colon = expression.lastIndexOf(':', eqsign - 1);
					if (colon >= position) {
						tmp = doSubstitutions(expression.substring(colon + 1, eqsign)).toString().trim();
						eqsign = colon;
						if (tmp.equals("dn")) {
							nextDNFlag = true;
						}
						else {
							throw new InvalidSearchFilterException("Expected 'dn', but found " + tmp);
						}
					}
				}
			}
			break;
		// Without an operator prefix the value decides: exactly "*" is presence, no '*' is
		// equality, anything else is substring.
		default:
			if (value.equals("*")) {
				// presence
				type = 1;
			} else if (st < 0) {
				// equality
				type = 2;
			} else {
				// substring
				type = 4;
			}
			break;
		}

		/* Only do string characterisation if it is a string comparisson */
		if (st >= 0) {
			nextInitialString = doSubstitutions(value.substring(0, st))
					.toString().toLowerCase();
			nextFinalString = doSubstitutions(value.substring(p + 1))
					.toString().toLowerCase();

			// Walks from one '*' to the next; adjacent stars, as in "a**b", add an empty middle
			// string.
			while (st < p) {
				int next = value.indexOf('*', st + 1);
				nextMiddleStrings.addElement(doSubstitutions(
						value.substring(st + 1, next))
						.toString().toLowerCase());
				st = next;
			}
		}

		/* Now doing the attribute; evaluate any macros here */
		nextAttribute = expression.substring(position, eqsign);
		// Placeholders and escapes are resolved before the name is trimmed and recorded.
		nextAttribute = doSubstitutions(nextAttribute).toString().trim();

		if (nextAttribute.length() > 0) {
			addNeededAttribute(nextAttribute);
		} else {
			dnflag |= nextDNFlag;
			if (false) {
				throw new InvalidSearchFilterException(
						"No attribute or matching rule specified.");
			}
		}

		// The dn flag is accumulated whether or not an attribute name was present.
		dnflag |= nextDNFlag;

		/* Done, now just find the value and return */
		nextValue = doSubstitutions(value);

		// Step past the ')' so the cursor sits on whatever follows this item.
		position = end + 1;
		return type;
	}

	void addNeededAttribute(String a) {
		if (!requiredAttributes.contains(a)) {
			requiredAttributes.add(a);
		}
	}

	/**
	 * An index outside substitutions throws ArrayIndexOutOfBoundsException.
	 */
	Object getSubstitution(int subst) {
		return substitutions[subst];
	}

	/**
	 * Returns the source String, a substitution object of any type, or the unescaped text. A
	 * placeholder must be the whole string: "{1}" yields substitutions[1], while "x{1}" is not
	 * substituted. A substituted value is never unescaped, and braces around a non-number such as
	 * "{a}" raise InvalidSearchFilterException.
	 */
	Object doSubstitutions(String source) throws NamingException {
		// With nothing to substitute and no backslash, the input is returned unchanged.
		if (substitutions == null && source.indexOf('\\') < 0) {
			return source;
		}

		if (substitutions != null && source.length() > 0) {
			if (source.charAt(0) == '{'
					&& source.charAt(source.length() - 1) == '}') {

				try {
					return getSubstitution((Integer.parseInt(source.substring(
							1, source.length() - 1))));
				} catch (NumberFormatException e) {
					throw new InvalidSearchFilterException(
							"Bad placeholder value: " + source);
				}
			}
		}

		if (source.indexOf('\\') < 0) {
			return source;
		} else {
			return HexCharacterEscaper.CHARACTER_ESCAPER.unescape(source);
		}
	}

}
