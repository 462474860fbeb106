/*
 * The single operation, uptime, takes a guid and returns a String.
 */
package com.jalnotor.tta.common.soap;

public interface IQuery
{
	String    uptime(String guid);
	   
}
