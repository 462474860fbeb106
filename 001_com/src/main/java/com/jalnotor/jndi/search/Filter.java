package com.jalnotor.jndi.search;

import com.jalnotor.cid.common.HexCharacterEscaper;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InvalidSearchFilterException;

/** A search filter tree, parsed from a filter string in RFC 2254 format or built from logical
 * operations and attribute lists.  It can be formatted back into an RFC 2254 filter string,
 * optionally with `{n}' placeholders collected into a parameter list.
 * @see com.jalnotor.jndi.search.ISearchFormat
 * @see com.jalnotor.jndi.search.IFilterNode
 */
public class Filter implements IFilterNode
{
	static String SPECIAL_RFC2254_CHARS = "*()";
	static String DIGIT_CHARS = "0123456789+-";

	protected ParseInfo pi;
	protected IFilterNode node;
	protected boolean formatStringValuesAsPlaceholders, formatStringNamesAsPlaceholders;

	/** Construct a Filter from a filter string. */
	public Filter(String filter) throws NamingException { this(new ParseInfo(filter)); }
	/** Construct a Filter from a filter string with replacement parameters. */
	public Filter(String filter, Object[] params) throws NamingException { this(new ParseInfo(filter, params)); }

	/** Construct an AND Filter with an equality item for every attribute value. */
	public Filter(Attributes equalityAttrs) throws NamingException { this(AND, equalityAttrs); }
	/** Construct an empty logical Filter node. */
	public Filter(int operation) throws NamingException { this(operation, (Attributes)null); }
	/** Construct a logical Filter node with an equality item for every attribute value; an empty node needs more terms added to it. */
	public Filter(int operation, Attributes equivalenceItems) throws NamingException
	{
		// A null attribute set gives an empty logical node, to which operands can be added later.
		if (equivalenceItems == null) equivalenceItems = new BasicAttributes();
		switch (operation)
		{
			case NOT: node = new Enot(equivalenceItems); break;
			case AND: node = new Eand(equivalenceItems); break;
			case OR : node = new Eor(equivalenceItems); break;
			default:  throw new InvalidSearchFilterException("Operation not logical");
		}
	}
	/** Construct a Filter node with children. */
	public Filter(int operation, IFilterNode[] operands) throws NamingException
	{
		this(operation, (Attributes)null);
		// The argument count is checked only after the NOT node has been built, and is checked
		// again as the operands are added.
		if (operation == Filter.NOT && operands != null && operands.length > 1)
		{
			throw new InvalidSearchFilterException("Unary logical operation can only take one argument");
		}
		for (int i = 0; operands != null && i < operands.length; i++) addLogicalOperand(operands[i]);
	}
	protected Filter() {}
	protected Filter(ParseInfo pi) throws NamingException
	{
		this.pi = pi;
		node = newInitialNode();
		// Input left over after the first complete parenthesized expression is rejected, so
		// "(a=1)(b=2)" is invalid.
		if (pi.hasMore())
		{
			throw new InvalidSearchFilterException("unexpected stuff on end of expression: " + pi.getRemaining());
		}
	}

	/** Get the attribute names used by the parsed filter string, or null if this Filter was not parsed. */
	public String[] getAttributesNeededForMatch() { return pi == null ? null : pi.getAttributes(); }
	/** Returns true if the parsed filter string needs the entry name for matching. */
	public boolean nameNeededForMatch() { return pi == null ? false : pi.getDNFlag(); }
	/** Instruct subsequent calls to formatAsRFC2254Search with a params list to put every value string into
	 * the params list as a placeholder, whether or not it contains {}'s. */
	public void setFormatStringValuesAsPlaceholders(boolean newFormatValuesAsPlaceholders) { formatStringValuesAsPlaceholders = newFormatValuesAsPlaceholders; }
	/** Instruct subsequent calls to formatAsRFC2254Search with a params list to put every attribute name and
	 * matching rule into the params list as a placeholder, whether or not it contains {}'s. */
	public void setFormatStringNamesAsPlaceholders(boolean newFormatNamesAsPlaceholders) { formatStringNamesAsPlaceholders = newFormatNamesAsPlaceholders; }
	/** Call this method to reduce the number of redundant compound sub-elements. */
	public void simplifyFilter() { node = simplify(); }
	/** Returns the number of simple (non-compound) IFilter leaf elements that make up this Filter. */
	public int getItemCount() { return getItemCount(this); }
	int getItemCount(IFilterNode f)
	{
		// Leaves count as one each. Logical nodes count the leaves below them, so an empty AND
		// counts zero.
		if (!f.isLogicalOperation()) return 1;
		int result = 0;
		Vector v = f.getLogicalOperands();
		for (int i = 0; i < v.size(); i++) result += getItemCount((IFilterNode)v.elementAt(i));
		return result;
	}

	protected IFilterNode newInitialNode() throws NamingException
	{
		return new Einit();
	}
	protected IFilterNode newItem(int op) throws NamingException
	{
		return op == NOT ? new Enot() :
			op == AND ? new Eand() :
			op == OR ? new Eor() :
			new Eitem(op);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//                                   Delegation to the root node                         //
	///////////////////////////////////////////////////////////////////////////////////////////
	public int hashCode() { return node.hashCode(); }
	/**
	 * This compares the root node against the other object, so a Filter equals a node tree of the
	 * same shape.
	 */
	public boolean equals(Object other) { return other == this || node.equals(other); }
	public String toString() { return node.toString(); }
	public String formatAsAsadSearch(Vector params) throws CantRemoteSearchException { return node.formatAsAsadSearch(params); }
	public String formatAsRFC2254Search(Vector params) throws CantRemoteSearchException { return node.formatAsRFC2254Search(params); }
	public IFilterNode simplify() { return node.simplify(); }
	public int evaluateThreeState() { return node.evaluateThreeState(); }
	public int getOperation() { return node.getOperation(); }
	public boolean isLogicalOperation() { return node.isLogicalOperation(); }
	public Vector getLogicalOperands() { return node.getLogicalOperands(); }
	public final void addLogicalOperand(IFilterNode f) { this.node.addLogicalOperand(f); }
	public String getComparisonIdentifier() { return node.getComparisonIdentifier(); }
	public String getComparisonString() { return node.getComparisonString(); }
	public Object getComparisonValue() { return node.getComparisonValue(); }
	public String getComparisonInitialString() { return node.getComparisonInitialString(); }
	public String getComparisonFinalString() { return node.getComparisonFinalString(); }
	public String[] getComparisonMiddleStrings() { return node.getComparisonMiddleStrings(); }
	public String getMatchingRule() { return node.getMatchingRule(); }
	public boolean getDNAttributesFlag() { return node.getDNAttributesFlag(); }

	///////////////////////////////////////////////////////////////////////////////////////////
	//                                        Base class                                     //
	///////////////////////////////////////////////////////////////////////////////////////////
	/** Internal IFilterNode base class containing stubs and convenience functions. */
	public abstract class Ebase implements IFilterNode, Cloneable
	{
		int op;
		public Ebase(int op) { this.op = op; }
		public final int getOperation() { return op; }
		public String toString()
		{
			switch (op)
			{
				case NOT:     return "NOT";
				case AND:     return "AND";
				case OR:      return "OR";
				case APPROX:  return "APPROX";
				case EQUAL:   return "EQUAL";
				case GE:      return "GE";
				case LE:      return "LE";
				case PRESENCE:return "PRESENCE";
				case SUBSTRING: return "SUBSTRING";
				case EXTENDED:  return "EXTENDED";
			}
			return "";
		}

		/** Overridden by subclasses which implement special simplification methods. */
		public IFilterNode simplify() { return this; }

		public final void addEquivalenceItems(Attributes equivalenceItems) throws NamingException
		{
			NamingEnumeration ne = equivalenceItems.getAll();
			while (ne.hasMore())
			{
				Attribute a = (Attribute)ne.next();
				String id = a.getID();
				NamingEnumeration ne2 = a.getAll();
				while (ne2.hasMore()) addLogicalOperand(newEquivalenceItem(id, ne2.next()));
			}
		}
		protected IFilterNode newEquivalenceItem(String key, Object value)
		{
			return new Eitem(EQUAL, key, value);
		}

		/**
		 * This is a shallow copy. Cloneable is implemented, so the catch branch returns this only
		 * in theory.
		 */
		protected final Object clone() { try { return super.clone(); } catch (CloneNotSupportedException e) { return this; } }
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//                                        Logical base class                             //
	///////////////////////////////////////////////////////////////////////////////////////////
	/** Internal IFilterNode base class containing stubs and convenience functions for logical elements. */
	public abstract class Elogical extends Ebase
	{
		public Elogical(int op) { super(op); }

		///////////////////////////////////////////////////////////////////////////////////////////
		//                              Derived equivalence element logic.                       //
		///////////////////////////////////////////////////////////////////////////////////////////
		public final boolean isLogicalOperation() { return true; }
		public final String getComparisonIdentifier() { return null; }
		public final String getComparisonString() { return null; }
		public final Object getComparisonValue() { return null; }
		public final String getComparisonInitialString() { return null; }
		public final String getComparisonFinalString() { return null; }
		public final String[] getComparisonMiddleStrings() { return null; }
		public final String getMatchingRule() { return null; }
		public final boolean getDNAttributesFlag() { return false; }

		//////////////////////////////////////////////////////////////////////////////////////////
		//                                   Convenience methods                                //
		//////////////////////////////////////////////////////////////////////////////////////////
		public String toString()
		{
			StringBuilder sb = new StringBuilder(super.toString());
			Enumeration e = getLogicalOperands().elements();
			while (e.hasMoreElements())
			{
				sb.append("(").append(e.nextElement().toString()).append(")");
			}
			return sb.toString();
		}
		public boolean equals(Object other)
		{
			if (other == this) return true;
			if (!(other instanceof IFilterNode)) return false;
			IFilterNode f = (IFilterNode)other;
			if (!f.isLogicalOperation()) return false;
			if (f.getOperation() != this.getOperation()) return false;
			Vector vs = this.getLogicalOperands(), vo = f.getLogicalOperands();
			if (vs.size() != vo.size()) return false;
			// Operands are compared as sets with equal size. Order does not matter, and each
			// side's operands must all appear on the other side.
			for (int i = 0; i < vs.size(); i++) { if (!vo.contains(vs.elementAt(i))) return false; }
			for (int i = 0; i < vo.size(); i++) { if (!vs.contains(vo.elementAt(i))) return false; }
			return true;
		}
		public int hashCode()
		{
			int l = getOperation() * 7 + getLogicalOperands().size() * 11;
			Enumeration e = getLogicalOperands().elements();
			while (e.hasMoreElements()) l += e.nextElement().hashCode();
			return l;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//                                      unary logical ops                                //
	///////////////////////////////////////////////////////////////////////////////////////////
	/** Internal IFilterNode base class containing methods for unary elements. */
	public abstract class Eunary extends Elogical
	{
		IFilterNode node;
		Vector operands;
		public Eunary(int op, IFilterNode node) { super(op); this.node = node; }
		public Eunary(int op, Attributes equivalenceItems) throws NamingException
		{
			super(op);
			// NOT accepts at most one attribute. An empty set leaves the operand null, and
			// formatting then reports a missing operand.
			if (equivalenceItems.size() > 1)
			{
				throw new InvalidSearchFilterException("Unary logical operation can only take one argument");
			}
			addEquivalenceItems(equivalenceItems);
		}
		protected void setNode(IFilterNode node) { this.node = node; }
		protected IFilterNode getNode() { return node; }
		public String formatAsAsadSearch(Vector params) throws CantRemoteSearchException
		{
			// An operand is required before formatting.
			if (node == null) throw new CantRemoteSearchException("Missing operand");
			return node.formatAsAsadSearch(params);
		}
		public String formatAsRFC2254Search(Vector params) throws CantRemoteSearchException
		{
			if (node == null) throw new CantRemoteSearchException("Missing operand");
			return node.formatAsRFC2254Search(params);
		}

		public final Vector getLogicalOperands()
		{
			if (operands == null)
			{
				operands = new Vector(1);
				operands.addElement(node);
			}
			return operands;
		}
		public void addLogicalOperand(IFilterNode f) { setNode(f); }
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//                                     compound logical ops                              //
	///////////////////////////////////////////////////////////////////////////////////////////
	/** Internal IFilterNode base class containing methods for compound logical elements such as AND and OR. */
	public abstract class Ecompound extends Elogical
	{
		Vector nodes = new Vector();
		char operator;

		/** Parses the operator character and the parenthesized operands from the filter string. */
		public Ecompound(int op) throws NamingException
		{
			super(op);
			// The operator character ('&' or '|') is still unread here, because Einit only peeked
			// at it. It is read and stored so that formatting can write it back out.
			this.operator = pi.readChar();
			char c = pi.peekChar();
			// Each '(' that follows the operator starts one operand, parsed by a nested Einit that
			// consumes its own closing ')'. The loop stops at the first other character, which
			// must be this node's own ')'.
			while (c == '(') { nodes.addElement(newInitialNode()); c = pi.peekChar(); }
			char cc = pi.readChar();
			if (cc != ')') throw new InvalidSearchFilterException("Expecting ')' but found '" + cc + "'");
		}
		public Ecompound(int op, char operator, Attributes equivalenceItems) throws NamingException
		{
			super(op);
			this.operator = operator;
			initEquivalenceItems(equivalenceItems);
		}
		protected void initEquivalenceItems(Attributes a) throws NamingException
		{
			if (nodes.isEmpty()) addEquivalenceItems(a);
		}

		/** Format for asad queries. */
		public final String formatAsAsadSearch(Vector params, String operator) throws CantRemoteSearchException
		{
			StringBuilder sb = new StringBuilder("(");
			Enumeration e = nodes.elements();
			boolean firstTime = true;
			while (e.hasMoreElements())
			{
				if (firstTime) firstTime = false;
				else
				{
					sb.append(' ');
					sb.append(operator);
					sb.append(' ');
				}
				sb.append(((ISearchFormat)e.nextElement()).formatAsAsadSearch(params));
			}
			sb.append(')');
			return sb.toString();
		}
		/** Format for filter strings. */
		public final String formatAsRFC2254Search(Vector params) throws CantRemoteSearchException
		{
			// An empty AND or OR has no RFC 2254 form, so it is reported as a filter that would
			// match everything.
			if (nodes.isEmpty()) throw new GlobalMatchFilterException();
			StringBuilder sb = new StringBuilder("(");
			sb.append(operator);
			Enumeration e = nodes.elements();
			while (e.hasMoreElements()) sb.append(((ISearchFormat)e.nextElement()).formatAsRFC2254Search(params));
			sb.append(')');
			return sb.toString();
		}

		/** Get the child nodes. */
		public final Vector getLogicalOperands() { return nodes; }
		/** Add a child node. */
		public void addLogicalOperand(IFilterNode f) { nodes.addElement(f); }

		/** Helper method for subclasses to simplify themselves; operands evaluating to neutralState are dropped. */
		IFilterNode simplify(int neutralState)
		{
			switch (nodes.size())
			{
				// An empty compound is returned as is.
				case 0: return this;
				// A single child replaces its parent.
				case 1: return ((IFilterNode)nodes.firstElement()).simplify();
			}

			// The clone shares every field with this node, so the nodes vector is replaced before
			// anything is added. This leaves the original tree unchanged.
			Ecompound f = (Ecompound)clone();
			f.nodes = new Vector();
			Enumeration e = nodes.elements();
			while (e.hasMoreElements())
			{
				IFilterNode tmp = ((IFilterNode)e.nextElement()).simplify();
				// A child whose three-state value equals neutralState cannot change the result and
				// is dropped. For AND that value is 1 (true), and for OR it is 2 (false).
				if (tmp.evaluateThreeState() == neutralState) continue;  // operand cannot change the result

				// Children with the same operator are flattened into this node, and duplicates are
				// skipped using equals.
				if (tmp.isLogicalOperation() && tmp.getOperation() == this.getOperation())
				{
					Enumeration e2 = tmp.getLogicalOperands().elements();
					while (e2.hasMoreElements())
					{
						Object tmp2 = e2.nextElement();
						if (!f.nodes.contains(tmp2)) f.nodes.addElement(tmp2);
					}
				}
				else if (!f.nodes.contains(tmp)) f.nodes.addElement(tmp);
			}
			// After dropping and flattening, fewer than two children may remain. Simplifying again
			// then returns the single child, or the empty node itself.
			if (f.nodes.size() < 2) return f.simplify();
			return f;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//                                     items                                             //
	///////////////////////////////////////////////////////////////////////////////////////////
	/** For the convenience of the top-level IFilterNode in a Filter. */
	public class Einit extends Eunary
	{
		public Einit() throws NamingException
		{
			// The top-level wrapper holds exactly one node. It consumes the opening '(' and peeks
			// at the next character to pick the node type.
			super(Filter.AND, (IFilterNode)null);
			pi.readChar("(");
			switch (pi.peekChar())
			{
				case '!': setNode(newItem(Filter.NOT)); break;
				case '&': setNode(newItem(Filter.AND)); break;
				case '|': setNode(newItem(Filter.OR)); break;
				// Any other character starts a comparison. readMatch parses it and returns its
				// operation, and Eitem then takes its parts from pi.
				default: setNode(newItem(pi.readMatch())); break;
			}
		}
		public final IFilterNode simplify() { return node.simplify(); }
		public int evaluateThreeState() { return this.node.evaluateThreeState(); }
		public void addLogicalOperand(IFilterNode f) { this.node.addLogicalOperand(f); }
		public int hashCode() { return node.hashCode(); }
		public boolean equals(Object other)
		{
			if (other instanceof Filter) other = ((Filter)other).node;
			if (other instanceof Einit) other = ((Einit)other).node;
			return other == this || node.equals(other);
		}
		/** Format for asad queries. */
		public String formatAsAsadSearch(Vector params) throws CantRemoteSearchException { return node.formatAsAsadSearch(params); }
		/** Format for filter strings. */
		public String formatAsRFC2254Search(Vector params) throws CantRemoteSearchException { return node.formatAsRFC2254Search(params); }
		public String toString() { return node.toString(); }
	}

	/** Collects AND'ed sets of Eitems. */
	public class Eand extends Ecompound
	{
		public Eand() throws NamingException { super(AND); }
		public Eand(Attributes equivalenceItems) throws NamingException
		{
			super(AND, '&', equivalenceItems);
			// The superclass constructor has already added the items. This call adds nothing
			// because the nodes are no longer empty.
			initEquivalenceItems(equivalenceItems);
		}
		public final String formatAsAsadSearch(Vector params) throws CantRemoteSearchException { return super.formatAsAsadSearch(params, "and"); }
		public final IFilterNode simplify() { return super.simplify(1); }
		public int evaluateThreeState()
		{
			Enumeration e = getLogicalOperands().elements();
			// An AND with no operands counts as true. Any false child makes the whole AND false.
			// Otherwise, any unknown child makes it unknown.
			if (!e.hasMoreElements()) return 1;  // 1 is `true'
			int subState = 1;
			do
			{
				switch (((IFilterNode)e.nextElement()).evaluateThreeState())
				{
					case 2: return 2;  // 2 is `false'
					case 3: subState = 3;  // 3 is `unknown'
				}
			}
			while (e.hasMoreElements());
			return subState;
		}
	}

	/** Collects OR'ed sets of Eitems. */
	public class Eor extends Ecompound
	{
		public Eor() throws NamingException { super(OR); }
		public Eor(Attributes equivalenceItems) throws NamingException { super(OR, '|', equivalenceItems); }
		public final String formatAsAsadSearch(Vector params) throws CantRemoteSearchException { return super.formatAsAsadSearch(params, "or"); }
		public final IFilterNode simplify() { return super.simplify(2); }
		public int evaluateThreeState()
		{
			Enumeration e = getLogicalOperands().elements();
			// An OR with no operands also counts as true. Any true child makes it true, and any
			// unknown child makes it unknown when no child is true.
			if (!e.hasMoreElements()) return 1;  // no operands: 1 is `true'
			int subState = 2;  // 2 is `false'
			do
			{
				switch (((IFilterNode)e.nextElement()).evaluateThreeState())
				{
					case 1: return 1;  // 1 is `true'
					case 3: subState = 3;  // 3 is `unknown'
				}
			}
			while (e.hasMoreElements());
			return subState;
		}
	}

	/** Negates a single node. */
	public class Enot extends Eunary
	{
		public Enot() throws NamingException
		{
			super(NOT, (IFilterNode)null);
			// This reads the '!', then one parenthesized operand, then the closing ')' of the NOT
			// itself.
			pi.readChar("!");
			setNode(newInitialNode());
			pi.readChar(")");
		}
		public Enot(Attributes equivalenceItems) throws NamingException { super(NOT, equivalenceItems); }
		/** Format for asad queries. */
		public final String formatAsAsadSearch(Vector params) throws CantRemoteSearchException
		{
			StringBuilder sb = new StringBuilder("(not ");
			sb.append(super.formatAsAsadSearch(params));
			sb.append(')');
			return sb.toString();
		}
		/** Format for filter strings. */
		public final String formatAsRFC2254Search(Vector params) throws CantRemoteSearchException
		{
			StringBuilder sb = new StringBuilder("(!");
			sb.append(super.formatAsRFC2254Search(params));
			sb.append(')');
			return sb.toString();
		}
		public int evaluateThreeState()
		{
			switch (getNode().evaluateThreeState())
			{
				case 2: return 1;  // 2 is `false' -> 1 is `true'
				case 1: return 2;  // 1 is `true'  -> 2 is `false'
			}
			// Unknown stays unknown under negation.
			return 3;  // 3 is `unknown'
		}
	}

	/** A comparison. */
	public class Eitem extends Ebase
	{
		String attribute, valueString, valueInitialString, valueFinalString;
		Object valueObject;
		String[] valueMiddleStrings;
		String matchingRule;
		boolean dnflag, useObjectAsString;

		public Eitem(int type)
		{
			// Passing null name and value makes the two-argument constructor take the attribute
			// and value from the parse state. The remaining parts are read from pi in this fixed
			// order.
			this(type, (String)null, null);
			matchingRule = pi.getNextMatchingRule();
			dnflag = pi.getNextDNFlag();
			valueInitialString = pi.getNextInitialString();
			valueFinalString = pi.getNextFinalString();
			valueMiddleStrings = new String[pi.getNextMiddleStrings().size()];
			pi.getNextMiddleStrings().copyInto(valueMiddleStrings);
		}
		public Eitem(int type, String name, Object value)
		{
			super(type);
			attribute = name == null ? pi.getNextAttribute() : name;
			valueObject = value == null ? pi.getNextValue() : value;
			valueString = valueObject.toString();
			useObjectAsString = !(valueObject instanceof String);
			// A String value that starts with a digit, '+' or '-' is tried as a Long.
			// For a String value, useObjectAsString is set only when the Long prints back to exactly the same text.
			// For example, "42" becomes 42 and sets the flag. "+5" or "007" also become a Long,
			// but the flag stays false because "5" and "7" differ from the input. A value such as
			// "-" or "1a" throws NumberFormatException and stays a String.
			if (valueObject instanceof String && valueString.length() > 0 && DIGIT_CHARS.indexOf(valueString.charAt(0)) != -1)
			{
				try
				{
					// valueObject can be a Long from here on even when useObjectAsString ends up
					// false. equals compares valueObject, so "+5" and "5" are equal items.
					valueObject = Long.valueOf(valueString);
					if (valueObject.toString().equals(valueString)) useObjectAsString = true;
				}
				catch (NumberFormatException e) { /* not a number: keep the string */ }
			}
		}

		////////////////////////////////////////////////////////////////////////////////////////////
		//                             Derived leaf element logic                                 //
		////////////////////////////////////////////////////////////////////////////////////////////
		public int evaluateThreeState() { return 3; }  // 3 is `unknown'

		////////////////////////////////////////////////////////////////////////////////////////////
		//                                        Formatting                                      //
		////////////////////////////////////////////////////////////////////////////////////////////
		/** Format for asad queries. */
		public String formatAsAsadSearch(Vector params) throws CantRemoteSearchException
		{
			throw new CantRemoteSearchException("Not yet implemented.");
		}
		/** Format for filter strings. */
		public String formatAsRFC2254Search(Vector params) throws CantRemoteSearchException
		{
			String opString, attrsString = nameString(getComparisonIdentifier(), params), valString = null;
			switch (getOperation())
			{
				case PRESENCE:  opString = "="; valString = "*"; break;
				case EQUAL:     opString = "="; break;
				case APPROX:    opString = "~="; break;
				case LE:        opString = "<="; break;
				case GE:        opString = ">="; break;
				case SUBSTRING: opString = "="; valString = substringMatchValue(params); break;
				case EXTENDED:
				{
					opString = ":=";
					String mr = getMatchingRule();
					// For this matching rule the value is written as a substring pattern, not as a
					// plain value.
					if (mr.equals("1.3.6.1.4.1.1466.115.121.1.58"))
					{
						valString = substringMatchValue(params);  // substring string
						// With an empty attribute name, the rule is left out of the output as
						// well.
						if (getComparisonIdentifier().length() == 0) mr = "";
					}
					if (mr.length() > 0) mr = ":" + nameString(mr, params);
					// The result has the form attr[:dn][:rule] followed by ":=" and the value.
					// getMatchingRule must not be null for an EXTENDED item.
					attrsString = getDNAttributesFlag() ? nameString(getComparisonIdentifier(), params) + ":dn" + mr : nameString(getComparisonIdentifier(), params) + mr;
					break;
				}
				// Operations that are not comparisons produce no filter text.
				default: return null;
			}

			// Numeric values go into the params list as objects; arrays can only be passed as parameters.
			if (valString == null)
			{
				Object o = getComparisonValue();
				String s = getComparisonString();

				// Values that did not round-trip exactly are written as escaped text, so their
				// original spelling is kept.
				if (!useObjectAsString)
				{
					valString = HexCharacterEscaper.CHARACTER_ESCAPER.escape(valueString(s, params), SPECIAL_RFC2254_CHARS);
				}
				else if (params != null) valString = paramPlaceholder(o, params);
				else if (o.getClass().isArray())
					throw new CantRemoteSearchException("Need to use a params list for the type: " + o.getClass());
				else valString = HexCharacterEscaper.CHARACTER_ESCAPER.escape(valueString(s, null), SPECIAL_RFC2254_CHARS);
			}
			return "(" + attrsString + opString + valString + ")";
		}

		/** Place a value String in the result search String, or a `{n}' parameter index if there are params and the
		 * String contains braces or value placeholders are forced. */
		private String valueString(String s, Vector params)
		{
			// Braces in a value would be read as placeholders, so with a params list such a string
			// is always passed as a parameter. Without a params list the string is returned as it
			// is.
			return params == null ? s : formatStringValuesAsPlaceholders ? paramPlaceholder(s, params) :
				s.indexOf('{') < 0 && s.indexOf('}') < 0 ? s : paramPlaceholder(s, params);
		}
		/** Place a name String in the result search String, or a `{n}' parameter index if there are params and the
		 * String contains braces or name placeholders are forced. */
		private String nameString(String s, Vector params)
		{
			// The same rule as for values, but for attribute names and matching rules, controlled
			// by formatStringNamesAsPlaceholders.
			return params == null ? s : formatStringNamesAsPlaceholders ? paramPlaceholder(s, params) :
				s.indexOf('{') < 0 && s.indexOf('}') < 0 ? s : paramPlaceholder(s, params);
		}
		/** Output a `{' parameter index for a String or other object parameter expression. */
		private String paramPlaceholder(Object o, Vector params)
		{
			// An equal object already in the list reuses its index, so a repeated value adds only
			// one parameter. With an empty list, the first value gets "{0}" and a second distinct
			// one gets "{1}".
			int pi = params.indexOf(o);
			if (pi < 0) { pi = params.size(); params.addElement(o); }
			return "{" + pi + "}";
		}
		/** Get the substring string value. */
		String substringMatchValue(Vector params)
		{
			// Builds initial*middle*...*final, escaping each piece. For example, initial "ab",
			// middles {"c"} and final "d" give "ab*c*d". An empty initial and final with no
			// middles give just "*".
			StringBuilder sb = new StringBuilder();
			if (getComparisonInitialString().length() > 0)
				sb.append(HexCharacterEscaper.CHARACTER_ESCAPER.escape(valueString(getComparisonInitialString(), params), SPECIAL_RFC2254_CHARS));
			String[] middleStrings = getComparisonMiddleStrings();
			for (int i = 0; i < middleStrings.length; i++)
				sb.append("*").append(HexCharacterEscaper.CHARACTER_ESCAPER.escape(valueString(middleStrings[i], params), SPECIAL_RFC2254_CHARS));
			// There is always a '*' before the final part, even when the final string is empty.
			sb.append("*");
			if (getComparisonFinalString().length() > 0)
				sb.append(HexCharacterEscaper.CHARACTER_ESCAPER.escape(valueString(getComparisonFinalString(), params), SPECIAL_RFC2254_CHARS));
			return sb.toString();
		}

		//////////////////////////////////////////////////////////////////////////////////////////////
		//                                   Derived leaf element logic                             //
		//////////////////////////////////////////////////////////////////////////////////////////////
		public final boolean isLogicalOperation() { return false; }
		public final Vector getLogicalOperands() { return null; }
		public void addLogicalOperand(IFilterNode f) { throw new IllegalArgumentException("Node is not a logical node"); }
		public final String getComparisonIdentifier() { return attribute; }
		public final String getComparisonString() { return valueString; }
		public final Object getComparisonValue() { return valueObject; }
		public final String getComparisonInitialString() { return valueInitialString; }
		public final String getComparisonFinalString() { return valueFinalString; }
		public final String[] getComparisonMiddleStrings() { return valueMiddleStrings; }
		public final String getMatchingRule() { return matchingRule; }
		public final boolean getDNAttributesFlag() { return dnflag; }

		//////////////////////////////////////////////////////////////////////////////////////////////
		//                                Convenience methods                                       //
		//////////////////////////////////////////////////////////////////////////////////////////////
		public String toString()
		{
			StringBuilder sb = new StringBuilder(super.toString());
			sb.append("(").append(getComparisonIdentifier()).append(":");
			if (getDNAttributesFlag()) sb.append("dn:");
			sb.append(getMatchingRule()).append("=").append(getComparisonString());
			return sb.append(")").toString();
		}
		public boolean equals(Object other)
		{
			if (other == this) return true;
			if (!(other instanceof IFilterNode)) return false;
			IFilterNode f = (IFilterNode)other;
			if (f.isLogicalOperation()) return false;
			if (f.getOperation() != this.getOperation()) return false;
			if (!f.getComparisonIdentifier().equals(this.getComparisonIdentifier())) return false;
			switch (getOperation())
			{
				case PRESENCE: return true;
				case EQUAL:
				case APPROX:
				case LE:
				// EQUAL, APPROX, LE and GE compare valueObject, so the numeric conversion above
				// affects equality.
				case GE:  return f.getComparisonValue().equals(this.getComparisonValue());
				case SUBSTRING:
				{
					// The middle parts are compared as sets of equal length. Their order is not
					// checked.
					String[] s0 = getComparisonMiddleStrings(), s1 = f.getComparisonMiddleStrings();
					if (s0.length != s1.length) return false;
					if (!f.getComparisonInitialString().equals(this.getComparisonInitialString()) ||
						!f.getComparisonFinalString().equals(this.getComparisonFinalString())) return false;
					for (int i = 0; i < s0.length; i++)
					{
						boolean found = false;
						for (int ii = 0; !found && ii < s1.length; ii++) found = s0[i].equals(s1[ii]);
						if (!found) return false;
					}
					for (int i = 0; i < s1.length; i++)
					{
						boolean found = false;
						for (int ii = 0; !found && ii < s0.length; ii++) found = s1[i].equals(s0[ii]);
						if (!found) return false;
					}
					return true;
				}
				case EXTENDED:
				{
					// Matching rules must both be absent or equal ignoring case.
					String m = this.getMatchingRule(), mm = f.getMatchingRule();
					// The matching rules must either both be null or be equal ignoring case.
					if ((m == null) ^ (mm == null)) return false;
					if (m != null && !m.equalsIgnoreCase(mm)) return false;
					return f.getComparisonValue().equals(this.getComparisonValue()) && f.getDNAttributesFlag() == getDNAttributesFlag();
				}
			}
			return false;
		}
		public int hashCode() { return getOperation() * 7 + getComparisonIdentifier().hashCode(); }
	}
}
