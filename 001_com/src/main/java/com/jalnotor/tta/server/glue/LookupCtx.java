/*
 * Lookup context: ObjectCtx plus the alias and literal flags, the requested attribute names, and
 * the parent name that LookupAsadOp sets after each lookup.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadObject;

import javax.naming.directory.DirContext;

public class LookupCtx extends ObjectCtx implements ILookupCtx
{
    private boolean followAlias, literalOnly;
    private String[] attributes;
    private String   parentName;

    public LookupCtx(Object source, DirContext userContext, boolean peer, String FQName, int infolevel,
            boolean followAlias, boolean literalOnly, String[] attributes)
    {
        super(source, userContext, peer, FQName, infolevel);

        this.followAlias = followAlias;
        this.literalOnly = literalOnly;
        this.attributes = attributes;
    }

    public void setParentName(String parentName)
    {
        this.parentName = parentName;
    }

    public boolean followAlias()
    {
        return followAlias;
    }

    public boolean literalOnly()
    {
        return literalOnly;
    }

    public String getParentName()
    {
        return parentName;
    }

    /**
     * Unlike ObjectCtx, this dumps without a null check, so addObject has to have run before it is
     * called.
     */
    public AsadObject getResultObject()
    {
        return currentObject.dump();
    }

    /**
     * Returns the array given to the constructor; LookupAsadOp builds an extended copy rather than
     * changing it.
     */
    public String[] getDesiredAttribNames()
    {
        return attributes;
    }

}
