package com.jalnotor.jndi.search;

import java.util.Vector;

/** One node of a search filter tree: a logical operation (AND, OR, NOT) over other nodes, or a
 * comparison item whose operation codes are those that ParseInfo.readMatch returns.
 * @see com.jalnotor.jndi.search.Filter
 */
public interface IFilterNode extends ISearchFormat
{
	/** Logical operations. */
	public static final int AND = -1, OR = -2, NOT = -3;
	/** Comparison items. */
	public static final int PRESENCE = 1, EQUAL = 2, APPROX = 3, SUBSTRING = 4, LE = 5, GE = 6, EXTENDED = 7;

	/** Returns an equivalent node with redundant compound sub-elements removed. */
	public IFilterNode simplify();
	/** Returns 1 for `true', 2 for `false' and 3 for `unknown' (a comparison not yet evaluated). */
	public int evaluateThreeState();
	public int getOperation();
	public boolean isLogicalOperation();
	/** The child nodes of a logical node, null for a comparison item. */
	public Vector getLogicalOperands();
	public void addLogicalOperand(IFilterNode f);

	/** The attribute of a comparison item (empty for an extensible match without one). */
	public String getComparisonIdentifier();
	public String getComparisonString();
	public Object getComparisonValue();
	/** For a value with `*' wildcards: the part before the first one, lowercased; null without wildcards. */
	public String getComparisonInitialString();
	/** For a value with `*' wildcards: the part after the last one, lowercased. */
	public String getComparisonFinalString();
	/** For a value with `*' wildcards: the parts between them, lowercased. */
	public String[] getComparisonMiddleStrings();
	/** The matching rule of an extensible match ("" when none is named). */
	public String getMatchingRule();
	/** True for an extensible match that also tests the entry's name (`:dn:'). */
	public boolean getDNAttributesFlag();
}
