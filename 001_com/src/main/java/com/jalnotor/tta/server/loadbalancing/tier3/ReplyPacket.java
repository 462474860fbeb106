/*
 * Parses one load-balancing reply packet from an XML string with a SAX parser, with the object
 * serving as its own event handler, and keeps the values it finds in fields that the getters
 * return. The constructor parses at once. During a parse, startDocument resets state, startElement
 * fixes the reply type, characters collects each element's text, endElement turns that text into
 * the field named by the element, and endDocument checks that the fields the type needs are
 * present. The same object can parse again, and isValid reflects the latest parse.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * A load balancing reply parsed from XML.
 * Once parsed, the get functions can be used to retrieve
 * the required information from the XML.
 */
public class ReplyPacket extends DefaultHandler2 implements LBProtocol
{
	/**
	 * Values of m_type. TYPE_INVALID is what startDocument resets to and what remains when the
	 * root's type attribute matches none of the known names; endDocument then marks the packet
	 * invalid.
	 */
	private static final int TYPE_INVALID = -1;
	private static final int TYPE_ADMIN = 0;
	private static final int TYPE_ERROR = 1;
	private static final int TYPE_CREATE = 2;
	private static final int TYPE_GET = 3;
	private static final int TYPE_KILL = 4;
	private static final int TYPE_UPDATE = 5;
	
	protected String		m_strVersion;
	protected String		m_strHost;
	protected String		m_strError;
	/**
	 * -1 means the element was absent. endDocument tests the id and sequence number against it,
	 * and the getters return it unchanged.
	 */
	protected int			m_iPort = -1;
	protected int			m_iSampleRate = -1;
	protected int			m_iWindowSize = -1;
	protected int			m_iLifetime = -1;
	protected int			m_iID = -1;
	protected int			m_iPercentageChange = -1;
	protected int			m_iReplyFreq = -1;
	protected long			m_lSequenceNo = -1;
	/**
	 * Text gathered since the most recent start tag; startElement empties it and endElement reads
	 * it.
	 */
	protected String		m_strValue;
	protected int			m_type = TYPE_INVALID;
	/**
	 * Cleared by a failed parse, a number that will not parse, or a missing required field.
	 */
	protected boolean		m_fValid;
	
	protected String		m_conns;
	/**
	 * Stat entries from stats elements, emptied at the start of each document; stats() hands out
	 * this same Vector.
	 */
	protected Vector		m_vectorStats = new Vector();

	//	----------------------------------------------------------------------------------------------------------------------------
	ReplyPacket(String xml)
	{
		// The result of parse is not kept here, so callers learn the outcome through isValid.
		parse(xml);
	}
	
	//	----------------------------------------------------------------------------------------------------------------------------
	//	Parses the given XML packet. Returns true on success, else false.
	//	----------------------------------------------------------------------------------------------------------------------------
	public boolean parse(String strValue)
	{
		boolean fResult;
		try
		{
			// The whole packet is read from memory as characters, so non-ASCII text does not
			// depend on the platform default charset.
			InputSource bais = new InputSource(new StringReader(strValue));
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			// never resolve external entities or DTDs
			saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name belongs to Apache-based parsers. If a factory rejects any of these
			// features, setFeature throws and the catch below makes parse return false.
			saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = saxFactory.newSAXParser();
			// Passing this object as the handler routes the SAX events to the methods below, which
			// fill the fields.
			parser.parse(bais, this);
			// True only means the XML was read to the end without an exception; whether the
			// required fields were present is held in m_fValid, which endDocument sets.
			fResult = true;
		}
		catch(Exception e)
		{
			// Any parser or handler exception lands here, including one thrown before
			// startDocument ran, so validity is cleared explicitly.
			m_fValid = false;
			fResult = false;
		}
		return(fResult);
	}
	
	//	----------------------------------------------------------------------------------------------------------------------------
	//	SAX Parsing event handlers are below...
	//	----------------------------------------------------------------------------------------------------------------------------
	@Override public void comment(char[] ch,int start,int length) throws SAXException {}
	@Override public void endCDATA() throws SAXException {}
	@Override public void endDTD() throws SAXException {}
	@Override public void endEntity(String name) throws SAXException {}
	@Override public void processingInstruction(String target,String data) throws SAXException {}
	@Override public void startCDATA() throws SAXException {}

	//	----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void startDocument() throws SAXException
	{
		// Starts valid. Every field that endDocument checks is reset here, so values from an
		// earlier parse cannot satisfy it, while version and host keep their previous values until
		// the new packet supplies them.
		m_fValid = true;
		m_iID = -1;
		m_iPort = -1;
		m_iSampleRate = -1;
		m_iWindowSize = -1;
		m_iLifetime = -1;
		m_type = TYPE_INVALID;
		m_iPercentageChange = -1;
		m_iReplyFreq = -1;
		m_lSequenceNo = -1;
		m_vectorStats.removeAllElements();
		m_strError = null;
	}
	
	//	----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void endDocument() throws SAXException
	{
		// Skipped when a number has already failed, so an earlier failure is never overturned.
		if(m_fValid)	// everything must be there!
		{	switch(m_type)
			{	case TYPE_ADMIN:					break;
				// Create and kill replies need an id; admin and get replies need nothing further.
				case TYPE_CREATE:		if(m_iID == -1)				{	m_fValid = false;	}	break;
				case TYPE_KILL:			if(m_iID == -1)				{	m_fValid = false;	}	break;
				case TYPE_GET:							    		break;
				// An update must carry an id, a sequence number and at least one parsed stat, so a
				// stats element whose values all failed to parse still makes it invalid.
				case TYPE_UPDATE:		if(m_iID == -1 || m_lSequenceNo == -1 || m_vectorStats.size() == 0)	{	m_fValid = false;	}	break;
				// Covers TYPE_INVALID and TYPE_ERROR, so an error reply always ends invalid while
				// isError still reports its type.
				default:	m_fValid = false;	break;
			}
		}
	}

	//	----------------------------------------------------------------------------------------------------------------------------
	@Override public void startDTD(String name,String publicId,String systemId) throws SAXException
	{
	}
	
	//	----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void startElement(String namespaceURI,String localName,String qName,Attributes atts) throws SAXException
	{
		// Reset at every start tag so text read before this element does not carry into its value.
		m_strValue = "";
		// The root name is matched case-sensitively, but its type attribute is lowercased, so
		// type="Kill" and type="kill" both give TYPE_KILL.
		if(qName.equals("ttalbreply"))
		{	String strType = atts.getValue("type").toLowerCase();
			if(strType.equals("admin"))
				m_type = TYPE_ADMIN;
			if(strType.equals("kill"))
				m_type = TYPE_KILL;
			if(strType.equals("create"))
				m_type = TYPE_CREATE;
			if(strType.equals("get"))
				m_type = TYPE_GET;
			if(strType.equals("error"))
				m_type = TYPE_ERROR;
			if(strType.equals("ttalbdata"))	// data replies may also be given as a reply type
				m_type = TYPE_UPDATE;
		}
		else
			if(qName.equals("ttalbdata"))
				m_type = TYPE_UPDATE;
	}
	
	//	----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void characters(char[] caArray,int iStart,int iLen) throws SAXException
	{
		StringWriter cw = new StringWriter();
		cw.write(caArray,iStart,iLen);
		// All characters() chunks since the last start tag are kept, so text the parser splits
		// across several calls is joined back together.
		m_strValue += cw.toString();
	}
	
	//	----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void endElement(String namespaceURL, String localName, String qName) throws SAXException
	{
		// Closing names are lowercased, so <Port> and <port> are handled alike; any unknown
		// element is ignored.
		String qNameTemp = qName.toLowerCase();
		try
		{
			// Text sitting directly in the root is dropped.
			if(qNameTemp.equals("ttalbreply"))
			{}
			else if(qNameTemp.equals("version"))
				m_strVersion = m_strValue;
			else if(qNameTemp.equals("id"))
				m_iID = Integer.parseInt(m_strValue);
			else if(qNameTemp.equals("host"))
				m_strHost = m_strValue;
			else if(qNameTemp.equals("port"))
				m_iPort = Integer.parseInt(m_strValue);
			else if(qNameTemp.equals("replyfreq"))
				m_iReplyFreq = Integer.parseInt(m_strValue);
			else if(qNameTemp.equals("percentchange"))
				m_iPercentageChange = Integer.parseInt(m_strValue);
			else if(qNameTemp.equals("samplerate"))
				m_iSampleRate = Integer.parseInt(m_strValue);
			else if(qNameTemp.equals("windowsize"))
				m_iWindowSize = Integer.parseInt(m_strValue);
			else if(qNameTemp.equals("lifetime"))
				m_iLifetime = Integer.parseInt(m_strValue);
			else if(qNameTemp.equals("error"))
				m_strError = m_strValue;
			else if(qNameTemp.equals("seqno"))
			{	try
				{	if(m_strValue != null)
						m_lSequenceNo = Long.parseLong(m_strValue);
				}
				catch(Exception e)
				{	// an invalid sequence number is ignored
				}
			}
			else if(qNameTemp.equals("stats"))
			{	// stats are given as space separated name=value pairs
				// Worked example for "cpu=5 mem=10": the first '=' is at 3, giving name "cpu"; the
				// space at 5 moves iPos to 6 and gives value "5". The next '=' is at 9, giving
				// name "mem"; no space follows, so iPos becomes 0, the value is "10", and the loop
				// stops.
				int iPos = 0;
				while(true)
				{	int iAssignment = m_strValue.indexOf('=',iPos);
					// Stops when no '=' remains after iPos, or when the only one left sits at
					// index 0 of the text.
					if(iAssignment > 0)
					{	String strName = m_strValue.substring(iPos,iAssignment);
						// indexOf returns -1 for the last pair, which makes iPos 0.
						iPos = m_strValue.indexOf(' ',iAssignment)+1;
						String strValue;
						if(iPos > 0)
							strValue = m_strValue.substring(iAssignment+1,iPos-1);
						else
							strValue = m_strValue.substring(iAssignment+1);
						// A pair whose value is not an integer is skipped without touching
						// validity, unlike a bad id or port.
						try
						{	m_vectorStats.addElement(new Stat(strName,Integer.valueOf(strValue)));
						}
						catch(NumberFormatException nfe)
						{}	// ignore
					}
					else
					{	break;
					}
					// Ends the loop after the last pair. With a trailing space, iPos reaches the
					// text length and the next search finds no '='.
					if(iPos <= 0)
						break;
				}
			}
		}
		catch(NumberFormatException e)
		{	m_fValid = false;	// invalid, but we can have partial data (for stats)
		}
	}

	//	----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void startEntity(String name) throws SAXException
	{
	}
	
	//	----------------------------------------------------------------------------------------------------------------------------
	//	                             G E T   P R O P E R T I E S
	//	----------------------------------------------------------------------------------------------------------------------------
	//	............................................................................................................................
	public boolean		isValid()			{	return(m_fValid);	}

	//	............................................................................................................................
	public boolean		isAdmin()			{	if(m_type == TYPE_ADMIN) return(true);		return(false);	}

	//	............................................................................................................................
	public boolean		isError()			{	if(m_type == TYPE_ERROR) return(true);		return(false);	}

	//	............................................................................................................................
	public boolean		isCreate()			{	if(m_type == TYPE_CREATE) return(true);		return(false);	}
	
	//	............................................................................................................................
	public boolean		isGet()				{	if(m_type == TYPE_GET) return(true);		return(false);	}

	//	............................................................................................................................
	public boolean		isKill()			{	if(m_type == TYPE_KILL) return(true);		return(false);	}

	//	............................................................................................................................
	public String		getVersion()		{	return(m_strVersion);	}
	/**
	 * These return -1, or null for text, when the element was absent.
	 */
	public int			getPort()			{	return(m_iPort);	}
	public int			getSampleRateMillis(){	return(m_iSampleRate);	}	// in milliseconds
	public int			getWindowSize()		{	return(m_iWindowSize);	}
	public String		getError()			{	return(m_strError);	}
	public int			getId()				{	return(m_iID);	}
	public String		getConnectionInfo()	{	return(m_conns);	}
	/**
	 * Returns the live Vector, so the next parse replaces its contents.
	 */
	public Vector		stats()				{	return(m_vectorStats);	}
	/**
	 * -1 when seqno was absent or its text was not a valid long.
	 */
	public long			getSequenceNumber() {	return(m_lSequenceNo);	}
}
