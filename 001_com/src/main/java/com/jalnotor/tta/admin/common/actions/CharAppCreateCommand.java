package com.jalnotor.tta.admin.common.actions;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * A create command that also sets 25 lines for ANSI terminal types.
 */
public class CharAppCreateCommand extends CreateCommand {

	private static final String ANSI_LINE_VALUE = "25";

	public void execute() throws Exception {
		super.execute();
	}

	/**
	 * The lines value is only forced when the caller left it unset. An explicit caller value is
	 * never overridden, but a value filled in by the defaults is.
	 */
	protected void setDefaults() {
		// remember whether the lines value was unset before
		// the super class fills in the defaults
		int doAnsiSet = 0;
		if (attributes.get("scottalines") == null) {
			doAnsiSet = 1;
		}
		super.setDefaults();

		// if the terminal type is ANSI, then set the lines appropriately
		if (doAnsiSet != 0) {
			Attribute ttype = attributes
					.get("scottaterminaltype"), lines = attributes
					.get("scottalines");

			if ((ttype != null) && (lines != null)) {
				try {
					String type = (String) ttype.get(0);
					if (type.equalsIgnoreCase("ansi")
							|| type.equalsIgnoreCase("scoansi")) {
						// then this type is saying it wants 25 lines
						lines.remove(0);
						lines.add(ANSI_LINE_VALUE);
					}
				} catch (NamingException ne) {
					// just ignore it
				}
			}
		}
	}
}
