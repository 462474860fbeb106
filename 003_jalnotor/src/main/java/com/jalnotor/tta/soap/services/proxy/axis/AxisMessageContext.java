package com.jalnotor.tta.soap.services.proxy.axis;

import com.jalnotor.tta.common.soap.SOAPArg;
import com.jalnotor.tta.soap.services.proxy.IMessageHeaders;
import com.lorranix.tta.webservices.Item;

import java.io.StringWriter;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.TypeMapping;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.TypeMappingRegistryImpl;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.RPCParam;
import org.apache.axis.message.SOAPBody;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.HTTPConstants;

/**
 * A class that manages the parsing of messages either when read from the Connector Server,
 * or to generate them as a client.
 * 
 * It uses Axis for tools for SOAP message parsing.
 */
public class AxisMessageContext implements IMessageHeaders {
	
	/** Used to create a new ID for each instance */
	private static int sm_BaseID = 0;
	
	/** The message ID */
	private int m_MessageID;
	
	/** The SOAP response and request envelopes */
	private SOAPEnvelope m_resEnv, m_reqEnv;
	/* The SOAP body of the response */
	private SOAPBody m_resBody;
	
	/** The message context used when deployed as a service */
	private MessageContext m_context;
	
	/** The more generic SOAP action of the message */
	private String m_beanAction;
	
	private String m_fullAction;
	
	/** The request to send - calculated automatically by this class */
	private String m_body;
	
	/** the length of the string representing the SOAP envelope */
	private int m_ContentLength = -1;
	
	/** Headers for the message, parsed and modify as appropriate */
	private StringBuilder m_headers;
	
	/** Utility to use when the target instance generates the object */
	static AxisServer sm_engine = new AxisServer();
	
	
	/** Create an provider MessageContext from a SOAP message received */
	public AxisMessageContext(SOAPEnvelope reqenv, SOAPEnvelope resenv, MessageContext ctx) throws Exception {
		// The private constructor runs first so the message ID is assigned before any header uses
		// it.
		this();
		
		m_reqEnv = reqenv;
		m_resEnv = resenv;
		m_context = ctx;
		
		// This sets m_body only when the request namespace matches a rewrite rule, so it must run
		// before the length is taken.
		fixRequestBody();
		
		// The length must describe the same text getRawData sends: the rewritten body if there is
		// one, otherwise the envelope's string form.
		if (m_body != null)
			m_ContentLength = m_body.getBytes().length;
		else
			m_ContentLength = m_reqEnv.toString().getBytes().length;	
		
		// ctx must not be null, since header building reads properties from it.
		fixRequestHeaders();
	}
	
	
	/** Creates a message context from scratch from additional SOAP String values (ie not supporting other SOAP
	 * values at the moment. Used for client based proxies.
	 */
	public AxisMessageContext(String endpoint, String serviceMethod, ArrayList<SOAPArg> params) throws Exception {
		this(endpoint, serviceMethod, params, true);
	}
		
	/** Creates a message context from scratch from additional SOAP String values (ie not supporting other SOAP
	 * values at the moment. Used for client based proxies.
	 */
	public AxisMessageContext(String endpoint, String serviceMethod, ArrayList<SOAPArg> params, boolean client) throws Exception {
		this();
		
		// The context must exist before deserializers are added and before buildRequest serializes
		// the envelope with it.
		m_context = new MessageContext(sm_engine);
		addDeserializers();
		
		buildRequest(endpoint, serviceMethod, params);
		// buildRequest always sets m_body, so this length is never taken from the envelope.
		m_ContentLength = m_body.getBytes().length;
		
		
		fixRequestHeaders();
	}
	
	 private void buildRequest(String uri, String method, ArrayList<SOAPArg> params) throws Exception {
		 m_reqEnv = new SOAPEnvelope();
		 
		 RPCElement rpc = new RPCElement(method);
		 
		 for (SOAPArg a : params) {
			 rpc.addParam(new RPCParam(a.getName(), a.getValue()));
		 }
		 
		 // Both the namespace and SOAP encoding apply to the single RPC element holding all
		 // params, in list order.
		 rpc.setNamespaceURI(uri);
		 rpc.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
		 
		 m_reqEnv.addBodyElement(rpc);  
		 
		 // The full action is uri + "/" + method, e.g. "urn:svc" and "login" give "urn:svc/login".
		 // It is set here, so fixRequestHeaders keeps it.
		 StringBuilder sb = new StringBuilder(uri);
		 sb.append("/");
		 sb.append(method);
		 m_fullAction = sb.toString();
		 
		 StringWriter sw = new StringWriter();
		 
		 SerializationContext sc = new SerializationContext(sw, m_context);
		 m_reqEnv.outputImpl(sc);
		 
		 m_body = sw.toString();
	 }
	
	/** Package use - obtain the unique ID */
	protected int getID() {
		return m_MessageID;
	}
	

	/** Provides the full SOAP action for the request, if this is a request */
	public String getFullAction() {
		return m_fullAction;
	}
	
	/** Provides the bean action, ie the namespace URI of the request body element */
	public String getBeanAction() {
		return m_beanAction;
	}
	
	/** Provides the length of the actual SOAP data sent */
	public int getContentLength() {
		return m_ContentLength;
	}
	
	/** Provides a byte array for the data that should be sent to the client */
	public byte[] getRawData() {
		// The layout is "POST", the header lines, Content-Length, a blank line, then the body.
		// Content-Length is the encoded byte count of the body stored at construction.
		StringBuilder ba = new StringBuilder("POST\n");
		ba.append(m_headers.toString());
		ba.append(generateHeader("Content-Length", Integer.toString(getContentLength())));
		ba.append("\n");
		
		if (m_body != null) {
			ba.append(m_body);
		} else {
			ba.append(m_reqEnv.toString());
		}
		
		return ba.toString().getBytes();
	}
	
	/** Create a blank message context ready to flesh out */
	private AxisMessageContext() {
		// Locking on the class keeps concurrent constructors from reading the same counter value.
		synchronized(AxisMessageContext.class) {
			m_MessageID = sm_BaseID++;
		}
	}
	
	/** This method fixes the request body structure prior to making the socket call */
	private void fixRequestBody() throws Exception {
		// Each row is {namespace to find, replacement}. A row applies only when the first body
		// element has that exact namespace.
		String [][] expfix = {
				{ "http://sgd.sun.com/webservices/document/externalauth", "http://sgd.sun.com/webservices/document/webtopsession" }
				};
		
		if (m_reqEnv != null) {
			try {
				String clientClass = m_reqEnv.getFirstBody().getNamespaceURI();
				boolean canfix = false;
				// The loop stops at the first matching row, so at most one rewrite is applied.
				for (int i = 0; !canfix && i < expfix.length; i++) {
					if (expfix[i][0].equals(clientClass)) {
						canfix = true;
						StringBuilder sb = new StringBuilder();
						
						int offset = 0;
						int fixlen = expfix[i][0].length();
						// The replacement runs over the whole envelope text, not just the first
						// body element.
						String template = m_reqEnv.toString();
						
						int pos;
						while ( (pos = template.indexOf(expfix[i][0], offset)) != -1 ) {
							sb.append(template.substring(offset, pos));
							sb.append(expfix[i][1]);
							// The offset moves past each match, so replaced text is never scanned
							// again. For example, with the text "AxA" and find "A" the loop
							// appends "", R, "x", R, then the tail "".
							offset = pos + fixlen;					
						}
						
						sb.append(template.substring(offset));
						m_body = sb.toString();
					}
				}
				
			} catch (Exception e) {
			}
		}
	}
	
	/** Determines and fills in all the headers to send during the request */
	private void fixRequestHeaders() throws Exception {
		// Headers are written in this order: Message-Id, optional User-Id, Accept-Encoding,
		// Auth-Id from the context, SOAPAction, then Auth-Id from the remote user. Both Auth-Id
		// lines may appear.
		m_headers = new StringBuilder();
		
		/** Add the message id */
		m_headers.append(generateHeader("Message-Id", Integer.toString(m_MessageID)));
		
		HttpServletRequest request = (HttpServletRequest) m_context.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
		
		if (request != null) {
			/** Additional info */
			String userid = request.getHeader("User-Id");
			if (userid != null) {
				m_headers.append(generateHeader("User-Id", userid));
			}
		}
		
		/*** Tell them what we can accept */
		m_headers.append(generateHeader("Accept-Encoding", "deflate, *"));
		
		/** If we already know the userid */
		String id = (String)m_context.getProperty("Auth-Id");
		if (id != null) {
			m_headers.append(generateHeader("Auth-Id", id));
		}

		/** The SOAP action tells us what we're dealing with */
		SOAPBodyElement el = m_reqEnv.getFirstBody();
		
		// The SOAP action is chosen in this order: the value built by buildRequest, then the
		// context's SOAPAction URI, then namespace + "/" + element name.
		if (m_fullAction == null) {
			/** The full action of the right class for the request */
			m_fullAction = m_context.getSOAPActionURI();
		}
		
		/** beanAction is a more generic action we can decide on actions to be taken */
		m_beanAction = el.getNamespaceURI();
		
		if (m_fullAction == null) {
			StringBuilder sb = new StringBuilder(m_beanAction);
			sb.append("/");
			sb.append(el.getElementName());
			m_fullAction = sb.toString();
		}
		
		m_headers.append(generateHeader("SOAPAction", m_fullAction));
		
		/** Also add the auth-id of the remote user of the servlet request, if any */
		request =
			(HttpServletRequest) m_context.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
		
		 // Client-built contexts have no servlet request and stop here.
		 if (request == null)
			 return;
		 
		 String uid = request.getRemoteUser();
		 if (uid != null) {
			 m_headers.append(generateHeader("Auth-Id", uid));
		 }
	}
	
	/** Add the response headers back to be sent object back to the format of the server */
	private void addResponseHeaders(int length) {
		if (m_context == null)
			return;
		
		HttpServletRequest request =
			(HttpServletRequest) m_context.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
		
		if (request == null)
			return;
		
		HttpServletResponse response =
			(HttpServletResponse) m_context.getProperty(HTTPConstants.MC_HTTP_SERVLETRESPONSE);
		
		/** Echo the transaction ID back as a number, or empty if it is not numeric */
		String trans = request.getHeader("Transaction-Id");
		// The transaction ID is echoed in numeric form, e.g. "0042" becomes "42". A non-numeric
		// value is echoed as an empty header, not dropped.
		if (trans != null) {
			String txn = "";
			try {
				txn = Long.toString(Long.parseLong(trans));
			} catch (NumberFormatException e) {
			}
			// This assumes a servlet response exists whenever a servlet request does.
			response.setHeader("Transaction-Id", txn);
		}
		
		response.setContentLength(length);
	}
	
	/** Formats a single header line */
	private String generateHeader(String key, String value) {
		StringBuilder sb = new StringBuilder(key);
		sb.append(": ");
		sb.append(stripLineBreaks(value));
		sb.append("\n");
		return sb.toString();
	}
	
	/** Removes line breaks so that a value stays on a single header line */
	private static String stripLineBreaks(String value) {
		// Null passes through, and the StringBuilder then writes the text "null" as the header
		// value.
		if (value == null)
			return null;
		// Removing CR and LF keeps a value from starting extra header lines.
		return value.replace("\r", "").replace("\n", "");
	}
	
	/** Turns the external message reponse to internal */
	public void setResponse(String msg, int len) throws Exception {
		Message m =
			new Message(msg);
		
		m_context.setResponseMessage(m);
		m_resEnv = m.getSOAPEnvelope();
		m_resBody = (SOAPBody) m_resEnv.getBody();
		
		// The response length is taken from the parsed Message and narrowed to int.
		addResponseHeaders(Long.valueOf(m.getContentLength()).intValue());
	}

	/** Returns the entire response to send */
	public SOAPEnvelope getResponse() {
		return m_resEnv;
	}


	/** Is this reply a fault */
	public boolean isFault() {
		// This is only valid after setResponse; before that m_resBody is null.
		return m_resBody.hasFault();
	}

	/** Returns the body element reply */
	public SOAPBodyElement getBodyElement() throws Exception {
		// The iterator's next() throws if the response body has no child elements.
		return (SOAPBodyElement) m_resBody.getChildElements().next();
	}
	
	/** Returns the values of the reply parameters */
	public AbstractCollection getParameters() throws Exception {
		// This assumes an RPC-style reply; any other body element fails the cast.
		RPCElement rpcel = (RPCElement) getBodyElement();
		List params = rpcel.getParams();
		
		ArrayList l = new ArrayList();
		
		for (Object o : params) {
			RPCParam par = (RPCParam) o;
			l.add(par.getObjectValue());
		}
		
		return l;
	}
	
	/** Add in the additional deserializers that we know about */
	private void addDeserializers() {
		// This registers Item as a bean type so that replies carrying Item values deserialize into
		// Item objects. It applies only to contexts built by the client constructors.
		TypeMappingRegistryImpl reg = new TypeMappingRegistryImpl();
		TypeMapping dMap = reg.createTypeMapping();
		Class type;
		QName qn;
        
		
		type = Item.class;
        qn  = new QName("http://sgd.sun.com/webservices/param", "Item");

        dMap.register(type, qn,
                new BeanSerializerFactory(type, qn),
                new BeanDeserializerFactory(type, qn));
        
        // This URI must match the encoding style set in buildRequest for the mapping to apply.
        reg.register("http://schemas.xmlsoap.org/soap/encoding/", dMap);
        m_context.setTypeMappingRegistry(reg);
    }
	
	/** Generate a string version of the contents */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		try {
			sb.append("\nMessage ID: ");
			sb.append(m_MessageID);
			
			sb.append("\nBean action: ");
			sb.append(m_beanAction);
			
			sb.append("\nFull action: ");
			sb.append(m_fullAction);
			
		} catch (Exception e) {
			sb.append("Exception in toString");
			sb.append(e.toString());
		}
		
		return sb.toString();
	}
}
