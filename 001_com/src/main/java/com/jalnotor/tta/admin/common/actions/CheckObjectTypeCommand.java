package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.tta.admin.common.CCToolkit;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Given a dn, and types, filter dns that don't match these types. 
 *
 */

public class CheckObjectTypeCommand extends BaseCommand {
	private final static String TYPES = "types";

	public void execute() throws Exception {

		// get arguments
		Vector dns = new Vector();
		Vector types = new Vector();
		Vector filteredDns = new Vector();

		// The arguments are tag/value pairs, and tags other than "types" and "dn" are ignored.
		for (int i = 0; i < arguments.length; i++) {
			String tag = (String) arguments[i++];
			if (tag.equals(TYPES)) {
				types.addElement(arguments[i]);
			} else if (tag.equals("dn")) {
				dns.addElement(arguments[i]);
			}
		}

		// do the search, using filter to return those we need
		Enumeration elements = dns.elements();

		CompositeNameParser cnp = null;
		NameParser cxnp = null;

		while (elements.hasMoreElements()) {
			String dn = (String) elements.nextElement();

			Name compositeDn = null;

			// catch composite names
			if (dn.startsWith("...")) {
				if (cnp == null) {
					cnp = new CompositeNameParser();
				}
				compositeDn = cnp.parse(dn);
			} else {
				if (cxnp == null) {
					cxnp = ctx.getNameParser("");
				}
				compositeDn = cxnp.parse(dn);
			}

			try {
				ctx.lookup(compositeDn);
			} catch (NameNotFoundException e) {
				// One missing dn fails the whole command, unlike the existence check, which only
				// collects missing dns.
				throw new NoSuchObjectException("Couldn't find this object", dn);
			}

			if (!checkNameType(compositeDn, types)) {
				filteredDns.addElement(dn);
			}
		}

		// result is all dns that DON'T match on any type
		setResult(filteredDns);
	}


	// checks to see if the DN is of any of the supplied types
	// returns true if dn has any of the types supplied
	boolean checkNameType(Name name, Vector types) throws NamingException {

		if (types.contains(CCToolkit.makeDirObject(name, ctx, null).getTTAObjectType())) {
			return true;
		}

		// we never got a result, so we didn't match
		return false;
	}
}
