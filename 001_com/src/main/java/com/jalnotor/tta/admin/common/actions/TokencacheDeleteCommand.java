package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.common.jndi.provider.tokencache.TokencacheAccessor;

import java.util.ArrayList;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class TokencacheDeleteCommand
	extends
		BaseCommand {
	private String username;

	private boolean deleteAll;

	/**
	 * Extracts any configlist elements and separate them into usable variables.
	 * If more args are added just scan through them here.
	 * 
	 * @param arg0
	 */
	protected void getCommandLineArgs (String[] arg0) throws NamingException {

		// "username" takes the next element as its value; if it is the last element, the index
		// goes out of range.
		for (int i = 0; i < arg0.length; i++) {
			if (arg0[i].equalsIgnoreCase ("username")) {
				i++;
				username = arg0[i];
			} else if (arg0[i].equalsIgnoreCase ("all")) {
				deleteAll = true;
			}
		}
	}

	public void setParams (Object[] params) throws Exception {

		// See if we are getting a config list of parameters
		for (int i = 0; i < params.length; i++) {
			// Every params element is cast to String, and the element after "*configlist" must be
			// a String[].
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
			// A username takes priority over "all"; with neither set, the result is an empty
			// Vector.
			if (username != null) {
				TokencacheAccessor.deleteToken (username);
			} else if (deleteAll) {
				ArrayList usernames = TokencacheAccessor.deleteTokens ( );
				for (int i = 0; i < usernames.size ( ); i++) {
					messages.addElement (usernames.get (i));
				}
			}
		} catch (Exception ex) {
			// On failure the result holds "failure" and then either "notexist" or the exception
			// message.
			messages.addElement ("failure");
			if (ex instanceof NameNotFoundException) {
				messages.addElement ("notexist");
			} else {
				messages.addElement (ex.getMessage ( ));
			}
		}

		this.setResult (messages);
	}

}
