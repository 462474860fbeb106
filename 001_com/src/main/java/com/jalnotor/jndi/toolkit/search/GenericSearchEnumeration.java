package com.jalnotor.jndi.toolkit.search;

import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.provider.TerminalContext;
import com.jalnotor.jndi.toolkit.utils.Attributisable;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;

import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class is a container-agnostic depth-like search
 * that reuses AbstractSearchEnumeration.  However, it implements
 * a default way to navigate to a starting node.  Users should realize
 * that the starting node specified is merely a starting place and the
 * search is specific to the container.
 *
 */
public class GenericSearchEnumeration
    extends AbstractSearchEnumeration
{
    /**
     * The search starts at startctx. startname is resolved relative to it in getRootNode.
     */
    private DirContext startctx;
    private Name startname;
    private boolean useCaseSensitiveNames;
    private boolean needname;
    protected boolean needBindings;
    private boolean followLinks;
    private boolean useDistinguishedNames;
    /**
     * This shadows the superclass field but holds the same array. It can be null, meaning "all
     * attributes", or zero-length, meaning "none".
     */
    private String [] getformatch;
    private String [] getforresult;

    /**
     * Constructs a Search Enumeration starting at the given name
     * relative to the given context.
     *
     * @param startctx the context the search starts from
     * @param startname the name of the starting node relative to startctx
     * @param filter the evaluation filter
     * @param controls the SearchControls (where, which attributes & count limit)
     * @param useCaseSensitiveNames whether names are compared case-sensitively
     * @param useDistinguishedNames whether base names are split into RDN values
     */
    public GenericSearchEnumeration (
        DirContext startctx,
        Name startname,
        EvalFilter filter,
        SearchControls controls,
        boolean useCaseSensitiveNames,
        boolean useDistinguishedNames)
    {
        super(controls, filter);
        //
        // setup
        //
        this.startctx = startctx;
        this.startname = startname;
        this.useCaseSensitiveNames = useCaseSensitiveNames;
        this.useDistinguishedNames = useDistinguishedNames;

        // The superclass has already merged the filter and return attribute lists in its
        // constructor.
        getformatch = super.getRequiredAttributes();
        getforresult = getformatch;

        //
        // If there are any links, should we follow them?
        //
        this.followLinks = controls.getDerefLinkFlag();

        this.needname = filter.nameNeededForMatch();

        /* User's fully specified list of return attributes */
        String[] getforres = controls.getReturningAttributes();

        //
        // Set additional flags (must be done after initializing
        // getformatch and such
        //
        if (getformatch != null && getformatch.length > 0 )
            needBindings = true;
        else
            needBindings = controls.getReturningObjFlag() ||
                (getforres == null || getforres.length > 0);
    }

    protected ISearchNode getRootNode() throws NamingException
    {
        String baseName =
            CompositeNameParser.compositeName(startname).toString();
        // An empty startname gives "", and lookupChild resolves "" to startctx itself.
        Binding b = new Binding(baseName, lookupChild(startctx, baseName));
        // The parent name is empty, so full names in results are relative to startctx.
        return new SearchNode(startctx, new CompositeName(), b);
    }

    /**
     * Defines whether the context should be traversed or not (used when
     * searching a subtree.  It does not stop a context from processing
     * its own filter, only allowing the processing to traverse into the
     * context.
     */
    protected boolean traverseDirContext(
        Name cparentName,
        String cname,
        DirContext ctx)
        throws NamingException
    {
        //
        // allow simple terminal traversal rules to participate
        //
        if (ctx instanceof TerminalContext)
            return false;

        return true;
    }

    /**
     * Default implementation of lookupping up child names.
     */
    protected Object lookupChild(Context ctx, String name)
        throws NamingException
    {
        // empty string means itself
        if (name.equals("")) {
            return ctx;
        }

        if (followLinks) {
            return ctx.lookup(name);
        } else {
            // lookupLink returns a link itself rather than its target when dereferencing is off.
            return ctx.lookupLink(name);
        }
    }

    /*
     * Form the full (absolute) name for the child context.
     *
     * lookupPath is the absolute path for the context the
     * child is in.
     */
    protected Name getFullChildName(Name lookupPath, String childName)
        throws NamingException
    {
        Name fullName = (Name)lookupPath.clone();
        Name childNameObj = new CompositeName(childName);

        /*
         * Attach the child by either replacing the last
         * component in the lookup path (when it is empty), or appending
         * child to lookup path.
         */
        if (fullName.isEmpty() ||
                fullName.get(fullName.size() - 1).length() > 0) {
            fullName.addAll(childNameObj);
        } else {
            fullName.remove(fullName.size()-1);
            fullName.addAll(childNameObj);
        }
        return fullName;
    }

    /*
     * If we're using distinguished names and the filter needs the name,
     * return the base name(s) split by the superclass: otherwise, return
     * the given name.
     */
    public String[] getBaseNames(String name)
    {
        // The base name is split into RDN values only when the filter actually tests the name.
        if (useDistinguishedNames && needname)
            return super.getBaseNames(name);
        else {
            String[] result = { name };
            return result;
        }
    }


    /**
     * A generic Search Node
     */
    public class SearchNode
        implements ISearchNode
    {

        NamingEnumeration enm;
        Boolean isTerminal;
        DirContext parent;
        DirContext ctx;
        SearchResult relRes;
        SearchResult fullRes;
        Binding binding;
        NameClassPair ncp;
        Name fullname;
        Name parentName;

        /**
         * Constructs a search node from an existing NameClassPair,
         * parent context, and parent node's name.  If this object
         * is a DirContext, keeps it for attribute retrieval and traversal.
         */
        public SearchNode(DirContext parent, Name parentName, NameClassPair ncp)
            throws NamingException
        {
            this.parent = parent;
            this.parentName = parentName;
            this.fullname = getFullChildName(parentName, ncp.getName());

            //
            // always start with the first known search result
            //
            if ( ncp instanceof SearchResult ) {
                // A SearchResult already carries attributes, so relRes lets getAttributes skip a
                // fetch.
                SearchResult sr = (SearchResult) ncp;
                this.relRes = sr;
                this.binding = sr;
                this.ncp = sr;

                //
                // grab the context if we can
                //
                if ( sr.getObject() instanceof DirContext )
                    this.ctx = (DirContext) sr.getObject();
            } else
            if ( ncp instanceof Binding ) {
                Binding b = (Binding) ncp;
                this.binding = (Binding) ncp;
                this.ncp = ncp;

                //
                // grab the context if we can
                //
                if ( b.getObject() instanceof DirContext )
                    this.ctx = (DirContext) b.getObject();
            } else {
                this.ncp = ncp;

                //
                // absolute last, try to resolve this if it is a DirContext
                //
                try {
                    // A plain NameClassPair is resolved only when its class name is a DirContext
                    // type that can be loaded on this classpath.
                    if (DirContext.class.
                        isAssignableFrom(Class.forName(ncp.getClassName())) )
                    {
                        ctx = (DirContext)
                            lookupChild(parent, ncp.getName() );
                        binding =
                            new Binding(ncp.getName(), ncp.getClassName(), ctx);
                    }
                } catch (NameNotFoundException e) {
                    //ignore
                } catch (ClassNotFoundException e) {
                    // ignore
                }
            }
        }

        /**
         * Checks to see whether this reference is the leaf of the context,
         * that means, it cannot have any children.
         */
        public boolean isTerminal()
            throws NamingException
        {
            if ( isTerminal == null ) {
                // The result is computed once and cached. A node with no context is always a leaf.
                isTerminal = (ctx == null ||
                        !traverseDirContext(parentName, ncp.getName(), ctx))?
                    Boolean.TRUE : Boolean.FALSE;
            }
            return (isTerminal).booleanValue();
        }

        /**
         * Gets a list of the node's listable children.
         *
         */
        public NamingEnumeration getChildren()
            throws NamingException
        {
            if ( enm == null ) {
                // The enumeration is cached, so repeated calls resume iteration instead of
                // restarting the listing.
                enm = new SearchNodeEnumeration(ctx, fullname);
            }
            return enm;
        }

        /**
         * Returns the cached object, or looks it up
         */
        protected Object getObject()
            throws NamingException
        {
            if ( binding != null)
                return binding.getObject();

            // The object is looked up only when the caller asked for objects. Otherwise results
            // carry null.
            if (GenericSearchEnumeration.this.
                getControls().getReturningObjFlag()) {

                Object obj = lookupChild(parent, ncp.getName());
                binding = new Binding(ncp.getName(), ncp.getClassName(), obj);
                return obj;
            } else {
                return null;
            }
        }

        /**
         * Constructs a SearchResult from this node that matches the filter
         * specified by filter.
         *
         * @return the SearchResult, or null if it does not match the filter
         */
        public SearchResult getSearchResult(EvalFilter filter)
            throws NamingException
        {
            //
            // can only call this once
            //
            if (fullRes != null)
                return fullRes;

            // obj is never assigned or read.
            Object obj         = null;

            //
            // get the naming, always relative to this node
            //
            Name relname = new CompositeName( ncp.getName() );

            //
            // get the name from the target
            //
            String targetRDN = (relname.isEmpty()) ?
                                   "" :
                                   relname.get(relname.size() - 1);


            /* Get the list of attributes needed for this filter */
            String [] getformatch = GenericSearchEnumeration.this.getformatch;

            Attributes atts;

            //
            // get the attribute
            //
            if (getformatch != null && getformatch.length == 0) {

                //
                // no attributes are needed, so
                // guarantee we don't call getAttributes.
                //
                atts = new BasicAttributes(true);

            } else {
                //
                // get the "true" attributes.
                //
                try {
                    // An entry that disappears between listing and evaluation counts as a
                    // non-match, not as an error.
                    atts = getAttributes(relname, getformatch);
                } catch (NameNotFoundException nne) {
                    // the entry is not there, so it cannot match
                    return null;
                }
            }

            //
            // see if the filter is true for the attributes
            //
            if (filter.evaluate(
                GenericSearchEnumeration.this.getBaseNames(targetRDN),
                GenericSearchEnumeration.this.useCaseSensitiveNames, atts))
            {
                /* Get the list of attributes we're required to retrieve */
                String [] req =
                    GenericSearchEnumeration.this.getRequiredAttributes();

                //
                // if we don't match the count, then we need to expand this
                // search
                //
                if (getformatch != null &&
                    (req == null || getformatch.length < req.length)) {

                //
                // If the user wants attributes which we don't
                // need for the filter, then refetch the attributes
                //
                System.err.println("getting extra");
                try {
                    atts = getAttributes(relname,
                        GenericSearchEnumeration.this.getforresult);
                } catch (NameNotFoundException nne) {
                    // the entry is not there, so it cannot match
                    return null;
                }
                }

                //
                // Now return the result
                //
                this.fullRes =
                    new SearchResult(
                        fullname.toString(),
                        ncp.getClassName(),
                        getObject(),
                        atts);

            }

            return fullRes;
        }

        /**
         * Gets the attributes of the given node
         *
         */
        Attributes getAttributes(Name name, String [] attrIDs)
            throws NamingException
        {
            //
            // Note if we have already grabbed the attributes or
            // if we know the object already
            //
            if (relRes != null)
            {
                // Attributes from the listing are reused only if they contain every requested ID.
                Attributes answer = relRes.getAttributes();

                //
                // return the attributes if they're already loaded;
                // attrIDs == null returns whatever is loaded, otherwise
                // every requested attribute has to be present
                //
                if (attrIDs == null && answer != null )
                    return answer;

                for( int i = 0; answer != null && i < attrIDs.length; i++ )
                    if ( null == answer.get( attrIDs[i] ) )
                        answer = null;

                if (answer != null)
                    return answer;
            }

            //
            // if we know we have a context, return those attributes
            //
            if (ctx != null) {
                //
                // the object is a context itself, so ask it for its
                // own attributes
                //
                return ctx.getAttributes(
                    "", attrIDs);
            } else {

                //
                // if the object can describe itself as attributes,
                // ask it for them
                //
                Object o = getObject();
                // Objects that are not contexts can supply their own attributes without a round
                // trip to the parent.
                if (o instanceof Attributisable) {
                    return ((Attributisable) o).toAttributes(attrIDs);
                } else {

                    //
                    // dispatch off to the parent context using the
                    // indicated name
                    //
                    return parent.getAttributes( name, attrIDs );
                }
            }
        }

        public void close()
            throws NamingException
        {
            if (enm != null)
                enm.close();
        }
    }

    /**
     * Enumerates the databindings (and listings) of a context within the tree
     * structure.
     *
     */
    public class SearchNodeEnumeration
        extends BaseListEnumerator
    {
        NamingEnumeration enm;
        DirContext ctx;
        Name name;

        public SearchNodeEnumeration(DirContext ctx, Name name)
            throws NamingException
        {
            this.ctx = ctx;
            this.name = name;
            if (ctx != null) {
                // listBindings returns the objects, which are needed to read attributes or return
                // objects. list is the cheaper choice otherwise.
                enm = (needBindings) ? ctx.listBindings("") : ctx.list("");
            }
        }

        public boolean hasMore() throws NamingException {
            return (enm != null && enm.hasMore());
        }

        public Object next() throws NamingException {
            if (enm == null)
                throw new NoSuchElementException();

            NameClassPair ncp =
                (NameClassPair) enm.next();
            // Each child's node gets this node's full name as its parent path.
            return new SearchNode(ctx, name, ncp);
        }

        public void close() throws NamingException {
            // enm is null when the node has no context, so close assumes listing actually
            // happened.
            enm.close();
        }
    }
}
