package com.jalnotor.tta.common.soap;

import java.util.Vector;

/**
 * Both spellings of getBobsSKIDMark must stay, because SOAP method names are case-sensitive.
 */
public interface ISkid
{
	Vector getBobsSKIDMark(
				byte[]	bytes,
				String	fid);

	/**
	 * Same as getBobsSKIDMark, with the method name spelled in a different case
	 */
	Vector getBobsSkidMark(
							byte[]	bytes,
							String	fid);
	
		
	/**
	 * Authenticates the given MAC
	 */   
	Boolean authenticateAlicesMAC(Vector mac);

}
