/*
 * Shared names for the XML protocol: element and attribute names read from or written to packets,
 * and the packet type values checked by the parser, the task and the outgoing builder.
 */
package com.jalnotor.tta.server.server.xml;

public class XMLConstants {
	public final static String PROTOCOL_XML 		= "XML";
	
	// xml packet fields 
	public final static String TYPE 				= "type";
	public final static String TOKEN 				= "token";
	public final static String DATA 				= "data";
	public final static String URL 					= "url";
	public final static String TARGET 				= "target";
	public final static String EXCEPTION 			= "exception";
	public final static String KEEPALIVE_TIME       = "keepalivetime";
	
	// xml packet types
	public final static String INIT 				= "init";
	public final static String KEEPALIVE 			= "keepalive";
	public final static String REQUEST 				= "request";
	public final static String RESPONSE 			= "response";
	public final static String EVENT 			    = "event";
	public final static String ERROR 	      		= "error";
	
	/**
	 * Maximum number of characters, brackets included, that XMLMessageConnect reads for the length
	 * header, so at most six digits fit.
	 */
	public final static int MAX_LENGTH_LIMIT = 8;
}
