package com.jalnotor.jndi.search;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/** A Filter that is evaluated locally against an entry: its attributes and, for `:dn:' extensible
 * matches, the names of the entry.  A malformed filter string is refused by the constructor with an
 * InvalidSearchFilterException.
 * <ul>
 * <li>Attribute names are compared ignoring case; values are compared ignoring case, and as numbers
 *     when the filter value is a number and the entry's value is one too.</li>
 * <li>Substring parts are matched against the lowercased value; `&lt;=' and `&gt;=' order the entry's
 *     value against the filter value.</li>
 * <li>`~=' uses the StringApproximator when one is set, and equality otherwise.</li>
 * <li>An extensible match tests the named attribute, or every attribute when it names none and has no
 *     `:dn:'; with `:dn:' it also tests each of the names passed to evaluate.  A value with `*' is
 *     matched as a substring.</li>
 * <li>An empty AND or OR is true, as in evaluateThreeState.</li>
 * </ul>
 */
public class EvalFilter extends Filter
{
	protected StringApproximator approximator;

	/** Construct an EvalFilter from a filter string. */
	public EvalFilter(String filter) throws NamingException { super(filter); }
	/** Construct an EvalFilter from a filter string with replacement parameters for its `{n}' placeholders. */
	public EvalFilter(String filter, Object[] params) throws NamingException { super(filter, params); }
	/** Construct an EvalFilter that matches entries holding every one of these attribute values; null matches every entry. */
	public EvalFilter(Attributes matchingAttributes) throws NamingException { super(matchingAttributes); }

	/** Set the approximator used by `~=' comparisons. */
	public void setStringApproximator(StringApproximator approximator) { this.approximator = approximator; }

	/** Returns true if the entry with these attributes matches the filter.
	 * @param names the names of the entry that a `:dn:' extensible match tests
	 * @param caseSensitiveNames whether those names are compared for equality with case
	 * @param attrs the attributes of the entry
	 */
	public boolean evaluate(String[] names, boolean caseSensitiveNames, Attributes attrs) throws NamingException
	{
		return evaluate(node, names, caseSensitiveNames, attrs);
	}

	protected boolean evaluate(IFilterNode n, String[] names, boolean caseSensitiveNames, Attributes attrs) throws NamingException
	{
		int op = n.getOperation();
		if (n.isLogicalOperation())
		{
			Enumeration e = n.getLogicalOperands().elements();
			if (op == NOT) return !evaluate((IFilterNode)e.nextElement(), names, caseSensitiveNames, attrs);
			// AND (also the top-level node of a parsed filter) needs every operand, OR one of them.
			boolean any = !e.hasMoreElements();
			while (e.hasMoreElements())
			{
				boolean b = evaluate((IFilterNode)e.nextElement(), names, caseSensitiveNames, attrs);
				if (op == OR && b) return true;
				if (op != OR && !b) return false;
				any |= b;
			}
			return any;
		}

		String id = n.getComparisonIdentifier();
		if (op == EXTENDED)
		{
			// A value with wildcards was split into substring parts by the parser.
			int matchOp = n.getComparisonInitialString() != null ? SUBSTRING : EQUAL;
			boolean dn = n.getDNAttributesFlag();
			for (int i = 0; dn && names != null && i < names.length; i++)
			{
				if (names[i] != null && matches(n, matchOp, id, null, names[i], caseSensitiveNames)) return true;
			}
			if (attrs == null) return false;
			if (id.length() > 0) return matchesAny(n, matchOp, id, find(attrs, id));
			for (NamingEnumeration e = attrs.getAll(); !dn && e.hasMore();)
			{
				Attribute a = (Attribute)e.next();
				if (matchesAny(n, matchOp, a.getID(), a)) return true;
			}
			return false;
		}
		Attribute a = attrs == null ? null : find(attrs, id);
		if (op == PRESENCE) return a != null;
		return matchesAny(n, op, id, a);
	}

	/** Returns true if any value of the attribute matches the comparison item. */
	boolean matchesAny(IFilterNode n, int op, String id, Attribute a) throws NamingException
	{
		if (a == null) return false;
		Object token = op == APPROX && approximator != null ? approximator.tokeniseString(id, n.getComparisonString()) : null;
		for (NamingEnumeration e = a.getAll(); e.hasMore();)
		{
			if (matches(n, op, id, token, e.next(), false)) return true;
		}
		return false;
	}

	boolean matches(IFilterNode n, int op, String id, Object token, Object value, boolean caseSensitive)
	{
		if (value == null) return false;
		switch (op)
		{
			case SUBSTRING: return substringMatch(n, string(value).toLowerCase());
			case APPROX:    if (token != null) return approximator.compare(id, token, string(value));
			                return compare(n.getComparisonValue(), value, false) == 0;
			case EQUAL:     return compare(n.getComparisonValue(), value, caseSensitive) == 0;
			case LE:        return compare(n.getComparisonValue(), value, false) >= 0;
			case GE:        return compare(n.getComparisonValue(), value, false) <= 0;
		}
		return false;
	}

	/** The value must hold the initial part at its start, the middle parts in order after it and the final part at its end. */
	static boolean substringMatch(IFilterNode n, String value)
	{
		String initial = n.getComparisonInitialString(), fin = n.getComparisonFinalString();
		if (!value.startsWith(initial)) return false;
		int pos = initial.length();
		String[] middle = n.getComparisonMiddleStrings();
		for (int i = 0; i < middle.length; i++)
		{
			int at = value.indexOf(middle[i], pos);
			if (at < 0) return false;
			pos = at + middle[i].length();
		}
		return value.length() - fin.length() >= pos && value.endsWith(fin);
	}

	/** Compares the filter's value with an entry's value: negative when the filter's is smaller. */
	static int compare(Object filterValue, Object value, boolean caseSensitive)
	{
		if (filterValue instanceof byte[] && value instanceof byte[]) return Arrays.equals((byte[])filterValue, (byte[])value) ? 0 : 1;
		if (filterValue instanceof Number)
		{
			Long l = value instanceof Number ? Long.valueOf(((Number)value).longValue()) : null;
			try { if (l == null) l = Long.valueOf(string(value).trim()); }
			catch (NumberFormatException e) { /* not a number: compare as strings */ }
			if (l != null) return Long.compare(((Number)filterValue).longValue(), l.longValue());
		}
		String f = string(filterValue), v = string(value);
		return caseSensitive ? f.compareTo(v) : f.compareToIgnoreCase(v);
	}

	static String string(Object o)
	{
		return o instanceof byte[] ? new String((byte[])o, StandardCharsets.UTF_8) : o.toString();
	}

	/** Attribute names are compared ignoring case, also in an Attributes set that keeps their case. */
	static Attribute find(Attributes attrs, String id) throws NamingException
	{
		Attribute a = attrs.get(id);
		for (NamingEnumeration e = attrs.getAll(); a == null && !attrs.isCaseIgnored() && e.hasMore();)
		{
			Attribute other = (Attribute)e.next();
			if (other.getID().equalsIgnoreCase(id)) a = other;
		}
		return a;
	}

	/** An extensible match item; subclasses check it further as it is parsed. */
	public class EvalExtended extends Eitem
	{
		public EvalExtended() throws NamingException { super(EXTENDED); }
	}
}
