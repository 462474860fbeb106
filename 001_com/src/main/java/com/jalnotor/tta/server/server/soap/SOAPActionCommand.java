package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.soapcommands.WebtopSession;
import com.jalnotor.tta.server.soapcommands.WebservicesReply;

import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.SizeLimitExceededException;
import javax.naming.directory.SearchResult;

public class SOAPActionCommand {

	private ActionMap	m_actionMap;			// The ActionMap that called this association
	private String		m_actionName;			// The action name
	private Object[]	m_actionParameters;		// The action's parameters
	private Object		m_results;				// Action results

	private String		m_objectName;			// XML object name to use to encapsulate each returned item
	private int			m_objectLevel;			// Level in the object hierarchy at which to stop nesting elements

	private String		m_exclude;				// String in the output data that indicates that this result should not be printed
	private int			m_excludeWhere;			// THE_START or THE_END, indicates where m_exclude must match

	private boolean		m_bDoneObjectTag;		// Boolean indicating if we have entered an object in XML
	private boolean		m_bPrintCancel;			// Boolean indicating if we are handling the output from PrintCancel command

	protected static final String	sm_Available_roles = "Available roles:";
	protected static final String	sm_edited = ":edited";
	protected static final String	sm_END = "--- END ";
	protected static final String	sm_global = "global:";
	protected static final String	sm_License_summary = "License summary:";
	protected static final String	sm_License_usage_at = "License usage at: ";
	protected static final String	sm_List = "List";
	protected static final String	sm_Mode = "Mode:";
	protected static final String	sm_Architecture_code = "\nArchitecture code: ";
	protected static final String	sm_This_host = "\nThis host: ";
	protected static final String	sm_Product = "Product:";
	protected static final String	sm_SIGNED_MESSAGE = " SIGNED MESSAGE ---";
	protected static final String	sm_peak = "peak:";
	protected static final String	sm_Type = "Type ";

	// Parameter to setExclude()
	public static final int THE_START = 0;
	public static final int THE_END = 1;

	protected static final int LICNUMLEN = 29;		// Number of chars in a license number, including dashes
	protected static final int TIMESTAMPLEN = 19;	// Number of chars in a "YYYY/MM/DD HH:MM:SS" timestamp

	public SOAPActionCommand(ActionMap actionMap, String actionName, Object[] actionParameters) {
		m_actionMap = actionMap;
		m_actionName = actionName;
		m_actionParameters = actionParameters;

		// -1 means no object level, so a pending object element closes at whatever depth it is
		// reached.
		m_objectLevel = -1;
	}

	public ActionMap getActionMap() {
		return m_actionMap;
	}

	public String getActionName() {
		return m_actionName;
	}

	public Object[] getActionParameters() {
		return m_actionParameters;
	}

	public void setResults(Object obj) {
		m_results = obj;
	}

	public Object getResults() {
		return m_results;
	}

	public void setObjectName(String objName) {
		m_objectName = objName;
	}

	public void setObjectLevel(int objLevel) {
		m_objectLevel = objLevel;
	}

	public void setExclude(String exclude, int excludeWhere) {
		m_exclude = exclude;
		m_excludeWhere = excludeWhere;
	}

	public void setPrintCancel(boolean bPrintCancel) {
		m_bPrintCancel = bPrintCancel;
	}

	public Object postProcess(Object obj, WebservicesReply xml) throws Exception {
		return postProcess(obj, xml, 0, 0);
	}

	public void mapException(Exception e) throws SOAPCallException {
		// Only the service-verify action maps exceptions; for any other action this returns
		// without throwing.
		if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.SERVICEVERIFY ) ) ) {
			throw new SOAPCallException(e.getMessage(), "Server.Failed");
		}
	}

	/**
	 * Converts one action result into XML on xml and returns what is left for the caller: a blank
	 * WebservicesReply when the data was written as XML, otherwise text to append. level is the nesting
	 * depth inside Vectors and iteration is the index within the parent Vector.
	 */
	protected Object postProcess(Object obj, WebservicesReply xml, int level, int iteration) throws Exception {
		String str = "";
		boolean bProcessed = false;

		if (obj instanceof java.util.Enumeration) {
			bProcessed = doSearchResultEnum(obj, xml);
		}
		else if (obj instanceof javax.naming.directory.SearchResult) {
			bProcessed = doSearchResult(obj, xml);
		}
		else if (obj instanceof javax.naming.directory.Attributes) {
			bProcessed = doAttributes(obj, xml);
		}
		else if (obj instanceof javax.naming.directory.Attribute) {
			bProcessed = doAttribute(obj, xml);
		}
		else if (obj instanceof Exception) {
			throw new Exception( (Exception)obj );
		}
		else if (obj instanceof Vector) {
			// One-element array used as an out-parameter for the text doVector gathers.
			String[] x = new String[1];
			bProcessed = doVector(obj, x, xml, level);
			str = x[0];
		}
		else {
			// Toss out an empty result
			str = obj.toString();
			// An empty string is dropped only at the top level or as the first element of a
			// Vector. A later empty element falls through to the newline step and contributes
			// "\n".
			if ( (str != null) && (str.length() == 0) && ( (level == 0) || (iteration == 0) ) ) {
				bProcessed = true;
			}

			// Check for Print Status
			else if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.PRINTSTATUS ) ) ) {
				str = doPrintStatusCommand(str, xml);
			}

			else if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.VERSION ) ) ) {
				str = doVersionCommand(str, xml);
			}

			else if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.STATUS ) ) ) {
				str = doStatusCommand(str, xml);
			}

			else if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.TOKENCACHEDELETE ) ) ) {
				bProcessed = doTokencacheDeleteCommand(str, xml);
			}

			else if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.RENAME ) ) ) {
				bProcessed = true;	// Ignore data once we know the rename was successful
			}

			// Treat strings like license numbers or role lists as special cases.
			else if (looksLikeRoleList(str)) {
				bProcessed = doRoleList(str, xml);
			}
			else if (looksLikeLicenseNumber(str)) {
				bProcessed = doLicenseNumber(str, xml);
			}
			else if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.LICENSEQUERY ) ) ) {
				bProcessed = doLicenseQuery(str, xml);
			}
			else if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.LICENSESTATUS ) ) ) {
				bProcessed = doLicenseStatus(str, xml);
			}

			// Check for already-XML data
			else if ( (bProcessed) || (startsWithXMLTag(str)) ) {
				xml.markup(str);
				bProcessed = true;
			}

			// Catch -exclude if it was specified
			else if ( (m_exclude != null) && (
					( (m_excludeWhere == THE_START) && (str.startsWith(m_exclude)) ) ||
					( (m_excludeWhere == THE_END  ) && (str.endsWith(m_exclude  )) ) ) ) {
				// Matching output is replaced by a single space, not removed, and gets no trailing
				// newline.
				str = new String(" ");
			}

			// Check for a newline before adding one.
			else if ( (! str.startsWith("\n")) && (! str.endsWith("\n")) ) {
				str = str.concat("\n");
			}

			// Check for trailing "--- END xxx SIGNED MESSAGE ---" - add a new line after it
			if (str.indexOf(sm_END) >= 0) {
				if (str.indexOf(sm_SIGNED_MESSAGE) > 0) {
					str = str.concat("\n");
				}
			}
		}

		// If we have a pending Object Tag at this level, or no level at all, then close it
		if ( (m_bDoneObjectTag) && ( (m_objectLevel == -1) || (m_objectLevel == level) ) ) {
			xml.endElement(m_objectName);
			m_bDoneObjectTag = false;
		}

		// Return data to pass up to the caller
		if (bProcessed) {
			// doVector tests for WebservicesReply to tell written XML apart from text, so processed data
			// must never come back as a String.
			return new WebservicesReply();		// Return blank reply when the data was already processed
		}
		return str;
	}

	/**
	 * True for status strings such as "x not found", "x:edited" or "license ... success", which
	 * stand for the whole result.
	 */
	protected boolean statusTrap(Object obj) {
		if (! (obj instanceof String)) {
			return false;
		}

		String str = (String)obj;
		if ( (str.endsWith("not found")  ) ||
			 (str.endsWith(sm_edited)    ) ||
		     ( (str.startsWith("license")) &&
		       (str.endsWith("success")  ) ) ) {
			return true;
		}

		return false;
	}

	protected boolean doVector(Object obj, String[] x, WebservicesReply xml, int level) throws Exception {
		// Try to unpack the vector, consolidating all elements into a string
		String str = "";
		int i = 0;
		Object o;
		boolean bProcessed = false;

		// Don't process empty vectors
		if (((Vector<?>)obj).size() <= 0) {
			x[0] = str;
			return bProcessed;
		}

		// For Version, put surrounding tag in
		if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.VERSION ) ) ) {
			xml.startElement("version");
			bProcessed = true;
		}

		// For Status and Print Status, the elements are written as XML
		else if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.STATUS ) ) ) {
			bProcessed = true;
		}
		else if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.PRINTSTATUS ) ) ) {
			bProcessed = true;
		}
		else if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.ARRAYLISTBACKUPPRIMARIES ) ) ) {
			// These array actions return before the element loop, so statusTrap and the version
			// wrapper never apply to them.
			return doArrayListBackupPrimaries(obj, xml);
		}
		else if ( (m_actionName != null) && ( (m_actionName.equals( BaseActionMap.ARRAYREMOVEBACKUPPRIMARY ) ) ||
				 							  (m_actionName.equals( BaseActionMap.ARRAYADDBACKUPPRIMARY    ) ) ||
				 							  (m_actionName.equals( BaseActionMap.ARRAYEDITBACKUPPRIMARY   ) ) ) ) {
			return doArrayBackupPrimary(obj, xml);
		}
		else if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.ARRAYNEWSLAVE   ) ) ) {
			return doArrayNewSlave(obj, xml);
		}

		while (i < ((Vector<?>)obj).size()) {
			o = ((Vector<?>)obj).elementAt(i);
			// Only the first element is checked. A trapped status string marks the whole Vector as
			// processed and drops the remaining elements.
			if ( (i == 0) && (statusTrap(o)) ) {
				bProcessed = true;
				break;
			}

			// The post-increment passes 0 for the first element, which is what lets postProcess
			// drop an empty first element.
			o = postProcess(o, xml, level+1, i++);
			if (o instanceof WebservicesReply) {
				bProcessed = true;
			}
			else {
				str = str.concat( o.toString() );
				if (o instanceof Exception) {
					break;
				}
			}
		}

		// Finish up Version XML
		if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.VERSION ) ) ) {
			xml.endElement("version");
		}

		x[0] = str;
		return bProcessed;
	}

	protected boolean doAttributes(Object obj, WebservicesReply xml) throws javax.naming.NamingException, SOAPCallException {
		xml.startElement("entry");
		javax.naming.directory.Attributes attributes = (javax.naming.directory.Attributes)obj;
		javax.naming.NamingEnumeration<?> e1 = attributes.getAll();
		while (e1.hasMoreElements()) {
			Object o = e1.next();
			doAttribute( (javax.naming.directory.Attribute)o, xml);
		}
		xml.endElement("entry");
		return true;
	}

	protected boolean doAttribute(Object obj, WebservicesReply xml) throws javax.naming.NamingException, SOAPCallException {
		javax.naming.NamingEnumeration<?> e1 = ((javax.naming.directory.Attribute)obj).getAll();
		while (e1.hasMoreElements()) {
			String str = e1.next().toString();
			if (! str.equalsIgnoreCase("not found")) {
				// The object element is opened lazily, only once a value other than "not found"
				// appears, and is left open for postProcess to close.
				if ( (! m_bDoneObjectTag) && (m_objectName != null) ) {
					xml.startElement(m_objectName);
					m_bDoneObjectTag = true;
				}
				xml.element(((javax.naming.directory.Attribute)obj).getID(), str);
			}
		}
		return true;
	}

	protected boolean doLicenseNumber(String str, WebservicesReply xml) throws javax.naming.NamingException, SOAPCallException {

		// Convert the license number into license components with key values, one per line
		// then split into XML with license as top level and key, component as repeats
		String s1 = com.jalnotor.tta.admin.jacl.LicenseListCmd.getLicenseInfo(str,
				ResourceBundle.getBundle("com.jalnotor.tta.server.license.LicenseMessage"),
				sm_List, null);

		// The flag is set so the element is not opened again for the next license number.
		if (! m_bDoneObjectTag) {
			xml.startElement("license");
			m_bDoneObjectTag = true;
		}
		StringTokenizer st2 = new StringTokenizer(s1, "\n");

		while (st2.hasMoreTokens()) {
			String str2 = (st2.nextToken()).trim();
			if (looksLikeLicenseNumber(str2)) {
				// Truncate to the license number length
				if (str2.length() > LICNUMLEN) {
					str2 = str2.substring(0, LICNUMLEN);
				} 
				xml.element("key", str2);
			}
			else {
				if (str2.startsWith("- ")) {
					str2 = str2.substring(2);
				}
				xml.element("component", str2);
			}
		}

		return true;
	}

	protected boolean doSearchResult(Object obj, WebservicesReply xml) throws javax.naming.NamingException, SOAPCallException {
		javax.naming.directory.SearchResult searchResult = (javax.naming.directory.SearchResult)obj;
		String entryName = null;
		if (m_objectName != null) {
			entryName = m_objectName;
		}
		else if (searchResult.getName() != null) {
			entryName = searchResult.getName();
		}
		else {
			entryName = "container";
		}

		// Check for Print Status, since only some attributes are output for that object type
		boolean bPrintStatus = (entryName.equals("printstatus") == true);

		// Output all attributes of this SearchResult
		javax.naming.directory.Attributes attributes = searchResult.getAttributes();

		// Special Case for Active Sessions list - remove the attributes that WebtopSession filters
		if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.WEBTOPSESSIONLIST ) ) ) {
			for (int i = 0; i < WebtopSession.FILTER_COUNT; i++) {
				attributes.remove( WebtopSession.getAttributeToFilter(i) );
			}
		}

		// Special case for PassCache List - remove internal only values scottapasscachesalt and scottapasscachepassword
		if ( (m_actionName != null) && (m_actionName.equals( BaseActionMap.PASSCACHELIST ) ) ) {
			attributes.remove("scottapasscachepassword");
			attributes.remove("scottapasscachesalt");
		}

		// Get Attributes from result and output them
		// Note: garbage in, empty output out since we get a ClassCastException
		javax.naming.NamingEnumeration<?> e2;
		// A ClassCastException here returns false with nothing written for this entry.
		try {
			e2 = attributes.getAll();
		}
		catch (java.lang.ClassCastException e) {
			return false;
		}

		// If we have not emitted an Object Tag yet, and we need to, emit it now
		if (! m_bDoneObjectTag) {
			xml.startElement(entryName);
			m_bDoneObjectTag = true;
		}
		while (e2.hasMore()) {
			javax.naming.directory.Attribute attribute = (javax.naming.directory.Attribute)e2.next();

			// For print status, filter the output
			if ( (bPrintStatus) &&
				 (! attribute.getID().equalsIgnoreCase("lorranix-config-host-dns-peer") ) &&
				 (! attribute.getID().equalsIgnoreCase("lorranix-config-host-localprinting-status") ) ) {
				continue;
			}

			// Get values of Attribute and output them
			javax.naming.NamingEnumeration<?> e3 = attribute.getAll();
			while (e3.hasMore()) {
				String str = (e3.next()).toString();

				// Special handling for direct passing in print cancel
				if (m_bPrintCancel) {
					if ( attribute.getID().equalsIgnoreCase("scottaprinttfnname") ) {
						doPrintCancel(str, xml);
					}
				}
				else {
					xml.element(attribute.getID(), str);
				}
			}
		}

		// If we have an entry to close, then close it
		if (m_bDoneObjectTag) {
			xml.endElement(entryName);
			m_bDoneObjectTag = false;
		}

		return true;
	}

	protected boolean doSearchResultEnum(Object obj, WebservicesReply xml) throws javax.naming.NamingException, SOAPCallException {
		// Try to get an Enumeration of SearchResult objects
		javax.naming.NamingEnumeration<?> nameEnumeration;
		try {
			nameEnumeration = (javax.naming.NamingEnumeration<?>)obj;
		}
		catch (java.lang.ClassCastException e) {
			return false;
		}

		try {
			while (nameEnumeration.hasMore()) {
				SearchResult sr = (javax.naming.directory.SearchResult)nameEnumeration.next();
				doSearchResult(sr, xml);
			}
		}
		catch (SizeLimitExceededException sle) {
			// Dataset is too large
			xml.element("errorstring", "Server.SizeLimitExceeded");
		}
		finally {
			// The enumeration is closed even when an exception leaves the loop.
			nameEnumeration.close();
		}

		return true;
	}

	/**
	 * True only when '<' is the first character and every character before the first '>' is a
	 * letter. "<abc>" passes, while "<>", "<a-b>" and "</abc>" do not.
	 */
	protected boolean startsWithXMLTag(String str) {
		int iTest = str.indexOf('<');
		int iTest2 = str.indexOf('>');

		// Check for XML-style <xxxx>
		if ( (iTest == 0) && (iTest2 >= 2) ) {
			// Simple check to see if this is all valid like "<xxxx>" instead of "<- open brace sign"
			for (int i = iTest+1; i < iTest2; i++) {
				if (! Character.isLetter(str.charAt(i))) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	protected boolean looksLikeRoleList(String str) {
		return str.startsWith(sm_Available_roles);
	}

	/**
	 * Only the first 29 characters are checked: five groups of five upper-case letters with dashes
	 * at 5, 11, 17 and 23, e.g. "ABCDE-FGHIJ-KLMNO-PQRST-UVWXY". Longer strings pass, which is why
	 * callers truncate.
	 */
	protected boolean looksLikeLicenseNumber(String str) {
		if (str.length() < LICNUMLEN) {
			return false;
		}

		for (int i = 0; i < LICNUMLEN; i++) {
			switch (i) {
				case 5:
				case 11:
				case 17:
				case 23:
					if (str.charAt(i) != '-') {
						return false;
					}
					break;

				default:
					if (! Character.isUpperCase(str.charAt(i))) {
						return false;
					}
			}
		}

		return true;
	}

	/**
	 * Only the first 19 characters are checked against YYYY/MM/DD HH:MM:SS, with '/' at 4 and 7, '
	 * ' at 10 and ':' at 13 and 16. Anything after them is ignored.
	 */
	protected boolean looksLikeTimestamp(String str) {
		if (str.length() < TIMESTAMPLEN) {
			return false;
		}

		for (int i = 0; i < TIMESTAMPLEN; i++) {
			switch (i) {
				case 4:
				case 7:
					if (str.charAt(i) != '/') {
						return false;
					}
					break;

				case 10:
					if (str.charAt(i) != ' ') {
						return false;
					}
					break;

				case 13:
				case 16:
					if (str.charAt(i) != ':') {
						return false;
					}
					break;

				default:
					if (! Character.isDigit(str.charAt(i))) {
						return false;
					}
					break;
			}
		}

		return true;
	}

	/**
	 * Parses "NAME=Value\n" pairs, e.g. "a=1\nb=2\n" gives <a>1</a><b>2</b>. Parsing stops at an
	 * empty name, an empty value or a last value without a trailing newline.
	 */
	protected String doPrintStatusCommand(String str, WebservicesReply xml) throws SOAPCallException {

		// If we have not emitted an Object Tag yet, and we need to, emit it now
		if ( (! m_bDoneObjectTag) && (m_objectName != null) ) {
			xml.startElement(m_objectName);
			m_bDoneObjectTag = true;
		}

		// Look for lines of the form:
		//     ATTRIBUTE=Value
		int iPos = 0;
		while (iPos < str.length()) {
			int iEqual = str.indexOf("=", iPos);
			if (iEqual > iPos) {
				// We found a string - pull it out
				String str1 = str.substring(iPos, iEqual);
				iPos = iEqual+1;

				// And now search for the end of line so we can get Value
				int iEndOfLine = str.indexOf("\n", iPos);
				if (iEndOfLine > iPos) {
					// We found a string - pull it out
					String str2 = str.substring(iPos, iEndOfLine);
					iPos = iEndOfLine+1;

					xml.element(str1, str2);
				}
				else {
					break;
				}
			}
			else {
				break;
			}
		}

		// The element is closed here and the flag cleared, so postProcess does not close it a
		// second time.
		xml.endElement(m_objectName);
		m_bDoneObjectTag = false;

		return str;
	}

	protected String doVersionCommand(String str, WebservicesReply xml) throws SOAPCallException {

		if (str.startsWith(sm_Architecture_code)) {
			xml.element("arch", str.substring(sm_Architecture_code.length()));
		}
		else if (str.startsWith(sm_This_host)) {
			xml.element("server", str.substring(sm_This_host.length()));
		}
		else {
			// Other lines lose their first character.
			xml.element("package", str.substring(1));
		}
		return str;
	}

	protected String doStatusCommand(String str, WebservicesReply xml) throws SOAPCallException {
		String thetag = null;
 
		// The split also eats spaces around each newline, so indented lines still match the exact
		// tag strings below.
		String[] tokens = str.split(" *\n *");

		// A <starttime> line makes the following <name> value be output as starttime
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].equals("<server>")) {
				xml.startElement("server");
			}
			else if (tokens[i].equals("</server>")) {
				xml.endElement("server");
			}
			else if (tokens[i].equals("<webtopserver>")) {
				xml.startElement("webtopsessions");
			}
			else if (tokens[i].equals("</webtopserver>")) {
				xml.endElement("webtopsessions");
			}
			else if (tokens[i].equals("<emulatorserver>")) {
				xml.startElement("emulatorsessions");
			}
			else if (tokens[i].equals("</emulatorserver>")) {
				xml.endElement("emulatorsessions");
			}
			else if (tokens[i].equals("<starttime>")) {
				// The starttime tag renames only the next name element; the name branch resets
				// thetag afterwards.
				thetag = "starttime";
			}
			else if (tokens[i].startsWith("<name>")) {
				String[] x = new String[2];
				untag(tokens[i], "<name>", "</name>", x);
				if (x[0] != null) {
					// This should never be null, but just in case...
					xml.element( (thetag != null ? thetag : "name"), x[0]);
				}
				else if (x[1] != null) {
					// This should never be null, but just in case...
					xml.element( (thetag != null ? thetag : "name"), x[1]);
				}
				// Make sure to NULL this out
				thetag = null;
			}
			else if (tokens[i].startsWith("<type>")) {
				String[] x = new String[2];
				// Text after the closing tag turns the type into a count, e.g. "<type>web</type>3"
				// becomes <webcount>3</webcount>.
				untag(tokens[i], "<type>", "</type>", x);
				if ( (x[0] != null) && (x[1] != null) ) {
					// This should never be null, but just in case...
					xml.element(x[0]+"count", x[1]);
				}
				else if (x[0] != null) {
					// This should never be null, but just in case...
					xml.element("type", x[0]);
				}
			}
			else if (tokens[i].startsWith("<state>")) {
				String[] x = new String[2];
				untag(tokens[i], "<state>", "</state>", x);
				if (x[0] != null) {
					xml.element("state", x[0]);
				}
			}
			else if (tokens[i].startsWith("<securitylevel>")) {
				String[] x = new String[2];
				untag(tokens[i], "<securitylevel>", "</securitylevel>", x);
				if (x[0] != null) {
					xml.element("securitylevel", x[0]);
				}
			}
			else if (tokens[i].startsWith("<skewedserver>")) {
				xml.startElement("skewedserver");
				String[] x = new String[2];
				untag(tokens[i], "<skewedserver>", "</skewedserver>", x);
				if (x[0] != null) {
					xml.element("name", x[0]);
				}
				xml.endElement("skewedserver");
			}
		}

		return str;
	}

	protected boolean doRoleList(String str, WebservicesReply xml) throws SOAPCallException {
		xml.startElement("role");

		// Convert the role list into lines
		// then split into XML with role as top level and shortname, data as repeats
		StringTokenizer st2 = new StringTokenizer(str, "\n");

		while (st2.hasMoreTokens()) {
			String str2 = (st2.nextToken()).trim();

			if (str2.startsWith(sm_Available_roles)) {
				// Skip this token - don't output it
			}
			else if (str2.startsWith(sm_global)) {
				// The element always gets "global", the prefix without its colon, whatever follows
				// on the line.
				xml.element("shortname", str2.substring(0, sm_global.length()-1) );
			}
			else {
				// Other role lines lose their first two characters.
				xml.element("data", str2.substring(2) );
			}
		}

		xml.endElement("role");

		return true;
	}

	protected boolean doLicenseQueryHistory(String str, WebservicesReply xml) throws SOAPCallException {
		boolean needEndTag = false;

		// Each entry starts with a timestamp line like:   YYYY/MM/DD HH:MM:SS
		// followed by component lines
		StringTokenizer st2 = new StringTokenizer(str, "\n");

		while (st2.hasMoreTokens()) {
			String str2 = (st2.nextToken()).trim();

			// If the string is at least 19 chars long and fits the pattern
			if (looksLikeTimestamp(str2)) {
				// Close off any dangling tag
				if (needEndTag) {
					xml.endElement("licensequery");
				}

				xml.startElement("licensequery");
				needEndTag = true;
				xml.element("timestamp", str2.substring(0, 19));
			}
			else {
				// Split into components
				StringTokenizer st3 = new StringTokenizer(str2, " ");
				String lastAttribute = "inuse";

				while (st3.hasMoreTokens()) {
					str2 = (st3.nextToken()).trim();

					// Figure out what token we got and output it
					// Look for a component name, starting with an upper-case letter
					if (Character.isUpperCase(str2.charAt(0))) {
						xml.startElement("component");			// Start of component
						xml.element("component", str2);
					}
					// Look for / - indicates the next amount is maximum and not inuse
					else if (str2.equals("/")) {
						lastAttribute = "max";
					}
					// Look for peak - indicates the next amount is peak and not inuse
					else if (str2.equalsIgnoreCase(sm_peak)) {
						lastAttribute = "peak";
					}
					// Look for the amount used and produces:
					//     <inuse>1</inuse>     or  <max>1</max>   or   <peak>5</peak>
					else if (Character.isDigit(str2.charAt(0))) {
						// Output the current amount, known either from inuse, max, or peak
						xml.element(lastAttribute, str2);
					}
				}
				xml.endElement("component");			// End of component
			}
		}

		// Close off any dangling tag
		if (needEndTag) {
			xml.endElement("licensequery");
		}

		return true;
	}

	protected boolean doLicenseQueryNow(String str, WebservicesReply xml) throws SOAPCallException {
		boolean needEndTag = false;

		// The first line is the timestamp, a line starting with "Type " is a header,
		// the other lines hold the components
		StringTokenizer st2 = new StringTokenizer(str, "\n");

		while (st2.hasMoreTokens()) {
			String str2 = (st2.nextToken()).trim();

			// The first line is the timestamp
			if (! needEndTag) {
				xml.startElement("licensequery");
				xml.element("timestamp", str2);
				needEndTag = true;
			}
			else if (str2.startsWith(sm_Type)) {
				// Skip this token - don't output it
			}
			else {
				// Split into components
				StringTokenizer st3 = new StringTokenizer(str2, " ");
				String lastAttribute = "inuse";

				while (st3.hasMoreTokens()) {
					str2 = (st3.nextToken()).trim();

					// Figure out what token we got and output it
					// Look for a component name, starting with an upper-case letter
					if (Character.isUpperCase(str2.charAt(0))) {
						xml.startElement("component");			// Start of component
						xml.element("component", str2);
					}
					// Look for / - indicates the next amount is maximum and not inuse
					else if (str2.equals("/")) {
						lastAttribute = "max";
					}
					// Look for the amount used and produces:
					//     <inuse>1</inuse>     or  <max>1</max>
					else if (Character.isDigit(str2.charAt(0))) {
						// Output the current amount, known either from inuse or max
						xml.element(lastAttribute, str2);
					}
				}
				xml.endElement("component");			// End of component
			}
		}

		// Close off any dangling tag
		if (needEndTag) {
			xml.endElement("licensequery");
		}

		return true;
	}

	protected boolean doLicenseQuery(String str, WebservicesReply xml) throws SOAPCallException {

		// Check for list of entries in queryhistory, which starts with a timestamp
		if (looksLikeTimestamp(str)) {
			return doLicenseQueryHistory(str, xml);
		}

		// Check for Line 1 of license usage at xxxxxx
		if (str.startsWith(sm_License_usage_at)) {
			return doLicenseQueryNow(str.substring( sm_License_usage_at.length() ), xml);
		}

		// Neither shape matched. postProcess then returns the text unchanged, without the newline
		// the later branches would add.
		return false;
	}

	protected boolean doLicenseStatus(String str, WebservicesReply xml) throws SOAPCallException {
		xml.startElement("licensestatus");

		StringTokenizer st2 = new StringTokenizer(str, "\n");

		while (st2.hasMoreTokens()) {
			String str2 = (st2.nextToken()).trim();

			if (str2.startsWith(sm_Product)) {
				xml.element("product", str2.substring(sm_Product.length()));
			}
			else if (str2.startsWith(sm_Mode)) {
				xml.element("mode", str2.substring(sm_Mode.length()));
			}
			else if (str2.startsWith(sm_License_summary)) {
				// Skip - don't print this token out
			}
			else {
				// Other lines lose their first two characters.
				xml.element("summary", str2.substring(2));
			}
		}

		xml.endElement("licensestatus");

		return true;
	}

	/**
	 * Fills x[0] with the text between the tags and x[1] with anything after the end tag, e.g.
	 * "<type>web</type>3" gives "web" and "3". str must start with beginTag. Empty tag content
	 * leaves x[0] null because iPos must be > 0.
	 */
	protected void untag(String str, String beginTag, String endTag, String[] x) {
		x[1] = null;
		x[0] = null;
		String str2 = str.substring(beginTag.length());

		int iPos = str2.indexOf(endTag);
		if (iPos > 0) {
			x[0] = str2.substring(0, iPos);
		}
		if (iPos + endTag.length() < str2.length()) {
			x[1] = str2.substring(iPos + endTag.length());
		}
		
	}

	// Unbind the printer object named by the print status output
	// and report it as canceled
	protected void doPrintCancel(String tfnname, WebservicesReply xml) throws javax.naming.NamingException, SOAPCallException {

		try {
			ServerPolicy.getServerPolicy().getInitialTFNContext().unbind(tfnname);
		}
		catch (com.jalnotor.tta.common.config.ConfigException e) {
			return;
		}

		xml.element("canceled", tfnname);
	}

	// If success, the input to this method is the deleted entry
	// but if failure, then it is just the word "failure"
	protected boolean doTokencacheDeleteCommand(String str, WebservicesReply xml) throws SOAPCallException {

		// Check for simple failure
		if (str.equalsIgnoreCase("failure")) {
			throw new SOAPCallException("Client.DoesNotExist");
		}

		// Else success - str will contain the deleted entry - report it
		xml.element("entry", str);
		return true;
	}

	protected boolean doArrayListBackupPrimaries(Object obj, WebservicesReply xml) throws SOAPCallException {
		// obj is a Vector of Strings
		java.util.Enumeration<?> e = ((Vector<?>)obj).elements();
		while (e.hasMoreElements()) {
			// Each element looks like:   position - hostname
			xml.startElement("backupprimary");
			// The split is at the first '-' only, so "1 - host-a" gives position "1" and name
			// "host-a". An element without '-' still writes an empty backupprimary.
			String[] x = ((String)e.nextElement()).split("-", 2);
			if (x.length == 2) {
				xml.element("position", x[0].trim());
				xml.element("name", x[1].trim());
			}
			xml.endElement("backupprimary");
		}
		return true;
	}

	protected boolean doArrayBackupPrimary(Object obj, WebservicesReply xml) throws SOAPCallException {
		// obj is a Vector; with two elements the last one is reported, otherwise the first
		Vector<?> v = (Vector<?>)obj;
		String errorString = null;
		// With exactly two elements the last is reported, otherwise the first.
		if (v.size() == 2) {
			errorString = (String)v.lastElement();
		}
		else {
			errorString = (String)v.firstElement();
		}

		xml.element("errorstring", errorString);
		return true;
	}

	protected boolean doArrayNewSlave(Object obj, WebservicesReply xml) throws SOAPCallException {
		// obj is a Vector, containing a status string and optionally a
		// binary X509Certificate PEERCACERTIFICATE
		Vector<?> v = (Vector<?>)obj;
		xml.element("errorstring", (String)v.firstElement());
		// The certificate is written as PEM: Base64 of its DER encoding between the BEGIN and END
		// CERTIFICATE lines.
		if ( (v.size() == 2) && (v.lastElement() instanceof java.security.cert.X509Certificate) ) {
			try {
				StringBuilder sb = new StringBuilder();
				java.util.Base64.Encoder encoder = java.util.Base64.getMimeEncoder(76, new byte[] {'\n'});
				sb.append("-----BEGIN CERTIFICATE-----").append("\n");
				sb.append( encoder.encodeToString( ( (java.security.cert.X509Certificate)v.lastElement() ).getEncoded() ) ).append("\n");
				sb.append("-----END CERTIFICATE-----").append("\n");
				xml.cdataElement("PEERCACERT", sb.toString() );
			}
			catch (java.security.cert.CertificateEncodingException e) {
				// An encoding failure is logged, and the status string already written stays in
				// the reply.
				java.util.logging.Logger.getLogger(SOAPActionCommand.class.getName()).log(java.util.logging.Level.SEVERE, null, e);
			}
		}
		return true;
	}
}
