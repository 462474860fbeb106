package com.jalnotor.jndi.toolkit.provider;

import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * 
 * Simple Continuation class for use by SingleLevelContexts (or below).
 * Gives accesss to most common information required by
 * some operations.<p>
 *
 * This class can pick up attributes from the CPE in the following cases:<ul>
 *
 * <li>The resolved object of the CPE is a DirContext, or a reference
 *     with a single "nns" address whose content is a DirContext<br>
 *     The attributes of that context are used.
 * <li>The CPE contains an alternate name context which is a DirContext and an alternate name<br>
 *     The attributes of the alternate name in that context are used.
 *</ul>
 */

public class SimpleContinuation implements Continuation {

    /**
     * Parameter types for the (String) constructor that getSimpleException looks up by reflection.
     */
    private static Class stringConstructorSignature[] = {
	String.class
    };

    private CannotProceedException cpe;

    Attributes attrs;
    boolean attrsLoaded;
    
    /**
     * Constructs a SimpleContinuation instance.
     */
    public SimpleContinuation(CannotProceedException cpe) { 
	this.cpe = cpe;
    }

    public CannotProceedException getCannotProceedException() {
	return cpe;
    }

    /**
     * Construct an instance of a given NamingException class.  Ignores any
     * possible reflection errors.
     *@param e class to create
     *@param message explanation, or null
     *@return e instance
     */
    
    public NamingException getSimpleException(Class e, String message) {
	// Stays null if e cannot be instantiated or has no public (String) constructor, because
	// reflection errors are swallowed.
	NamingException e2 = null;
	try {
	    if (message == null) {
		e2 = (NamingException) e.newInstance();
	    }
	    else {
		e2 = (NamingException) e.getConstructor(stringConstructorSignature).
		                         newInstance(new Object[] { message });
	    }
	}
	catch(Exception ex) {}
	return e2;
    }

    /**
     * Construct an instance of a given NamingException class.  Ignores any
     * possible reflection errors.
     *@param e class to create
     *@return e instance
     */
    public NamingException getSimpleException(Class e) {
	return getSimpleException(e, null);
    }

    public NamingException getSimpleException(Class e, String message,
					      Name resolved,
					      Name remaining) {
	NamingException nex = getSimpleException(e, message);
	nex.setResolvedName(resolved);
	nex.setRemainingName(remaining);
	return nex;
    }

    public Attributes getAttributes() {
	// The cached value is returned only when attrsLoaded is set. Otherwise the attributes are
	// fetched again on every call.
	if (attrsLoaded) {
	    return attrs;
	}
	if (cpe == null) {
	    attrs = null;
	    return null;
	}
	try {
	    Object target = cpe.getResolvedObj();
	    Context altRef = cpe.getAltNameCtx();
	    Name altName = cpe.getAltName();

	    // Checking for reference that looks like junction
          
            if (target != null && (target instanceof Reference) && 
		(((Reference)target).size() == 1)) {
		RefAddr addr = ((Reference)target).get(0);
		if ("nns".equals(addr.getType())) {
		    target = addr.getContent();
		    // The trailing empty component marks the junction, so [x, ""] is trimmed to [x] before
		    // it is used in the alternate context.
		    if (altName != null && !altName.isEmpty() && 
			altName.get(altName.size()-1).length() == 0) {
			altName = altName.getPrefix(altName.size()-1);
		    }
		}
	    }

            // The target's own attributes, fetched with the empty name, take precedence over the
            // alternate-name lookup.
            if (target != null && (target instanceof DirContext)) {
		attrs = ((DirContext)target).getAttributes("");
		return attrs;
	    }
         
            if (altRef != null && altName != null && (altRef instanceof DirContext)) {
		attrs = ((DirContext)altRef).getAttributes(altName);
		return attrs;
	    }
	}
	catch(NamingException e) {}
	attrs = null;
	return null;
    }

    public Attribute getAttribute(String attrID) {
	// The call to getAttributes() assigns attrs before it is read.
	return (getAttributes() == null) ? null : attrs.get(attrID);
    }

    public String toString() {
	if (cpe == null) {
	    return "SimpleContinuation(null)";
	}
	return "SimpleContinuation(" + cpe.getMessage() + ")";
    }
}
