package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.common.jndi.provider.tokencache.TokencacheAccessor;

import java.util.ArrayList;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * Lists the Tokencache DB entries
 */

public class TokencacheListCommand
	extends
		BaseCommand {
	private boolean creationTime;

	private boolean singleUser;

	private String username;

	/**
	 * Extracts any configlist elements and separate them into usable variables.
	 * If more args are added just scan through them here.
	 * 
	 * @param arg0
	 */
	protected void getCommandLineArgs (String[] arg0) throws NamingException {

		for (int i = 0; i < arg0.length; i++) {
			// Matching ignores case; "singleuser" consumes the next element as the username.
			String thisarg = arg0[i].toLowerCase ( );
			if (thisarg.equals ("creationtime")) {
				creationTime = true;
			}
			if (thisarg.equals ("singleuser")) {
				username = arg0[++i];
				singleUser = true;
			}
		}
	}

	public void setParams (Object[] params) throws Exception {

		// See if we are getting a config list of parameters
		for (int i = 0; i < params.length; i++) {
			if (((String) params[i]).equals ("*configlist")) {
				// Process config list
				getCommandLineArgs ((String[]) params[++i]);
			}
		}
	}

	public void execute () throws Exception {

		// Vector to collect responses.
		Vector messages = new Vector ( );
		try {
			ArrayList usernames = null;
			if (singleUser) {
				usernames = TokencacheAccessor.listTokens (username, creationTime);
			} else {
				usernames = TokencacheAccessor.listUsernames (creationTime);
			}
			// The result is one element per entry returned by the accessor.
			for (int i = 0; i < usernames.size ( ); i++) {
				messages.addElement (usernames.get (i));
			}
		} catch (Exception ex) {
			// On failure the result holds "failure" followed by the exception message.
			messages.addElement ("failure");
			messages.addElement (ex.getMessage ( ));
		}

		this.setResult (messages);
	}

}
