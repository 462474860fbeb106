/*
 * Answers directory searches by asking attribute indexes for candidate cache objects instead of
 * walking the directory tree, and falls back to the inherited tree walk whenever no index helps.
 * getRootNode picks a strategy from the search scope, builds an index enumeration from the filter
 * through getIndexEnumeration (which recurses into and/or nodes), and wraps it in an
 * InitialSearchNode whose children enumeration yields terminal or aliased search nodes.
 * getRootNode creates the oldResults pool before that node exists, and the node enumerations use
 * it to skip objects already returned. Alias paths are found through the aliasedObjectName index
 * and expanded recursively by getAllNames and getAliasNames.
 */
package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.cid.common.FileNames;
import com.jalnotor.cid.common.ObjectPool;
import com.jalnotor.cid.common.StringSplitter;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.search.IFilterNode;
import com.jalnotor.jndi.toolkit.search.ISearchNode;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.tta.common.jndi.provider.diskds.index.AndIndexEnumeration;
import com.jalnotor.tta.common.jndi.provider.diskds.index.CaseInsensitiveStringIndex;
import com.jalnotor.tta.common.jndi.provider.diskds.index.CaseSensitiveStringIndex;
import com.jalnotor.tta.common.jndi.provider.diskds.index.Index;
import com.jalnotor.tta.common.jndi.provider.diskds.index.IndexEnumeration;
import com.jalnotor.tta.common.jndi.provider.diskds.index.OrIndexEnumeration;
import com.jalnotor.tta.common.jndi.provider.diskds.index.SimpleAttributeIndex;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This implementation of a search enumeration takes advantage of indexed attributes if they
 * are available for this search.
 */
public class DiskDSIndexedSearchEnumeration extends DiskDSSearchEnumeration {

	// outer class fields
	DiskDSCache cache;
	IFilterNode filter;
	Name searchRootName;
	/**
	 * Absolute path of the initial context's directory; getJNDIName strips it as a prefix from
	 * each entry's directory path to rebuild the entry's name.
	 */
	String rootDirectory;
	/**
	 * May be null, and only the subtree branch of getRootNode checks for that before alias code
	 * uses it.
	 */
	Index aliasIndex;
	/**
	 * Upper bound on how many in-scope names each AliasEnumeration yields for one aliased entry.
	 */
	int maxAliasNames;
	/**
	 * Objects already produced by the index enumerations; containsInstance tests membership and
	 * get(obj) records an object, as the inline comments below state.
	 */
	ObjectPool oldResults;

	// end of outer class fields

	public DiskDSIndexedSearchEnumeration(DiskDSContext ctx,
			EvalFilter filter,
			SearchControls controls,
			boolean returningObjFlag,
			boolean useDNsFlag,
			boolean derefAliasesFlag,
			DirContext rootCtx,
			int maxAliasNames) throws NamingException {
		super(ctx, filter, controls, returningObjFlag, useDNsFlag,
				derefAliasesFlag, rootCtx);

		cache = ctx.getCache();
		this.filter = filter;
		searchRootName = ctx.getLocalName();
		// dir(null) on the initial context gives the store's root directory, so every cache object
		// directory starts with this path.
		rootDirectory = ctx.getInitial().dir(null).getAbsolutePath();
		this.maxAliasNames = maxAliasNames;
		aliasIndex = cache.getAttributeIndex("aliasedObjectName");
	}

	/**
	 * With distinguished names enabled, a non-empty "dn" attribute gives the name directly; a
	 * missing attribute or an IOException while loading attributes falls through to the path-based
	 * name.
	 */
	protected Name getJNDIName(DiskDSCacheObject obj) throws NamingException {
		if(useDistinguishedNames) {
			try {
				Attribute dnAttr = obj.loadAttributes().get("dn");
				if(dnAttr != null && dnAttr.size() > 0)
					return new CompositeName((String)dnAttr.get());
			} catch (IOException e) {
			}
		}

		// The directory path relative to the store root is split on the file separator, and each
		// component is decoded into one name component, so for root /data/ds and entry
		// /data/ds/a/b the remainder /a/b is what gets split.
		String dir = obj.getDirectory().getAbsolutePath();
		dir = dir.substring(rootDirectory.length());
		Name name = new CompositeName();
	       StringSplitter ss = new StringSplitter(dir, File.separator);
	        while (ss.hasMoreTokens()) {
	            name.add(FileNames.decodeSpecialChars(ss.nextToken()));
	        }
		return name;
	}

	/**
	 * Returns null for names outside the search root. For example, root [o] and name [o, x, y]
	 * give [x, y].
	 */
	protected Name getRelativeName(Name n) throws NamingException {
		if (n.startsWith(searchRootName)) {
			return n.getSuffix(searchRootName.size());
		}
		return null;
	}

	/**
	 * True if the name or any ancestor prefix is a value in the alias index, compared by string
	 * form. For [a, b] it checks "a/b", then "a", and stops at the empty name.
	 */
	protected boolean hasAliasNames(Name n) throws NamingException {
		if (n.isEmpty()) return false;
		return this.aliasIndex.contains(n.toString()) ||
		        this.hasAliasNames(n.getPrefix(n.size()-1));
	}

	/**
	 * Lists every name under which an entry can be reached: each name of the parent with this rdn
	 * appended, then every name of each alias that points at this exact name. The recursion
	 * shortens the name by one component per level.
	 */
	protected NamingEnumeration getAllNames(final Name name)	throws NamingException {
		if(name.isEmpty()) {
			// The empty name is reachable only as itself, so this enumeration yields it exactly
			// once.
			return new NamingEnumeration() {
				Name nextResult = name;

				public void close() throws NamingException {
				}

				public Object nextElement() {
					if (nextResult == null)
						throw new NoSuchElementException();
					Name n = nextResult;
					nextResult = null;
					return n;
				}

				public boolean hasMoreElements() {
					return nextResult != null;
				}

				public Object next() throws NamingException {
					return nextElement();
				}

				public boolean hasMore() {
					return hasMoreElements();
				}
			};
		}

		final String rdn = name.get(name.size()-1);
		final NamingEnumeration parents = this.getAllNames(name.getPrefix(name.size()-1));
		final NamingEnumeration aliases = this.getAliasNames(name);
		return new NamingEnumeration() {
			public void close() throws NamingException {}

			public Object next() throws NamingException {
				if(parents.hasMore())
					return ((Name) parents.next()).add(rdn);
				// Parent-derived names are exhausted before any alias-derived name is returned.
				return aliases.nextElement();
			}

			public Object nextElement() {
				try {
					return this.next();
				} catch(NamingException ne) {
					throw new NoSuchElementException();
				}
			}

			public boolean hasMore() throws NamingException {
				return parents.hasMore() || aliases.hasMore();
			}

			public boolean hasMoreElements() {
				return parents.hasMoreElements() || aliases.hasMoreElements();
			}
		};
	}

	/**
	 * The equality index yields entries whose aliasedObjectName equals this name. Each such entry
	 * is expanded lazily into all of its own names through getAllNames, flattening the results
	 * into one enumeration.
	 */
	protected NamingEnumeration getAliasNames(Name name) throws NamingException {
		final IndexEnumeration enm = aliasIndex.getEqualityIndex(name.toString());

		return new NamingEnumeration() {
			private NamingEnumeration sub;

			public final void close() throws NamingException {
				if(sub != null)
					sub.close();
			}

			public Object next() throws NamingException {
				if(sub != null && sub.hasMore()) {
					return sub.next();
				}

				DiskDSCacheObject obj = (DiskDSCacheObject) enm
						.nextElement();
				sub = getAllNames(getJNDIName(obj));

				// The recursive call returns the first name of the new sub-enumeration, or moves
				// on to the next alias entry if that one is empty.
				return next();
			}
			public Object nextElement() {
				try {
					return next();
				} catch (NamingException ne) {
					throw new NoSuchElementException();
				}
			}
			public boolean hasMore() throws NamingException {
				return (sub != null && sub.hasMore())
				|| enm.hasMoreElements();
			}

			public boolean hasMoreElements() {
				return (sub != null && sub.hasMoreElements())
				|| enm.hasMoreElements();
			}
		};
	}

	/** {@inheritDoc} */
	protected ISearchNode getRootNode() throws NamingException {
		IndexEnumeration enm;

		switch(getControls().getSearchScope()) {
		case SearchControls.OBJECT_SCOPE:
			return super.getRootNode();

		// A negative estimate means the count is unknown, so the tree walk is used. With an
		// estimate of 3 and 10 children under the root, the index is used; with 10 children and an
		// estimate of 12, it is not.
		case SearchControls.ONELEVEL_SCOPE: {
			//Without alias dereferencing, use the index only if it is
			//expected to return fewer entries than the root has children.
			if (derefAliases) {
				return super.getRootNode();
			}

			enm = getIndexEnumeration(filter);
			if(enm == null) {
				return super.getRootNode();
			}
			int limit = enm.estimatedNumberRemaining();
			if(limit < 0) {
				return super.getRootNode();
			}

			int childrenCount;
			try {
				childrenCount = rootCtx.getObject().loadChildren().size();
			} catch (NamingException ne) {
				throw ne;
			} catch (Exception e) {
				return super.getRootNode();
			}

			if (childrenCount > limit) {
				break;
			}

			return super.getRootNode();
		}

		case SearchControls.SUBTREE_SCOPE:
			// A subtree search that must dereference aliases needs the alias index, so without one
			// the tree walk is used.
			if (derefAliases && aliasIndex == null) {
				//Don't handle this case.
				return super.getRootNode();
			}

			enm = getIndexEnumeration(filter);
			if (enm == null) {
				return super.getRootNode();
			}

			// An empty presence index on aliasedObjectName lets the enumerations skip all alias
			// handling for this search.
			if (derefAliases) {
				if(aliasIndex.getPresenceIndex().estimatedNumberRemaining() == 0) {
					//No aliases exist, so there is nothing to dereference.
					derefAliases = false;
				}
			}
			break;

		default:
			//Unhandled search scope.
			return super.getRootNode();
		}

		int limit = enm.estimatedNumberRemaining();
		int poolSize;
		if(limit < 0) {
			oldResults = new ObjectPool();
		} else {
			// The pool size is always odd and about the estimate: an estimate of 4 or 5 gives 5,
			// and 0 gives 1.
			poolSize = 1 + 2*(limit / 2);
			oldResults = new ObjectPool(poolSize);
		}

		return new InitialSearchNode(enm);
	}

	/**
	 * Returns null when no index applies, and the caller then falls back to the tree walk. It
	 * returns an empty AND enumeration, meaning no candidates, when the attribute is not defined
	 * in the schema. Operation codes as commented below: 1 presence, 2 equality, 3 approximate, 4
	 * substrings, 7 extensible, -1 and -2 logical.
	 */
	protected IndexEnumeration getIndexEnumeration(IFilterNode n) {
		Index index = null;
		Index index2 = null;
		String attrID = n.getComparisonIdentifier();
		String matchRule = n.getMatchingRule();
		int kind = n.getOperation();
		Object cmpValue = n.getComparisonValue();
		String cmpStrValue = n.getComparisonString();

		if (!n.isLogicalOperation()) {
			//Get attribute index

			//objectClass presence matches every entry
			if (attrID.equalsIgnoreCase(AttributeNames.LCOBJECTCLASS) && kind == 1) {
				return null;
			}

                        // An extensible match with the DN-attributes flag uses the name index
                        // alone when no attribute is given, or the attribute index OR the name
                        // index when one is given. Without the flag, index stays null and the
                        // schema check below decides.
                        if (kind != 7) {
				index = cache.getAttributeIndex(attrID);
                        }
			else if (n.getDNAttributesFlag() && attrID.length()==0) {
				index = cache.getNameIndex();
                        }
			else if (n.getDNAttributesFlag()) {
				index = cache.getAttributeIndex(attrID);
				index2 = cache.getNameIndex();
			}

			//Determine matching rule and optimal operation based on
			//the matching rule.

			if (matchRule != null) {
				// A supported matching rule replaces the operation: the DN and caseIgnore rules
				// become equality, and caseIgnoreSubstrings becomes substrings. Any other rule
				// disables indexing.
				if (matchRule.equalsIgnoreCase("distinguishedNameMatch")
					|| matchRule
						.equals("1.3.6.1.4.1.1466.115.121.1.12")) {
					kind = 2;
				} else if (
					matchRule.equalsIgnoreCase("caseIgnoreMatch")
						|| matchRule.equals("1.3.6.1.4.1.1466.115.121.1.15")) {
					kind = 2;
				} else if (
					matchRule.equalsIgnoreCase("caseIgnoreSubstringsMatch")
						|| matchRule.equals("1.3.6.1.4.1.1466.115.121.1.58")) {
					kind = 4;
				} else {
					//Unsupported matching rule.
					return null;
				}
			}

			// A null schema or a successful definition lookup returns null, which falls back to
			// the walk. Only a failed lookup yields the empty enumeration.
			if (index == null) {
				try {
					if(this.schema == null) {
						return null;
					}
					//A defined but unindexed attribute cannot use an index;
					//an undefined attribute matches nothing.
					Name attrDefName = new CompositeName("AttributeDefinition").add(attrID);
					schema.lookup(attrDefName);
					return null;
				} catch(NamingException ne) {
					return new AndIndexEnumeration(new Vector<IndexEnumeration>());
				}
			}
		}

		// String indexes are queried with the filter's string form when the raw value is missing
		// or is a different string. SimpleAttributeIndex keeps the raw value.
		if (cmpValue != null
			|| cmpStrValue != null) {
			//If cmpValue is missing, or a string which is not equal to the
			//string representation, string indexes use the string representation.
			if (cmpValue == null
				|| (cmpValue instanceof String
					&& !cmpValue.equals(cmpStrValue))) {
				if (index instanceof CaseSensitiveStringIndex) {
					cmpValue = cmpStrValue;
				} else if (index instanceof CaseInsensitiveStringIndex) {
					cmpValue = cmpStrValue;
				} else if (index instanceof SimpleAttributeIndex) {
					//Value is left unchanged.
				}
			}
		}

		switch (kind) {
			case 3 : // approximate
				if (index2 == null)
					return index.getApproximateIndex(cmpValue);
				else
					return getCompoundEnumerations(index.getApproximateIndex(cmpValue), index2.getApproximateIndex(cmpValue));
			case 2 : // equality
				if (index2 == null)
                    return index.getEqualityIndex(cmpValue);
				else
                    return getCompoundEnumerations(index.getEqualityIndex(cmpValue), index2.getEqualityIndex(cmpValue));
			case 5 :
			case 6 :
				//Do a presence-only filter instead.
			case 1 : // presence
				if (index2 == null)
                    return index.getPresenceIndex();
				else
                    return getCompoundEnumerations(index.getPresenceIndex(), index2.getPresenceIndex());
			case 4 : // substrings
				String initial = n.getComparisonInitialString();
				String fin = n.getComparisonFinalString();
				String[] any = n.getComparisonMiddleStrings();

				// With no initial or final part, the longest middle string is used with position
				// 1. For any = ["ab", "wxyz", "q"], the loop picks index 1. Ties keep the lower
				// index.
				if (initial.length() == 0 && fin.length() == 0) {
					//Use the longest String from any.
					int max = 0;
					int maxLen = any[max].length();
					for (int i = any.length - 1; i > 0; i--) {
						if (any[i].length() > maxLen) {
							max = i;
							maxLen = any[i].length();
						}
					}
					if (index2 == null)
                        return index.getSubstringIndex(any[max], 1);
					else
                        return getCompoundEnumerations(index.getSubstringIndex(any[max], 1), index2.getSubstringIndex(any[max], 1));
				}

				//Use the longest concrete String.
				if (initial.length() >= fin.length()) {
					if (index2 == null)
                        return index.getSubstringIndex(initial, 0);
					else
                        return getCompoundEnumerations(index.getSubstringIndex(initial, 0), index2.getSubstringIndex(initial, 0));
				}
				if (index2 == null)
                    return index.getSubstringIndex(fin, -1);
				else
                    return getCompoundEnumerations(index.getSubstringIndex(fin, -1), index2.getSubstringIndex(fin, -1));
			// Logical nodes are handled by recursing over their operands.
			case -1 :
			case -2 :
				return getCompoundEnumerations(n);
			case -3 :
				return null;
		}

		return null;
	}

	/**
	 * Used for DN-attribute extensible matches, where an entry qualifies through either its
	 * attribute or its name, hence OR.
	 */
	protected IndexEnumeration getCompoundEnumerations(
		IndexEnumeration enm1,
		IndexEnumeration enm2) {
		Vector<IndexEnumeration> enms = new Vector<IndexEnumeration>(2);
		enms.addElement(enm1);
		enms.addElement(enm2);

		return new OrIndexEnumeration(enms);
	}

	/**
	 * For OR, one operand without an index makes the whole OR unindexable, so null is returned.
	 * For AND, such operands are dropped and the remaining indexes still narrow the candidates. A
	 * single usable operand is returned unwrapped.
	 */
	protected IndexEnumeration getCompoundEnumerations(IFilterNode n) {
		// -2 is a logical "or"
		boolean flag = (n.getOperation() == -2);
		Vector<IFilterNode> nodes = n.getLogicalOperands();
		Vector<IndexEnumeration> enms = new Vector<IndexEnumeration>(nodes.size()+1);
		IndexEnumeration enm;

		for (int i = 0, len = nodes.size(); i < len; i++) {
			enm = this.getIndexEnumeration(nodes.elementAt(i));
			if (enm != null) {
				enms.addElement(enm);
			} else {
				if (flag)
					return null;
			}
		}

		if (enms.isEmpty())
			return null;
		if (enms.size() == 1)
			return enms.firstElement();

		if (flag)
			return new OrIndexEnumeration(enms);
		else
			return new AndIndexEnumeration(enms);
	}

	/**
	 * A non-terminal root node with no result of its own. getRootNode builds it only for one-level
	 * and subtree scopes, so enm is always set.
	 */
	class InitialSearchNode implements ISearchNode {
		NamingEnumeration enm;

		InitialSearchNode(IndexEnumeration enm) {
			switch (getControls().getSearchScope()) {
				case SearchControls.ONELEVEL_SCOPE :
					this.enm = new OnelevelNodeIndexEnumeration(enm);
					break;
				case SearchControls.SUBTREE_SCOPE :
					this.enm = new SearchNodeIndexEnumeration(enm);
					break;
			}
		}

		public final boolean isTerminal() {
			return false;
		}

		public SearchResult getSearchResult(EvalFilter filter)
			throws NamingException {
			return null;
		}

		public void close() throws NamingException {
		}

		public NamingEnumeration getChildren() throws NamingException {
			return enm;
		}
	}

	/**
	 * nextResult is a one-item lookahead filled by the subclass's hasMore; next hands it out and
	 * clears it so the following hasMore fetches a new one.
	 */
	abstract class BaseIndexEnumeration extends BaseListEnumerator {
		IndexEnumeration enm;
		SearchNode nextResult;
		BaseIndexEnumeration(IndexEnumeration enumeration) {
			this.enm = enumeration;
		}

		public Object next() throws NamingException {
			if (!hasMore())
				throw new NoSuchElementException();

			SearchNode n = nextResult;
			nextResult = null;
			return n;
		}
	}

	class OnelevelNodeIndexEnumeration extends BaseIndexEnumeration {
		OnelevelNodeIndexEnumeration(IndexEnumeration enumeration) {
			super(enumeration);
		}

		/**
		 * Status 0 means exhausted, 1 means a result is ready, and 2 means the object was skipped,
		 * so try again. Looping instead of recursing keeps stack depth flat over long runs of
		 * skipped objects.
		 */
		public boolean hasMore() throws NamingException {
			for (;;) {
				switch (hasMoreNonRecursive()) {
					case 0 :
						return false;
					case 1 :
						return true;
					case 2 :
						break;
				}
			}
		}

		private int hasMoreNonRecursive() throws NamingException {
			if (nextResult != null)
				return 1;
			if (!enm.hasMoreElements())
				return 0;

			DiskDSCacheObject obj =
				(DiskDSCacheObject) enm
					.nextElement();
			// Index enumerations such as OR can yield the same object more than once, and the pool
			// makes each object appear once.
			if (oldResults.containsInstance(obj)) {
				return 2;
			} else { //else, add to old objs
                oldResults.get(obj);
			}
			Name jndiName = getJNDIName(obj);
			Name relName = getRelativeName(jndiName);
			//Just a regular object.
			if ((relName != null) && (relName.size() == 1)) {
				nextResult = new TerminalSearchNode(obj, relName);
			} else {
				return 2;
			}
			return 1;
		}
	}

	class SearchNodeIndexEnumeration extends BaseIndexEnumeration {
		SearchNodeIndexEnumeration(IndexEnumeration enumeration) {
			super(enumeration);
		}

		public boolean hasMore() throws NamingException {
			for (;;) {
				switch (hasMoreNonRecursive()) {
					case 0 :
						return false;
					case 1 :
						return true;
					case 2 :
						break;
				}
			}
		}

		private int hasMoreNonRecursive() throws NamingException {
			if (nextResult != null)
				return 1;
			if (!enm.hasMoreElements())
				return 0;

			DiskDSCacheObject obj =
				(DiskDSCacheObject) enm
					.nextElement();
			if (oldResults.containsInstance(obj)) {
				return 2;
			} else { //else, add to old objs
				oldResults.get(obj);
			}
			Name jndiName = getJNDIName(obj);
			Name relName = getRelativeName(jndiName);

			// An entry under an aliased path becomes an AliasedSearchNode whose children give one
			// terminal node per in-scope name, so it is checked before the plain relative name.
			if (derefAliases && hasAliasNames(jndiName)) {
				NamingEnumeration names = getAllNames(jndiName);
				nextResult = new AliasedSearchNode(obj, jndiName, names);
				return 1;
			}

			//Entry was not an alias.
			if (relName == null) {
				return 2;
			}
			//Just a regular object.
			nextResult = new TerminalSearchNode(obj, relName);
			// Dereferencing can swap in a different target object, and that target is dropped if
			// it was already returned, so an alias and its target are not both reported.
			nextResult = dereferenceSearchNode(nextResult);
			if (nextResult.object != obj) { //was an alias
				if (oldResults.containsInstance(nextResult.object)) { //was an old result
					nextResult = null;
					return 2;
				} else { //else, add to old objs
				    oldResults.get(nextResult.object);
				}
			}
			return 1;
		}
	}

	class TerminalSearchNode extends SearchNode {
		public TerminalSearchNode(DiskDSCacheObject o, Name n) {
			super(null, o, n);
		}
		public final boolean isTerminal() {
			return true;
		}
	}

	/**
	 * Non-terminal and without a result of its own; the search reaches its terminal nodes through
	 * getChildren.
	 */
	class AliasedSearchNode extends DiskDSSearchEnumeration.SearchNode {
		NamingEnumeration enm;
		public AliasedSearchNode(DiskDSCacheObject obj, Name jndiName, NamingEnumeration allNames) {
			super(null, obj, jndiName);
			enm = new AliasEnumeration(allNames, obj);
		}

		public final boolean isTerminal() {
			return false;
		}

		public final SearchResult getSearchResult(EvalFilter filter)
				throws NamingException {
			return null;
		}

		public NamingEnumeration getChildren() throws NamingException {
			return enm;
		}
	}

	/**
	 * Yields one TerminalSearchNode per name of obj that falls under the search root, at most
	 * maxAliasNames of them. Names outside the root are skipped and do not use up the count.
	 */
	class AliasEnumeration extends BaseListEnumerator {
		NamingEnumeration enm;
		DiskDSCacheObject obj;
		SearchNode nextResult;
		/**
		 * Copied from the outer field when the enumeration is created and decremented once for
		 * each result produced.
		 */
		int count = maxAliasNames;
		AliasEnumeration(NamingEnumeration enm, DiskDSCacheObject obj) {
			this.enm = enm;
			this.obj = obj;
		}

		public boolean hasMore() throws NamingException {
			if (nextResult != null) return true;

			Name jndiName = null;
			Name relName = null;
			while (relName == null) {
				if (count <= 0) return false;
				if (!enm.hasMore()) return false;

				jndiName = (Name) enm.next();
				relName = DiskDSIndexedSearchEnumeration.this.getRelativeName(jndiName);
			}

			nextResult = new TerminalSearchNode(obj, relName);
			--count;
			return true;
		}

		public Object next() throws NamingException {
			if (!hasMore())
				throw new NoSuchElementException();

			SearchNode n = nextResult;
			nextResult = null;
			return n;
		}
	}

}
