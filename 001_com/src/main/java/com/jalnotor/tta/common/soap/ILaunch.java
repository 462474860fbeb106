package com.jalnotor.tta.common.soap;

public interface ILaunch
{
	/**
 	* Status reporting interface 
 	*/
	String		log(
					String		token,
					String		dsfile,
					String		cmd);					
	
	/**
     * Sent to TTA when launch is done
	 * @param token
	 * @param taskid
	 */
	String		launchComplete(
					String		token,
					String		applictionResult,
					String		taskid,
					String[]    parameters,
					int			exitValue,
					String		details);

}
