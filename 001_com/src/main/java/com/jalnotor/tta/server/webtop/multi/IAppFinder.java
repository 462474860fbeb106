package com.jalnotor.tta.server.webtop.multi;

import java.util.Vector;

import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Lets the multi container collect applications from different sources.
 * This interface is in two parts - one for the generation of a logged-in
 * user's webtop and one for the administrator tool.
 */
public interface IAppFinder {
	/** finds the name of the webtop object */
	public String getName();

	/**
	 * Finds the application names reachable by a logged-in user.
	 * @param ctx the root context for the user tree
	 * @param username the name of the object the webtop is built for
	 * @param user the attributes of that object
	 * @param credetialsname the name of the logged-in user
	 * @param credentialsdesc additional data about the login
	 * @return the Vector of names that is reachable or null if this
	 * finder shouldn't be reporting.
	 * @exception Exception is logged and produces an empty list.
	 */
	public Vector loggedInWebtop(DirContext ctx, String username, Attributes user,
		String credetialsname, String credentialsdesc) throws Exception;

	/**
	 * Returns the list of application names that should be returned for each
	 * object.
	 * @param ctx the root context for the user tree
	 * @param objectName the name of the object
	 * @param user the attributes of that object
	 * @return the Vector of Name, or null if this finder shouldn't be
	 * reporting for that object.
	 * @exception Exception is logged and produces an empty list.
	 */
	public Vector objectWebtop(DirContext ctx, String objectName, Attributes user) throws Exception;
}
