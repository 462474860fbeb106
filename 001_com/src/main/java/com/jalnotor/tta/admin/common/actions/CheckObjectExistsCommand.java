/*
 * Returns the supplied names that do not exist: each "dn" argument is parsed, looked up, and kept
 * only when the lookup throws NameNotFoundException.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;

public class CheckObjectExistsCommand extends BaseCommand {

	public void execute() throws Exception {

		// get arguments
		Vector dns = new Vector();
		Vector filteredDns = new Vector();

		// Arguments alternate tag then value, and i is bumped inside the loop, so
		// {"dn","a","x","b"} yields only "a".
		for (int i = 0; i < arguments.length; i++) {
			String tag = (String) arguments[i++];
			if (tag.equals("dn")) {
				dns.addElement(arguments[i]);
			}
		}

		// do the search, find those we don't have
		Enumeration elements = dns.elements();

		CompositeNameParser cnp = null;
		NameParser cxnp = null;

		while (elements.hasMoreElements()) {

			String dn = (String) elements.nextElement();

			Name compositeDn = null;

			// catch composite names
			if (dn.startsWith("...")) {
				// Each parser is created once, on first need, and reused for later names.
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

			// Only NameNotFoundException counts as missing; other lookup failures propagate and
			// end the command.
			try {
				ctx.lookup(compositeDn);
			} catch (NameNotFoundException e) {
				filteredDns.addElement(dn);
			}
		}

		// result is all dns that ARENT there
		setResult(filteredDns);
	}
}
