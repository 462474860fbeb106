package com.jalnotor.tta.server.loadbalancing.common;

import javax.naming.NamingException;

/**
 * Interface to enumerating and obtaining launch candidates for resolving host for launch.
 *
 */
public interface ILaunchEnumeration
{
	/**
	 * Determine if there are any further launch candidates that can be obtained from this enumeration.
	 *
	 * @param cause the reason the hasMoreElements is being invoked. Implementors should decide if the cause method argument is severe enough to prompt an action (e.g. throwing) of the cause
	 * 
	 * @return boolean indicating if there are any more candidates that can be returned
	 * 
	 * @throws NamingException if the cause is severe enough to stop the enumeration
	 */
	public boolean hasMoreElements(NamingException cause) throws NamingException;

	/**
	 * Obtain a launch candidate from this enumeration.
	 *
	 * @param cause the reason the nextElement is being invoked. Implementors should decide if the cause method argument is severe enough to prompt an action
	 * 
	 * @return LaunchCandidate the next launch candidate
	 * 
	 * @throws NamingException to indicate that the launch for which the enumeration was created should <b>not</b> be retried
	 */
	public LaunchCandidate nextElement(NamingException cause) throws NamingException;
}
