package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.Map;
import java.util.function.Function;

/**
 * A general interface for soap replies
 */
public interface Reply {
	/**
	 * Adds unwrapped text with no checking to the current position of the stream
	 * 
	 * @param data
	 *            String to be written
	 * @throws SOAPCallException
	 *             If unable to write to stream
	 */
	public void write(String data) throws SOAPCallException;

	/**
	 * Adds formatted text to the current position of the stream where special characters are escaped and the leading tag
	 * is formated. Should be used to write tags without attributes or whose values need special processing. Should mostly be
	 * used internally to format a tag's data.
	 * 
	 * @param data
	 *            String to be added to stream
	 * @throws SOAPCallException
	 *             If unable to add data for any reason
	 */
	public void markup(String data) throws SOAPCallException;

	/**
	 * Adds an attribute to the next element in the stream
	 * 
	 * @param element
	 *            String name of attribute
	 * @param attribute
	 *            String value of attribute
	 * @throws SOAPCallException
	 *             If unable to add data for any reason
	 */
	public void attribute(String element, String attribute) throws SOAPCallException;

	/**
	 * Marks the begining of a response. Sets up headers and envelope data. Also initilizes document type specific needs
	 */
	public void startResponse();

	/**
	 * Marks the end of a response. Can be used to release internal resources
	 */
	public void endResponse();

	/**
	 * Adds a element to the response.
	 * 
	 * @param element
	 *            String element name
	 * @param data
	 *            data to be wrapped.
	 * @throws SOAPCallException
	 *             If unable to write data
	 */
	public void element(String element, Object data) throws SOAPCallException;

	/**
	 * Starts a new set of tags
	 * 
	 * @param element
	 *            String name
	 * @throws SOAPCallException
	 *             If unable to write data
	 */
	public void startElement(String element) throws SOAPCallException;

	/**
	 * Starts a new set of tags with CDATA data
	 * 
	 * @param element
	 *            String name
	 * @param data
	 *            String to be cdata'ed
	 * @throws SOAPCallException
	 *             If unable to write data
	 */
	public void startElement(String element, String data) throws SOAPCallException;

	/**
	 * Ends a set of elements
	 * 
	 * @param element
	 *            String name
	 */
	public void endElement(String element);

	/**
	 * CDATA is added to document element. A simplified method to add cdata sections
	 * 
	 * If no named element is supplied just a plain cdata section is added.
	 * 
	 * @param element
	 *            String name of element to be written
	 * @param data
	 *            String to be added to cdata section
	 * @throws SOAPCallException
	 *             If unable to write data
	 */
	public void cdataElement(String element, String data) throws SOAPCallException;

	/**
	 * Add CDATA data to the previous element. Data is rendered with ]] replaced with ]] and >.
	 * 
	 * @param data
	 *            String to be CDATA'ed
	 * @throws SOAPCallException
	 *             If unable to write data
	 */
	public void cdata(String data) throws SOAPCallException;

	/**
	 * Get of element handlers in document for element. Handlers can be added via Reply.getElementHandlers
	 * 
	 * @return Map<String,Function<Object,String>>
	 */
	public Map<String, Function<Object, String>> getElementHandlers();

	/**
	 * Set Element as an array. Must be called to denote the encosing element contains a set of arrays
	 */
	public default void setAsArray() {
		// Do Nothing
	}

	/**
	 * Return the response
	 * 
	 * @return the Document as a string
	 */
	@Override
	public String toString();

	/**
	 * Return pretty print flag
	 * 
	 * @return boolean TRUE is true format the document before sending.
	 */
	public boolean getPrettyPrint();

	/**
	 * Set the pretty print flag
	 * 
	 * @param prettyPrint
	 *            boolean True format the document before sending, False do not.
	 */
	public void setPrettyPrint(boolean prettyPrint);
}
