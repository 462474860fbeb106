package com.sun.jndi.nis;

import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * NIS bootparams Context implementation.
 *
 * Handling of special attributes cn and bootParameter is the only
 * difference between this and vanilla NISCtx.
 */
final class NISCtxBootparams extends NISCtx {

    /* member data */
    String[] bootparamsAttrIds = {"cn", "bootParameter"};

    /* ----------------------- constructors ------------------------- */

    NISCtxBootparams() {
	super();

	// objectclass comes from NISCtx; bootparams entries carry this class as well.
	objectclass.add("bootableDevice");
    }

    /* --------------------- public interface ------------------------- */

    public Attributes getAttributesFromEntry(String name, String entry, 
					     String attrIds[])
	throws NamingException
    {
	// construct from entry
	Attributes attrs =  new BasicAttributes(true);
	
	// A null attrIds asks for every attribute; an empty array asks for none.
	boolean getallattrs = (attrIds == null);
	boolean getbootparam = true;
	
	// see if anything is needed at all
	if (!getallattrs && attrIds.length == 0)
	    return(attrs);

	// if an attribute is not needed, set its flag

	if (!getallattrs && findId(attrIds, bootparamsAttrIds[0]) < 0)
	    getbootparam = false;

	if (getbootparam) {
	    // cn holds the map key, the name, not anything parsed from the entry.
	    attrs.put(bootparamsAttrIds[0], name);
	}

	if (getallattrs || findId(attrIds, bootparamsAttrIds[1]) >= 0) {
	    // The entry is split on whitespace, one value per token. For example, "root=a:/x
	    // swap=b:/y" gives two values.
	    StringTokenizer tok = new StringTokenizer(entry);
	    Attribute attr = new BasicAttribute(bootparamsAttrIds[1]);
	    while (tok.hasMoreElements()) {
		attr.add(tok.nextElement());
	    }
	    // An entry with no tokens leaves bootParameter out instead of adding an empty attribute.
	    if (attr.size() > 0)
		attrs.put(attr);
	}	    

	// if asked for explicity...

	if (getallattrs || findId(attrIds, "nisMapEntry") >= 0) {
	    attrs.put("nisMapEntry", entry);
	}

	if (getallattrs || findId(attrIds, "nisMapName") >= 0) {
	    attrs.put("nisMapName", realMapname);
	}

	if (getallattrs || findId(attrIds, "objectClass") >= 0) {
	    attrs.put(objectclass);
	}

	return attrs;
    }

    /*
     * Maps user's view of bootparams namespace to real, NIS-specific Context
     */
    void initMapname(String name) {
	// The name argument is ignored; both map names are always "bootparams".
	this.realMapname = "bootparams";
	this.mapname = "bootparams";
    }
    
    /*
     * Returns the ids of the special attributes of this context
     */
    // redefinition
    String[] getIDs() {
	// This returns the instance's own array, so changes by a caller affect this context.
	return bootparamsAttrIds;
    }
}
