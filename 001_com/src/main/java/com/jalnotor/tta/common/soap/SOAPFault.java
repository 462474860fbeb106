package com.jalnotor.tta.common.soap;

/**
 * Plain holder for a fault's code, string and details; all are null until set.
 */
public class SOAPFault {
	private String m_code;
	private String m_string;
	private String m_details;

	public SOAPFault() {
	}

	/**
	 * Sets the fault code for the <code>SOAPFault</code> object.
	 * 
	 * @see #getCode
	 */

	public void setCode(String code) {

		// The code is stored as given, with no check.
		m_code = code;

	}

	/**
	 * Sets the fault string for this SOAPFault object with the given
	 * string.
	 * 
	 * @param errorcode
	 *            a <code>String</code> giving an explanation of the fault
	 * @see #getString
	 */
	public void setString(String errorcode) {
		
		     // Note that this sets the fault string and not the code, despite the parameter name
		     // errorcode.
		     m_string = errorcode;

	}

	/**
	 * Sets this SOAPFault object with the given details string.
	 * 
	 * @see #getDetails
	 */

	public void setDetails(String string) {
		
		// Details are kept apart from the fault string.
		m_details = string;
	}

	/**
	 * Gets the fault code for this SOAPFault object.
	 * 
	 * @return a <code>String</code> with the fault code
	 * @see #setCode(String)
	 */
	public String getCode() {
		return m_code;

	}


	/**
	 * Gets the fault string for this SOAPFault object.
	 * 
	 * @return a <code>String</code> with the fault string
	 * @see #setString(String)
	 */
	public String getString() {
		return  m_string;

	}
	

	/**
	 * Gets the fault details for this SOAPFault object.
	 * 
	 * @return a <code>String</code> with the fault details
	 * @see #setDetails(String)
	 */
	public String getDetails() {
		return m_details;

	}

}
