/*
 * Three String-returning operations: one listing call and two synchronise calls, one of which
 * takes an integer mode.
 */
package com.jalnotor.tta.common.soap;

public interface IArray
{
	String		arraylist();
	
	String		synchronise(
					String		sessionId,
					String		targetEnsId,
					int			mode);
	
	String		synchroniseLocal(
					String		primaryId,
					String		secondaryId);
	
}
