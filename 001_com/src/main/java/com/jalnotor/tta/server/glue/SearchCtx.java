package com.jalnotor.tta.server.glue;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;

/**
 * Holds the input, limits and resume state of one search; the stored enumeration is replaced after
 * each batch so the search can continue later.
 */
public class SearchCtx extends ObjectsCtx implements ISearchCtx {
    private boolean downwards = true;
    private int depth = 1;
    private int syntax;
    private String spec;
    private Object[] args;
    private String[] desiredAttrs;
    private NamingEnumeration enm;
    /**
     * -1 means no limit on how many results a single call returns.
     */
    private int numberDesired = -1;
    private int timeLimit;
    private int countLimit;
    private boolean retobj;
    private boolean deref;
    private DirContext rootCtx;
    
    public SearchCtx (Object pipeline, DirContext ctx, boolean relative, 
	    String canonicalName, boolean downwards, int depth, int nameSyntax, int syntax, 
            String spec, Object[] args, String[] desiredAttrs, 
            NamingEnumeration enm, int numberDesired,
            int timeLimit, int countLimit, boolean retobj, boolean deref ) {
	super( pipeline, ctx, relative, canonicalName, nameSyntax );
	this.downwards = downwards;
	this.depth = depth;
	this.syntax = syntax;
	this.spec = spec;
	this.args = args;
	this.desiredAttrs = desiredAttrs;
	this.enm = enm;
	this.numberDesired = numberDesired;
	this.timeLimit = timeLimit;
	this.countLimit = countLimit;
	this.retobj = retobj;
	this.deref = deref;
    }

    public int getEstimatedNumberExist() {
        return getResultCount();
    }

    /**
     * @return Returns the depth.
     */
    public int getDepth() {
        return depth;
    }

    /**
     * @return Returns the downwards.
     */
    public boolean isDownwards() {
        return downwards;
    }

    /**
     * @return Returns the syntax.
     */
    public int getSearchSyntax() {
        return syntax;
    }

    /**
     * @return Returns the spec.
     */
    public String getSearchSpec() {
        return spec;
    }

    /**
     * @return Returns the args.
     */
    public Object[] getSearchArgs() {
    	return args;
    }
    
    /**
     * @return Returns the desiredAttrs.
     */
    public String[] getDesiredAttribNames() {
        return desiredAttrs;
    }

    /**
     * @return Returns the enm.
     */
    public NamingEnumeration getSuspendedNamingEnumeration() {
        return enm;
    }

    /**
     * @param enm The enm to set.
     */
    public void setSuspendedNamingEnumeration(NamingEnumeration enm) {
        this.enm = enm;
    }

    /**
     * Reports true while the saved enumeration has more elements; a runtime failure such as a null
     * enumeration is reported as no more results.
     */
    public boolean hasMoreResults(){
        // be optimistic
        boolean ret = true;
        try {
            ret = enm.hasMoreElements();
        } catch (RuntimeException e) {
            // something goes wrong. 
            // we do not care
            ret = false;
        }
        return ret;
    }
    /**
     * @return Returns the numberDesired.
     */
    public int getNumberDesired() {
    	return numberDesired;
    }
    
    /**
     * @return Returns the timeLimit.
     */
    public int getTimeLimit() {
        return timeLimit;
    }

    /**
     * @return Returns the countLimit.
     */
    public int getCountLimit() {
        return countLimit;
    }

    /**
     * @return Returns the retobj.
     */
    public boolean getReturningObjFlag() {
        return retobj;
    }

    /**
     * @return Returns the deref.
     */
    public boolean getDerefLinkFlag() {
        return deref;
    }
    
    /**
     * Get the root context for this operation. Only make sense during recursive search.
     * @return root context.
     */
    public DirContext getRootContext() {
    	return rootCtx;
    }
    
    /**
     * Set the root context of the current search.
     * @param ctx the root context.
     */
    public void setRootContext(DirContext ctx) {
    	this.rootCtx = ctx;
    }
}
