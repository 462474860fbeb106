package com.jalnotor.tta.admin.common.actions;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Validates an object that already exists, taking its object class from the directory rather than
 * from the supplied attributes.
 */
public class CheckAttNamesCommand extends ValidateObjectCommand {
	// Makes data available to be used in setObjectClass() method.
	Attributes atts;

	public void execute() throws ValidationFailedException {
		try {
			// On a naming failure the error is passed on and setObjectClass does not run.
			atts = ctx.getAttributes(dn.toString());
		} catch (NamingException e) {
			atts = null;
			throw new IllegalStateException("Could not read attributes of " + dn, e);
		}

		super.execute();
	}

	void setObjectClass() {
		attributes.put(atts.get(OBJECTCLASS));
	}
}
