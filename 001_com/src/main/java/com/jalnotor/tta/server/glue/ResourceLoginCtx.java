/*
 * Extends the base login context with a resource identifier, which the constructor stores after
 * passing the other five values to the superclass, and which getResourceID returns unchanged.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadBinary;

import javax.naming.directory.DirContext;

public class ResourceLoginCtx extends BaseLoginCtx implements IResourceLoginCtx {
    String resourceID;
    public ResourceLoginCtx(DirContext ctx, boolean relative, 
	    String canonicalName, int syntax, AsadBinary name, 
	    String resourceID ) {
	super(ctx, relative, canonicalName, syntax, name);
	this.resourceID = resourceID;
    }

    /* (non-Javadoc)
     * @see com.jalnotor.tta.server.glue.IResourceLoginCtx#getResourceID()
     */
    public String getResourceID() {
	return resourceID;
    }

}
