package com.jalnotor.tta.common.soap;

/**
 * Wraps SOAP errors. A controlled exception carries a type key and arguments, so the message text
 * is looked up later.
 */
public class SOAPCallException extends Exception {
	// define an id in case we want to serialise class
	private static final long serialVersionUID = 468270499135374830L;
	
	private Throwable realexception;
	String m_details;
	boolean m_controlled;
	String m_type;
	String[] m_args;
	boolean m_forwarded;
	String m_locale;
	String m_msg;

	// used to wrap another exception to proof up final exceptions in SOAP code
	public SOAPCallException(Throwable realexception, String msg) {
		super(msg);
		m_msg = msg;
		// Keeps the wrapped cause, which is returned by getRealException.
		this.realexception = realexception;
	}

	// these are used for controlled exceptions

	public SOAPCallException(String msg, String type_) {
		// no parameters - use the type as a key to find the msg
		// just pass on the minimal msg
		// app should now look for a message from a key
		m_details = msg;
		// Controlled constructors do not call super(msg), so getMessage() is null and m_details
		// holds the text.
		m_controlled = true;
		m_type = type_;
		// With no cause to wrap, the exception reports itself as the real exception.
		realexception = this;

	}

	public SOAPCallException(String type_) {
		// no parameters - use the type as a key to find the msg
		// just pass on the minimal msg
		// app should now look for a message from a key
		m_controlled = true;
		m_type = type_;
		realexception = this;

	}

	// used when filling params
	public SOAPCallException(String msg, String type_, String[] args_) {
		// just pass on the minimal msg
		// app should now look for a message from a key

		m_details = msg;
		m_controlled = true;
		m_type = type_;
		// Arguments are stored as given, for formatting the message found by type.
		m_args = args_;
		realexception = this;

	}

	public SOAPCallException(String type_, String[] args_) {
		// just pass on the minimal msg
		// app should now look for a message from a key

		m_controlled = true;
		m_type = type_;
		m_args = args_;
		realexception = this;

	}

	// used to catch a fault exception sent from one SOAP server to another
	// so we can forward faults down the chain of SOAP servers

	public SOAPCallException(String type_, String faultstring, boolean forward_) {
		// Forwarded faults keep the upstream fault string as their message.
		super(faultstring);
		m_msg = faultstring;
		m_type = type_;
		m_forwarded = forward_;
		realexception = this;

	}

	public Throwable getRealException() {
		return realexception;
	}

	public void setDetails(String details) {
		m_details = details;
	}

	public String getDetails() {
		return m_details;
	}

	public boolean isControlled() {
		return m_controlled;
	}

	public String getType() {
		return m_type;
	}

	public String[] getArguments() {
		return m_args;
	}

	public boolean getForwarded() {
		return m_forwarded;
	}

	public void setLocale(String locale_) {
		m_locale = locale_;
	}

	public String getLocale() {
		return m_locale;
	}

	/**
	 * Null unless the wrapping or forwarding constructor set it.
	 */
	public String getFaultString() {
		return m_msg;
	}
}
