package com.jalnotor.tta.server.login;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * This is a basic interface for a class that is optionally provided by a host
 * product to compute the name displayed to the user.
 *
 */
public interface IDisplayNameLogic {
	/**
	 * Calculates the display name.
	 *
	 * @param ctx  
	 *            Directory context.
	 * @param connectionId
	 *            The connection id.
	 * @return Returns the display name.
	 * @throws NamingException
	 *             Thrown when unable to calculate the name.
	 */
	String calculateDisplayName(DirContext ctx, String connectionId) throws NamingException;
}
