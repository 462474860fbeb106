package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.csh.GatewayTokenDigestCache;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SOAPConnectionInfo;

import java.util.NoSuchElementException;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * SOAP query to get session details from a gateway authorisation token
 * 
 */

public class Gateway extends SOAPComponentBean implements ISOAPBean {

	/**
	 * Element names of the error reply built by error().
	 */
	private static final String ERROR = "gatewaytokenerror";
	private static final String ERROR_TYPE = "type";
	private static final String ERROR_DATA = "data";

	private static final String NO_MATCH = "nomatch";
	private static final String EXCEPTION = "exception";

	// newly created attribute
	private static final String TYPE = "connectiontype";

	private transient DirContext initialTFNContext;
	private transient IServerPolicy serverPolicy;

	/**
	 * SOAP call initialisation
	 */
	public void beenLoaded(IServerPolicy serverPolicy, DirContext rootDirCtx) {
		this.initialTFNContext = rootDirCtx;
		this.serverPolicy = serverPolicy;
	}

	/**
	 * Looks up the session details based on the supplied gateway token, and
	 * returns details of the Webtop or application session it belongs to
	 * 
	 * @param connInfo
	 *            the originating connections
	 * @param token
	 *            the gateway token to be queried
	 * @return the XML representation of the token query
	 */

	public String queryToken(SOAPConnectionInfo connInfo, String token)
		throws SOAPCallException, javax.naming.NamingException
	{
		// check if this is intra cluster peer to peer request,
		//  the first time around we can lookup the local
		//  digestcache the second query is the forwarded request
		//  so checking against priveleged peers would be disallowed
		boolean noauthcheck = isPeerRequest(connInfo);
		if (!noauthcheck) {
			checkPrivilegedPeer( connInfo );
		}

		XMLReply response = startQueryTokenXMLReply();
		String[] sessionDataAndConnectionType = null;	
		try {
			sessionDataAndConnectionType = GatewayTokenDigestCache
					.getInstance().getMappedData(token);

			// Null means the token is not in this server's digest cache.
			if (sessionDataAndConnectionType == null) {
				if (noauthcheck) {
					// a forwarded request for a token this server does not know
					throw new SOAPCallException(
						token, "Client.DoesNotExist");

				} else {
					// do array query
					return queryOtherArrayMembers(response, token);
				}

			} else {
				// we have to actually get the session attributes
				String connectionType = sessionDataAndConnectionType[0];
				// Index 0 holds the connection type and index 1 the session id.
				Attributes attributes = lookupSession(sessionDataAndConnectionType[1]);				
								
				buildXmlResponse(attributes, response, connectionType);
			}

		} catch (NoSuchElementException noelem) {
			// Raised by lookupSession when the search finds no session. The reply carries the
			// searched session id.
			return error(NO_MATCH, sessionDataAndConnectionType[1]);

		} catch (Exception e) {
			// The DoesNotExist exception thrown above is passed on, so a forwarded unknown
			// token yields a SOAP fault and the forwarding server asks its next peer.
			if (noauthcheck && sessionDataAndConnectionType == null
					&& e instanceof SOAPCallException) {
				throw (SOAPCallException) e;
			}
			return error(EXCEPTION, e.toString());
		}
		response.endElement("tta:gatewaytoken");
		return response.toString();
	}

	/**
	 * Builds a gateway token error reply.
	 * @param type the error type
	 * @param data optional error data
	 * @return the XML representation of the error
	 * @throws SOAPCallException
	 */
	private String error(String type, String data)
			throws SOAPCallException {

		XMLReply response = startQueryTokenXMLReply();

		response.startElement(ERROR);
		response.element(ERROR_TYPE, type);
		if (data != null) {
			response.element(ERROR_DATA, data);
		}
		response.endElement(ERROR);

		response.endElement("tta:gatewaytoken");
		return response.toString();
	}

	private XMLReply startQueryTokenXMLReply()
			throws SOAPCallException {
		XMLReply response = new XMLReply(false);
		response.startElement("tta:gatewaytoken");
		response.attribute("xmlns:tta",
				"http://xml.lorranix.com/2001/soapreply.xsd");
		return response;
	}

	/**
	 * Skips this server and returns the first peer call that completes without throwing. Failed
	 * peers are ignored. If none answer, the reply is an empty tta:gatewaytoken element.
	 */
	private String queryOtherArrayMembers(XMLReply response,
			String token) throws javax.naming.NamingException {

		String[] servers = ReplicationManager.getInstance().getArrayMembers();
		int port = this.serverPolicy.getPeerPort();

		Object params[] = new Object[1];
		params[0] = token;

		for (String server : servers) {
			// forward to each other array member until one answers
			if (!server.equals(this.serverPolicy.getPeerDNSName())) {
				try {
					return (String) ClientSessionObject
							.forwardRequest(server, port, "gateway",
									"queryToken", params, true, serverPolicy);

				} catch (Exception efc) {

				}
			}
		}

		response.endElement("tta:gatewaytoken");
		String error = response.toString();

		return error;
	}

	/**
	 * Builds a filter such as "(scottasessionid=abc)" for a subtree search under the views root.
	 * The search returns all attributes and has no count or time limit. Only the first match is
	 * used, and next() throws NoSuchElementException when there is none.
	 */
	private Attributes lookupSession(String sessionID) throws NamingException,
			NoSuchElementException {
		// setup lookup elements
		StringBuilder searchString = new StringBuilder("(");
		searchString.append("scottasessionid");
		searchString.append("=");
		searchString.append(sessionID);
		searchString.append(")");

		SearchControls attributeWrapper = new SearchControls(
				SearchControls.SUBTREE_SCOPE, 0L, 0, null, false, false);
		// start search

		Name nameOfSessionView = this.serverPolicy
				.getTFNGlobalServiceRoot("views");

		DirContext namespaceView = (DirContext) this.initialTFNContext
				.lookup(nameOfSessionView);
		try {
			NamingEnumeration namingEnum = namespaceView.search("",
					searchString.toString(), attributeWrapper);
			try {
				SearchResult attributeResult = (SearchResult) namingEnum.next();

				// copy the attributes from the search
				return attributeResult.getAttributes();
			} finally {
				namingEnum.close();
			}
		} finally {
			namespaceView.close();
		}
	}

	/**
	 * The outer element is named from objectClass. Each non-empty attribute contributes only its
	 * first value. connectiontype is appended last.
	 */
	private XMLReply buildXmlResponse(Attributes attributes,
			XMLReply response, String connectionType)
		throws SOAPCallException, NamingException {
		// get object class to check for emulator or webtop
		String sessionType = null;
		Attribute objectClassAttribute = attributes
				.get("objectClass");
		if (objectClassAttribute
				.contains("scottawebtopsession")) {
			sessionType = "webtopsession";
		} else if (objectClassAttribute
				.contains("scottaapplicationsession")) {
			sessionType = "emulatorsession";
		}
		// objectclass has been checked so start using that for outer element
		response.startElement(sessionType);

		// for every attribute at this point we put it as a child
		NamingEnumeration e = attributes.getAll();
		while (e.hasMore()) {
			Attribute attribute = (Attribute) e.next();
			if ((attribute.size() > 0)) {
				response.element(attribute.getID(), attribute.get()
						.toString());
			}
		}
		// add the extra element containing the connection type
		response.element(TYPE, connectionType);

		// make sure sessionType corresponds with where it was started
		response.endElement(sessionType);
		return response;
	}

}
