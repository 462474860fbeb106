/*
 * Reads one HTTP-style SOAP request from a stream. readHeader consumes lines up to the first empty
 * one and hands each to parseHeader, which fills fields from the headers it recognises, ignoring
 * case. readBody then reads exactly the declared Content-Length bytes and, if a Transfer-Encoding
 * header was seen, inflates them. The inflated data carries its own header block, which is parsed
 * into the same fields before the body is cut out of it. readHeader must run before readBody,
 * since the body length and the compression flag come from the headers; the getters expose the
 * parsed values and packetToString joins every line read with the body.
 */
package com.jalnotor.tta.server.server.soap;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * This describes an SOAP session, i.e. it parses the read SOAP
 * message, picking out the relevant headers. In practice, it also
 * reads the SOAP body.
 *
 */
public class SOAPReader {
	// Note that LC is lowercase
	private static final String LCFOURCHARPREFIX="POST".toLowerCase();
	private static final String LCHTTPBASE="HTTP/".toLowerCase();

	/**
	 * Each prefix is lowercased once so parseHeader can compare it with the lowercased line, while
	 * the value is cut from the original line and keeps its case.
	 */
	private static final String LCLENGTHPREFIX="Content-Length: ".toLowerCase();
	private static final String LCMIDPREFIX="Message-Id: ".toLowerCase();
	private static final String LCTIDPREFIX="Transaction-Id: ".toLowerCase();
	private static final String LCSIDPREFIX="sid: ".toLowerCase();
	private static final String LCSOPREFIX="SO-Id: ".toLowerCase();
	private static final String LCUSERPREFIX="Auth-Id: ".toLowerCase();
	private static final String LCSOAPACTIONPREFIX="SOAPAction: ".toLowerCase();
	private static final String LCPARAM_CODING="Transfer-Encoding".toLowerCase();
	private static final String LCPARAM_ACCEPT_ENCODING="Accept-Encoding".toLowerCase();
	private static final String LCPARAM_INFLATED="Inflated-Length".toLowerCase();
	private static final String LCCLIENTIPPREFIX="Client-IP: ".toLowerCase();
	private static final String LCSSLFLAGPREFIX="SSLFlag: ".toLowerCase();
	private static final String LCUSERIDPREFIX="User-Id: ".toLowerCase();
	private static final String LCWEBSERVERAUTHPREFIX="Webserver-Auth: ".toLowerCase();
	private static final String LCPEERPREFIX="TTAPeer: ".toLowerCase();
	private static final String LCPARAM_CLIENT_IP="Client-IP".toLowerCase();
	private static final String LCNORESPONSEPREFIX="SGDNoResponse: ".toLowerCase();

	private static final String LCSIGNED_DATA_ENCODING_HEADER = "OSGD-Signed-Data-Encoding:".toLowerCase();
	public static final String LCSIGNED_DATA_SIGNATURE_HEADER = "OSGD-Data-Signature:".toLowerCase();
	public static final String LCSIGNED_DATA_HEADER = "OSGD-Signed-Data:".toLowerCase();
	public static final String LCSIGNED_DATA_ALGORITHM_HEADER = "OSGD-Signature-Algorithm:".toLowerCase();


	public static final String DOC_NAMESPACE = "http://sgd.sun.com/webservices/document/";
	public static final String RPC_NAMESPACE = "http://sgd.sun.com/webservices/rpc/";
	public static final int DOC_NAMESPACE_LENGTH = DOC_NAMESPACE.length();
	public static final int RPC_NAMESPACE_LENGTH = RPC_NAMESPACE.length();
	
	private InputStream m_in;
	/**
	 * Collects every line readLine returns, each followed by a newline, so packetToString can show
	 * the headers as they were read.
	 */
	private StringBuilder m_headerString;
	private String m_body;
	private byte []m_rawBody;
	private HashMap<String, String> m_headers;
	/**
	 * Stays 0 until a Content-Length header is parsed; haveHeaders treats any nonzero value as
	 * headers read, and an inner Content-Length met in inflatePacket overwrites it.
	 */
	private int m_contentLength=0;
	private int m_messageid;
	private String m_transactionid;
	private String m_sessionid;
	private String m_url;
	private String m_connectionCookie;
	private String m_superUser;
	private String m_soapAction;
	private boolean m_isCompressed;
	private boolean m_compressedResponseOK; /* TRUE iff we can send compressed packets */
	/**
	 * Upper bound on the bytes inflatePacket will produce; left at 0, nothing is inflated, no
	 * delimiter is found and the packet is rejected.
	 */
	private int m_uncompressedlength;
	private String m_clientIp;
	/**
	 * -1 means no accepted SSLFlag header yet; only the first accepted value is kept.
	 */
	private int m_sslFlag=-1;
	private boolean m_isRPC=true;
	private String m_userId;
	private boolean m_peerHeader;
	private String m_webserverAuth;
	private boolean m_noResponse;
	private String m_signature;
	private String m_algorithm;
	private String m_encoding;
	private String m_signedData;

	/**
	 * Start a new SOAP session reading from the given stream.
	 * @param in The stream holding the headers, a blank line, then the packet data.
	 */
	public SOAPReader(InputStream in) {
        m_in=in;
        m_headerString=new StringBuilder();
        m_headers=new HashMap<String, String>();
	}

	/**
	 * Also true for a negative declared length, which readBody then rejects.
	 */
	public boolean haveHeaders() {
		if( m_contentLength!=0 ) return true;
		return false;
	}

	public HashMap<String, String> getHeaders() {
		return( m_headers );
	}

	/**
	 * Case insensitive parsing
	 */
	public void readHeader() throws IOException {
		String input = readLine();

		String lastInput;

		lastInput = null;
		while( input.length() != 0 ) {
		 	// Empty line terminates message
			lastInput = parseHeader(input, lastInput);
			input = readLine();
		}

		if(m_contentLength == -1)
			throw new IOException("Content-Length header was missing.");
	}

	public boolean isServerOutpostResponse() {
		return m_connectionCookie!=null;
	}

	/**
	 * Should only be called after readHeader, so if haveHeaders()==true;
	 */
	public void readBody() throws IOException {
		// A negative length becomes an IOException here instead of reaching readBytes, while zero
		// passes and gives an empty body.
		if( m_contentLength<0 ) {
			throw new IOException("Invalid Content-Length: "+m_contentLength);
		}

		byte [] postData=readBytes(m_contentLength);

		if( m_isCompressed ) {
			// Replaces the raw bytes with the body cut from the inflated packet, whose own headers
			// may change fields read so far, including m_contentLength.
			postData=inflatePacket(postData);
		}

		// Decodes with the platform default charset; the undecoded bytes are kept as well for
		// getRawBody.
		m_body=new String( postData );
		m_rawBody=postData;
	}

	/**
	 * Reads exactly the given number of bytes from the stream, growing
	 * the buffer only as data arrives.
	 */
	private byte[] readBytes(int length) throws IOException {
		// Initial capacity is capped at 8192 so a large declared length allocates nothing up
		// front; each read returns at most 8192 bytes, so 20000 bytes take at least three reads,
		// and an early end of stream throws EOFException rather than giving a partial body.
		ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(length, 8192));
		byte [] buffer=new byte[8192];
		int remaining=length;
		while( remaining>0 ) {
			int count=m_in.read(buffer, 0, Math.min(buffer.length, remaining));
			if( count<0 ) {
				throw new EOFException();
			}
			out.write(buffer, 0, count);
			remaining-=count;
		}
		return out.toByteArray();
	}

	/**
	 * Inflates the given packet into SOAP xml text.
	 */
    private byte[] inflatePacket(byte[] compressed) throws IOException {
    	// Inflated-Length comes from the outer headers and must not be negative.
    	if( m_uncompressedlength<0 ) {
    		throw new IOException("Invalid Inflated-Length: "+m_uncompressedlength);
    	}
    	byte [] inflated = null;
        Inflater decompresser = new Inflater();
        decompresser.setInput(compressed);
        try {
        	ByteArrayOutputStream out = new ByteArrayOutputStream();
        	byte [] buffer = new byte[8192];
        	// Stops once m_uncompressedlength bytes are produced, when the deflate stream ends, or
        	// when inflate returns 0 because it needs more input or a dictionary; in each case the
        	// output gathered so far is used.
        	while( out.size() < m_uncompressedlength && !decompresser.finished() ) {
        		int n = decompresser.inflate(buffer, 0, Math.min(buffer.length, m_uncompressedlength - out.size()));
        		if( n == 0 ) {
        			break;
        		}
        		out.write(buffer, 0, n);
        	}
        	inflated = out.toByteArray();
		} catch (DataFormatException e) {
			throw new IOException("Unable to uncompress SOAP packet");
		} finally {
			// Frees the inflater's native memory whether or not inflation succeeded.
			decompresser.end();
		}

        String s=new String(inflated);
        // A CRLF blank line is looked for first, then a bare LF one; the delimiter chosen sets
        // where the body starts.
        String DELIMITER = "\r\n\r\n";
        int delim=s.indexOf(DELIMITER);
        if(delim == -1) {
        	DELIMITER = "\n\n";
        	delim = s.indexOf(DELIMITER);
        }
        if(delim == -1) {
        	throw new IOException("Unable to uncompress SOAP packet");
        }
        String headers=s.substring(0, delim);

        StringTokenizer headLines=new StringTokenizer(headers, "\r\n");
        while( headLines.hasMoreTokens() ) {
        	String nextLine=headLines.nextToken();
        	// Inner headers are parsed with no previous line, so an SSLFlag here is never accepted
        	// and a Client-IP is kept only if none came from the outer headers; other headers
        	// overwrite outer values.
        	parseHeader(nextLine);
        }

        int bodyStart=delim+DELIMITER.length();
        // The body is exactly the inner Content-Length bytes after the delimiter and must fit,
        // e.g. "Content-Length: 5", CRLF CRLF, "hello" gives delim 17, bodyStart 21 and 26 bytes,
        // so 5 fits and "hello" is copied; trailing bytes are dropped.
        if( m_contentLength<0 || m_contentLength>inflated.length-bodyStart ) {
        	throw new IOException("Unable to uncompress SOAP packet");
        }
        byte []newInflated=new byte[m_contentLength];
        System.arraycopy(inflated, delim+DELIMITER.length(), newInflated, 0, newInflated.length);

        return newInflated;
	}

	public String getBody() {
		return m_body;
	}

	public byte[] getRawBody() {
		return m_rawBody;
	}

	/**
	 * Reads a line of text, one byte at a time.
	 * @throws IOException
	 */
	private String readLine() throws IOException {		
		// read leaves d unchanged at end of stream, so the count check inside the loop, not the
		// newline test, detects EOF; the initial '?' only gives the first test a defined value.
		byte []d=new byte[] {'?'};
		StringBuilder s=new StringBuilder();

		int count = m_in.read(d, 0, 1);

		while( d[0] != '\n' ) {
			if (count < 0)
				throw new EOFException();

			// Silently drop control characters such as carriage returns
			if( d[0]>=0x20 ) {				
				s.append((char) d[0]);
			}

			count = m_in.read(d, 0, 1);	
		}

		String line = s.toString();
		
		// Every line, including the blank one that ends the headers, is recorded for
		// packetToString.
		m_headerString.append(line);
		m_headerString.append("\n");

		return line;
	}

	private String parseHeader(String line) throws IOException {
		return parseHeader(line, null);
	}

	private String parseHeader(String line, String lastHeader) throws IOException {
		// Returned so readHeader can pass it as the previous line on the next call.
		String lowerCaseInput = line.toLowerCase();
		
		try {
			// Branches are tested in order and only the first matching prefix applies.
			if( lowerCaseInput.startsWith(LCFOURCHARPREFIX) ) {
				// Strips "POST " and a trailing 8 characters, e.g. "POST /soap HTTP/1.1" gives
				// "/soap " with its trailing space; lines of 13 characters or fewer leave the URL
				// unset.
				if( line.length()>"POST ".length()+"HTTP/1.1".length() ) {
					m_url=line.substring("POST ".length());
					m_url=m_url.substring(0, m_url.length()-"HTTP/1.1".length());
				}
			} else if (lowerCaseInput.startsWith(LCLENGTHPREFIX) ) {
				m_contentLength=Integer.parseInt(line.substring("Content-Length: ".length()));
			} else if (lowerCaseInput.startsWith(LCMIDPREFIX) ) {
				m_messageid=Integer.parseInt(line.substring("Message-Id: ".length()));
			} else if (lowerCaseInput.startsWith(LCTIDPREFIX) ) {
				m_transactionid=line.substring("Transaction-Id: ".length());
			} else if (lowerCaseInput.startsWith(LCSIDPREFIX) ) {
				m_sessionid=line.substring("sid: ".length());
			} else if (lowerCaseInput.startsWith(LCSOPREFIX) ) {
				m_connectionCookie=line.substring("SO-Id: ".length());
			} else if (lowerCaseInput.startsWith(LCUSERPREFIX) ) {
				m_superUser=line.substring("Auth-Id: ".length());
			} else if (lowerCaseInput.startsWith(LCSOAPACTIONPREFIX) ) {
				m_soapAction=line.substring("SOAPAction: ".length());
			} else if (lowerCaseInput.startsWith(LCPARAM_CODING) ) {
				// Any Transfer-Encoding header marks the body compressed, whatever its value.
				m_isCompressed=true;
			} else if (lowerCaseInput.startsWith(LCPARAM_ACCEPT_ENCODING) ) {
				// The line starts with accept-encoding, so any index above 0 means deflate appears
				// somewhere in the value.
				m_compressedResponseOK=lowerCaseInput.indexOf("deflate")>0;
			} else if (lowerCaseInput.startsWith(LCPARAM_INFLATED) ) {
				// The constant has no colon, but the value is cut after the full 17-character
				// "Inflated-Length: " prefix.
				m_uncompressedlength=Integer.parseInt(line.substring("Inflated-Length: ".length()));
			} else if (lowerCaseInput.startsWith(LCCLIENTIPPREFIX) ) {
				if( m_clientIp==null) {
					m_clientIp=line.substring("Client-IP: ".length());
				}
			} else if (lowerCaseInput.startsWith(LCSSLFLAGPREFIX) ) {
				// Accepted only as the first SSLFlag and only when the line just before began with
				// client-ip in any case.
				if( m_sslFlag<0 && lastHeader!=null && lastHeader.startsWith(LCPARAM_CLIENT_IP)) {
					m_sslFlag=Integer.parseInt(line.substring("SSLFlag: ".length()));
				}
			} else if (lowerCaseInput.startsWith(LCUSERIDPREFIX) ) {
				m_userId=line.substring("User-Id: ".length());
			} else if (lowerCaseInput.startsWith(LCPEERPREFIX) ) {
				m_peerHeader=true;
			} else if (lowerCaseInput.startsWith(LCWEBSERVERAUTHPREFIX) ) {
				m_webserverAuth=line.substring("Webserver-Auth: ".length());
			} else if (lowerCaseInput.startsWith(LCNORESPONSEPREFIX) ) {
				m_noResponse=true;
			} else if (lowerCaseInput.startsWith(LCSIGNED_DATA_ENCODING_HEADER)) {
				// These prefixes end in a colon with no space, so the value is trimmed instead.
				m_encoding=line.substring(LCSIGNED_DATA_ENCODING_HEADER.length()).trim();
			} else if (lowerCaseInput.startsWith(LCSIGNED_DATA_SIGNATURE_HEADER)) {
				m_signature=line.substring(LCSIGNED_DATA_SIGNATURE_HEADER.length()).trim();
			} else if (lowerCaseInput.startsWith(LCSIGNED_DATA_HEADER)) {
				m_signedData=line.substring(LCSIGNED_DATA_HEADER.length()).trim();
			} else if (lowerCaseInput.startsWith(LCSIGNED_DATA_ALGORITHM_HEADER)) {
				m_algorithm=line.substring(LCSIGNED_DATA_ALGORITHM_HEADER.length()).trim();
			}
		} catch (NumberFormatException e) {
			// Any bad number, such as a trailing space after the Content-Length value, ends header
			// parsing with an IOException naming the line.
			throw new IOException("A badly formatted number was found in the text/SOAP header: \""+line+"\"");
		}
		return lowerCaseInput;
	}

	public String packetToString() {
		// Before readBody m_body is null, so the text ends in "null".
		return m_headerString.toString() + m_body;
	}

	public int getMessageId() {
		return m_messageid;
	}
	
	public String getTransactionId() {
		return m_transactionid;
	}
	public String getSessionId() {
		return m_sessionid;
	}

	public String getURL() {
		return m_url;
	}

	public String getSuperUser() {
		return m_superUser;
	}

	public boolean isCompressedResponseOK() {
		return m_compressedResponseOK;
	}

	public String getClientIp() {
		return m_clientIp;
	}

	public int getSSLFlag() {
		return m_sslFlag;
	}

	public String getUserId() {
		return m_userId;
	}

	public boolean getIsPeer() {
		return m_peerHeader;
	}

	public boolean noResponseExpected() {
		return m_noResponse;
	}

	public String getConnectionCookie() {
		return m_connectionCookie;
	}

	public String getSoapAction() {
		return m_soapAction;
	}

	public boolean isRPC() {
		return m_isRPC;
	}

	public String getWebserverAuth() {
		return m_webserverAuth;
	}
	
	public String getAlgorithm() {
		return m_algorithm;
	}

	public String getEncoding() {
		return m_encoding;
	}

	public String getSignedData() {
		return m_signedData;
	}

	public String getSignature() {
		return m_signature;
	}

}
