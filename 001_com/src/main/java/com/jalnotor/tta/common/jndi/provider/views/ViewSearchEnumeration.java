package com.jalnotor.tta.common.jndi.provider.views;

import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.search.IFilterNode;
import com.jalnotor.jndi.toolkit.search.ISearchNode;
import com.jalnotor.jndi.toolkit.search.SearchEnumeration;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 *	Implementation of search.  Very similar to an ldap search.
 */
public class ViewSearchEnumeration extends SearchEnumeration {

    /** Environment property that makes the search ignore dereference failures. */
    public static final String IGNORE_FAILED_DEREF_PROP =
                                    "java.naming.views.provider.search.excludeFailedDeref";

    /** Table being searched. */
    private ViewTable table;

    /** Vector used as a base of the query (usually an empty vector). */
    private ViewVector rootVector;

    /** Tag on the vector used to constrain the search. */
    private String rootTag;

    /** Node corresponding to the root node of the tree. */
    private ISearchNode rootNode;
    
    /**	Does the enumeration have to dereference the links? */
    private boolean doDereference;
    
    /** Should dereference failures be ignored? */
    private boolean ignoreDereferenceFailures;
    
    /** StartContext for which dereferencing is to be done. */
    private ViewBaseContext startctx;
    
    /** Relative name of the starting context. */
    private Name vstartname;

    /**
     *	Creates a new ViewSearchEnumeration.
     *
     * @param	startctx	Context being searched from.
     * @param	vstartname	Relative name of the starting context.
     * @param   f           Evaluation filter that must be applied to the results.
     * @param   c           SearchControls object (depth specifier)
     *
     * @exception	NamingException     If a NamingException occurs.
     */
    public ViewSearchEnumeration(ViewBaseContext startctx, Name vstartname,
                                 EvalFilter f, SearchControls c) throws NamingException {
        // Without a shortcut below, rootNode stays null and the search uses the superclass tree.
        super(startctx, vstartname, f, c, false, true);
        
        this.vstartname = vstartname;
        this.startctx = startctx;

        // Perform a shortcut?
        if(c.getSearchScope() != SearchControls.SUBTREE_SCOPE) {
            // Only subtree searches take the tag-aware tree built below.
            return;
        }

        // Does the filter reference any tags?
        if (checkFilter(f)) {
            // A filter that uses DN attributes anywhere in its logical tree keeps the superclass
            // search.
            return;
        }

        // Does the search match anything in the default object context?
        if (f.evaluate(new String[] {}, true, ViewBaseContext.getDefaultAttributes(startctx.getSchema("")))) {
            // A filter that matches the default attributes with an empty name would match unlisted
            // objects too, so the table cannot be walked directly.
            return;
        }

        // Does the search match the root context, including attributes? (This should only happen at the root.)
        if(startctx instanceof ViewEventContext && vstartname.isEmpty()) {
            // This check runs only when searching from the event context root, whose own
            // attributes could match.
            if (f.evaluate(new String[] {}, true, startctx.getAttributes(""))) {
                return;
            }
        }

        doDereference = c.getDerefLinkFlag();
        // Only the text "true", in any case, enables this; a missing property reads as "null" and
        // leaves it off.
        ignoreDereferenceFailures = "true".equalsIgnoreCase(String.valueOf(
                startctx.getEnvironment().get(IGNORE_FAILED_DEREF_PROP)));

        table = startctx.getTable();
        Name start = startctx.getFullName(vstartname);
		rootVector = new ViewVector(table.getPool(), start.getAll());
		// Names alternate tag and value, so an odd length ends in a bare tag. For example, a, b, c
		// makes rootTag c.
		if (1 == (start.size() % 2)) {
			rootTag = start.get(start.size() - 1);
		}
		rootNode = new InitialNode(rootVector, rootTag);

        // Throw an exception if no result exist
        if (!vstartname.isEmpty() && !rootNode.getChildren().hasMore()) {
            // An empty start name may return nothing; a named start with no children is treated as
            // not found.
            throw new NameNotFoundException();
        }
    }

    /**
     *	Checks for the presence of a tag operation (called recursively).
     *
     * @param	node	Evaluation of this node.
     * @return  True if a tag operation is found.
     */
    protected boolean checkFilter(IFilterNode node) {
        // Any DN-attribute node ends the search at once with true.
        if(node.getDNAttributesFlag()) {
            return true;
        }

        if(!(node.isLogicalOperation())) {
            return false;
        }

        boolean result = false;
        // The loop stops at the first operand that reports a tag operation.
        for(Enumeration enm = node.getLogicalOperands().elements(); !result && enm.hasMoreElements(); ) {
            result = checkFilter((IFilterNode)enm.nextElement());
        }

        return result;
    }

    /**
     *	When overridden, returns the rootNode of the search.
     *
     * @return	Root node, or <code>null</code> if there is no defined rootNode.
     *
     * @exception	NamingException  If a NamingException occurs.
     */
    protected ISearchNode getRootNode() throws NamingException {
        // A null rootNode means the constructor took a shortcut.
        return (rootNode == null) ? super.getRootNode() : rootNode;
    }

    /**
     *	Checks to make sure that this name is actually going to return results.
     *  When doing a ONELEVEL search from the root, all possible roots are
     *  considered CandidateNamingContexts. These need to be checked.
     *
     *	@param	n	Name of the candidate result.
     *  @param  lastAtt    Last attribute relative to n.
     *  @param  ctx Context pointed to by n[null, ...] + lastAtt.
     *
     *	@return	True if the name should be considered for search.
     *
     * @exception	NamingException	If an exception happens.
     */
    protected boolean traverseDirContext(Name n, String lastAtt, DirContext ctx) throws NamingException {
        // Do not check if not a tag context.
        if(!(ctx instanceof ViewTagContext)) {
            return super.traverseDirContext(n, lastAtt, ctx);
        }

        // Check that the tagname is in fact gt the start name.
        for(int i = n.size() - 2; i >= this.vstartname.size(); i -= 2) {
            if(lastAtt.compareTo(n.get(i)) <= 0) {
                return false;
            }
        }

        // All good, proceed.
        return super.traverseDirContext(n, lastAtt, ctx);
    }

    /**
     *	Top of the query tree; traverses a set of potential search starting tags.
     */
    class InitialNode extends ContainerNode {
        /** Tag being filtered against. */
        String tag;

        /** Enumerator for the children of the Root node. */
        NamingEnumeration lChildren;

        /**
         *	Creates a new InitialNode.
         *
         * @param	vector	Current vector.
         * @param	tagname	Name of the subtags used in the query.
         */
        public InitialNode(ViewVector vector, String tagname) {
            super(vector, tagname);
            this.tag = tagname;
            iter = table.listVectors(vector);
        }


        /**
         *	When overridden, returns the children of this node.
         *
         * @return	Children, or <code>null</code> if there are no defined children.
         *
         * @exception	NamingException     If a NamingException occurs.
         */
        public final NamingEnumeration getChildren() throws NamingException {
            // Built once, so the table's own bindings come before the child vectors and later
            // calls return the same enumeration.
            return lChildren == null ? (lChildren
                                      = new ChainedEnumeration(super.getChildren(),
                                                               new ChildEnumeration())) : lChildren;
        }

        /** Iterator for child nodes. */
        private Iterator<ViewVector> iter;

        class ChildEnumeration extends BaseListEnumerator {
            ViewVector nextResult;

            /**
             *	Advances to the next vector that contains the tag, if a tag is set.
             *
             * @return	True if more elements are in the enumeration.
             *
             * @exception	NamingException     If a NamingException occurs.
             */
            public final boolean hasMore() throws NamingException {
                // When a tag is set, vectors without it are skipped.
                while (nextResult == null && iter.hasNext()) {
                    nextResult = iter.next();
                    if(tag != null && !nextResult.containsTag(tag)) {
                        nextResult = null;
                    }
                }

                return nextResult != null;
            }

            /**
             *	Returns the next element in the Enumeration.
             *
             * @return	The next element in the Enumeration.
             *
             * @exception	NamingException     If a NamingException occurs.
             *
             * @throws	NoSuchElementException  If there is no next element.
             */
            public final Object next() throws NamingException {
                if(!hasMore()) {
                    throw new NoSuchElementException();
                }

                // Clearing nextResult after the node is built lets the next hasMore move forward.
                ContainerNode cn = new ContainerNode(nextResult);
                nextResult = null;
                return cn;
            }
        }
    }

    /**
     *	Represents a logical branch of the tree.
     */
    class ContainerNode implements ISearchNode {
        /** Parent of this branch. */
        private ViewVector vector;

        /**
         *	Creates a new ContainerNode.
         *
         * @param	vector	Current vector.
         */
        public ContainerNode(ViewVector vector) {
            // The two-argument constructor is passed a null tag, so it lists this vector's
            // bindings.
            this(vector, null);
            this.vector = vector;
        }

        /**
         *	Creates a new ContainerNode.
         *
         * @param	vector	Current vector.
         * @param	tagname	Name of the subtags used in the query.
         */
        public ContainerNode(ViewVector vector, String tagname) {
            this.vector = vector;
            // With a tag set, enm stays null and the node has no leaf children of its own.
            if(tagname == null) {
                enm = table.listBindings(vector);
            }
        }

        /**
         *	This method has no effect on the current node.
         *
         * @exception	NamingException	This will not occur.
         */
        public final void close() throws NamingException {
        }

        /** Children of this ContainerNode. */
        private NamingEnumeration children;

        /**
         *	When overridden, returns the children of this node.
         *
         * @return	Children, or <code>null</code> if there are no defined children.
         *
         * @exception	NamingException     If a NamingException occurs.
         */
        public NamingEnumeration getChildren() throws NamingException {
            return children == null ? (children = new LeafEnumeration()) : children;
        }

        /**
         *	A container is never a search result itself.
         *
         * @param	filter	Filter that may or may not match.
         *
         * @return	Always <code>null</code>.
         *
         * @exception	NamingException     If a NamingException occurs.
         */
        public final SearchResult getSearchResult(EvalFilter filter) throws NamingException {
            return null;
        }

        /**
         *	Returns true if this node represents a valid search result.
         *
         * @return	boolean
         */
        public final boolean isTerminal() {
            return false;
        }

        /** Children iterator. */
        private Iterator<AttributeBinding> enm;

        class LeafEnumeration extends BaseListEnumerator {
            /** Next object to be returned. */
            AttributeBinding nextResult;

            /**
             *	Advances to the next binding of this container.
             *
             * @return	True if more elements are in the enumeration.
             *
             * @exception	NamingException     If a NamingException occurs.
             */
            public final boolean hasMore() throws NamingException {
                // enm is null for a tagged InitialNode, which then yields no leaves.
                while (nextResult == null && enm != null && enm.hasNext()) {
                    nextResult = enm.next();
                }

                return nextResult != null;
            }

            /**
             *	Returns the next element in the Enumeration.
             *
             * @return	The next element in the Enumeration.
             *
             * @exception	NamingException     If a NamingException occurs.
             *
             * @throws	NoSuchElementException  If there is no next element.
             */
            public final Object next() throws NamingException {
                if(!hasMore()) {
                    throw new NoSuchElementException();
                }

                LeafNode bc = new LeafNode(vector, nextResult);
                nextResult = null;
                return bc;
            }
        }
    }

    /**
     *	Represents a terminal node of the search tree (i.e., a leaf node).
     */
    class LeafNode implements ISearchNode {
        private ViewVector vector;
        private AttributeBinding binding;

        /**
         *	Creates a new LeafNode object.
         *
         * @param	vector	Current vector.
         * @param	binding	Binding for which this represents a matched element.
         */
        public LeafNode(ViewVector vector, AttributeBinding binding) {
            this.vector = vector;
            this.binding = binding;
        }

        /* (non-Javadoc)
         * @see com.jalnotor.jndi.toolkit.search.ISearchNode#close()
         */
        public final void close() throws NamingException {
        }

        /* (non-Javadoc)
         * @see com.jalnotor.jndi.toolkit.search.ISearchNode#getChildren()
         */
        public final NamingEnumeration getChildren() throws NamingException {
            return null;
        }

        /* (non-Javadoc)
         * @see com.jalnotor.jndi.toolkit.search.ISearchNode#isTerminal()
         */
        public final boolean isTerminal() {
            return true;
        }

        /* (non-Javadoc)
         * @see com.jalnotor.jndi.toolkit.search.ISearchNode#getSearchResult(com.jalnotor.jndi.search.EvalFilter)
         */
        public final SearchResult getSearchResult(EvalFilter filter) throws NamingException {
            CompositeName name = new CompositeName(binding.getName());

            String name0 = name.get(0);
            // The filter sees the first component of the binding name as its name.
            if(!filter.evaluate(new String[] { name0 }, true, binding.getAttributes())) {
                return null;
            }

            Name relName = getRelName(name);
            SearchResult sr = new SearchResult(relName.toString(),
                                               binding.getObject(),
                                               binding.getAttributes());
            if(doDereference) {
                // De-reference the link.
                try {
                    // A failure here either keeps the original object or ends the search with a
                    // PartialResultException, depending on ignoreDereferenceFailures.
                    Object derefObj = startctx.getObjectInstance(binding.getObject(), relName);
                    if(derefObj instanceof DirContext) {
                        // The attributes are replaced only when the dereferenced object is a
                        // DirContext.
                        sr.setAttributes(((DirContext)derefObj).getAttributes("", getControls().
                                getReturningAttributes()));
                    }

                    sr.setObject(derefObj);
                } catch(NamingException e) {
                    if(ignoreDereferenceFailures) {
                        // Don't lose the result; it keeps the original binding object.
                    } else {
                        PartialResultException pre=new PartialResultException("Dereference failed");
                        pre.setRootCause(e);
                        throw pre;
                    }
                }
            }

            // This runs after dereferencing, so a turned-off returning-object flag also drops the
            // dereferenced object.
            if(!getControls().getReturningObjFlag()) {
                sr.setObject(null);
            }

            return sr;
        }
        
        private Name getRelName(CompositeName name) throws NamingException {
            Object oldFirstTag = null;
            String name0 = name.get(0);
            String nodeLastTag = null; 

            if(rootVector.size() == 0 && rootTag == null) {
                // Searching from the root: just return the name.
            	return vector.getName(name0);
            }

            // If the root vector is non-empty, the relative name is constructed by taking the
    		// difference between 'vector' and 'rootVector'.
            ViewVector newVector = new ViewVector(vector);
            // The root vector's tags are removed so that only tags below the search start remain
            // in the name.
            for (String rootTagName : rootVector.getTags()) {
            	newVector.removeTag(rootTagName);
            }
                        
			if(rootTag != null) {
				// Remove the root tag and keep what it returns for the front of the name
				nodeLastTag = newVector.removeTag(rootTag);
			}

            Name fullRelativeName = newVector.getName(name0);

            if(nodeLastTag != null) {
                // The value removed for the root tag goes at the front of the relative name.
                fullRelativeName.add(0, nodeLastTag);
            }
            
            return fullRelativeName;
        }

        
    }
}
