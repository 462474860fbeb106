package com.jalnotor.tta.server.server.soap;

import java.util.StringTokenizer;

/**
 * Identifies a session in a SOAP message. The identifier is either a
 * cookie or a session id, optionally followed by ":" and a numeric view
 * number. A cookie has one more ':'-separated part than a session id; the
 * session id is the part of the cookie after its first ':'.
 */
public class SessionIdentifier {
	private static final String NOT_SET = "Not Set";
	private static final int COOKIE_WITH_VIEW = 5;
	private static final int SESSIONID_WITH_VIEW = 4;
	
	private String m_Cookie = ""; 
	private String m_Id = "";
	private String m_Identifier = "";
	private String m_View = "";
	private boolean m_IsCookie;

	/**
	 * Create a session identifier from its parts; the combined identifier is left unset.
	 */
	public SessionIdentifier(String cookie, String sessionId, String view) {
		m_Cookie = cookie;
		m_Id = sessionId;
		m_View = view;
		m_IsCookie = m_Cookie!=null && m_Cookie.length()>0;
		
		// Built from parts, the combined identifier is the NOT_SET marker rather than a real
		// identifier.
		m_Identifier = NOT_SET;
	}

	public SessionIdentifier(String identifier, boolean isCookie) {
		m_Identifier = identifier;
		m_IsCookie = isCookie;
		
		// A null or empty identifier leaves cookie, id and view as empty strings.
		if( m_Identifier!=null && m_Identifier.length()>0 ) {
			parse();
		}		
	}

	private void parse() {
		// Example: cookie "a:b:c:d:7" gives cookie "a:b:c:d", id "b:c:d" and view "7"; session id
		// "b:c:d:7" gives id "b:c:d" and view "7".
		int size = m_IsCookie ? COOKIE_WITH_VIEW : SESSIONID_WITH_VIEW;
		StringTokenizer st = new StringTokenizer(m_Identifier, ":");
		int count = st.countTokens();
		if ( count == size) {
			int i = m_Identifier.lastIndexOf(":");
			if (m_IsCookie) {
				m_Cookie = m_Identifier.substring(0, i);
				// To get the ID from the cookie find the ':' and skip over it.
				m_Id = m_Cookie.substring(m_Cookie.indexOf(":") + 1);
			}
			else {
				m_Id = m_Identifier.substring(0, i);
			}
			
			m_View = m_Identifier.substring(i + 1);
			
			// This will verify that this is infact a number and if not will set it to null.
			try {
				Integer.parseInt(m_View);
			}
			catch (NumberFormatException e) {
				// A non-numeric view becomes null, but the id and cookie are still set.
				m_View = null;
			}
			
		} else if (count == (size - 1)) {
			if (m_IsCookie) {
				m_Cookie = m_Identifier;
				// To get the ID from the cookie find the ':' and skip over it.
				m_Id = m_Cookie.substring(m_Cookie.indexOf(":") + 1);
			}
			else {
				m_Id = m_Identifier;
			}
			m_View = null;
			
		} else if (count == 1) {
				m_Id = m_Identifier;
		}
	}
	
	public String getCookie() {
		return m_Cookie;
	}
	
	public String getIdentifier() {
		return m_Identifier;
	}
	
	public String getSessionId() {
		return m_Id;
	}
	
	public String getViewId() {
		return m_View;
	}
	
	public boolean isCookie() {
		return m_IsCookie;
	}
}
