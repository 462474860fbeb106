/*
 * Answers a SOAP request with the names of the applications found under a user's session directory
 * context. beenLoaded gets the shared session model, so it must run before listAll. listAll checks
 * skid status and validates the client session against that model. It then searches the whole
 * subtree of the session's context and collects the name of every entry whose objectClass includes
 * the application class. The names are written into a reply, and its string form is returned.
 */
package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Queries the application directory within the TFN.
 */

public class Application extends SOAPComponentBean implements ISOAPBean 
{

    /**
     * Transient, so not serialized with the bean; set only in beenLoaded and used by listAll to
     * validate sessions.
     */
    private transient IWebtopSessionModel m_model; 
    private static final long serialVersionUID = 2868941656520302030L;
    private static final Logger LOG = Logger.getLogger(AppServer.class.getName());

    @Override
    public void beenLoaded(IServerPolicy policy, DirContext tfnRoot) {
        try {
            m_model = WebtopSessionModel.getInstance();
        } catch (IllegalStateException sessionModelFailedToInitialize) {
            // The failure is logged, not thrown, so loading completes and m_model keeps its
            // earlier value.
            LOG.log(Level.WARNING, "Failed to initialise IWebtopSessionModel instance", sessionModelFailedToInitialize);
        }
    }
    
	public String listAll(WebservicesConnectionInfo request, String userNDS)
        throws SOAPCallException
    {
        // Check that this server is a skid.
        checkSkidStatus(request);

	    SessionIdentifier sessionIdentifier = request.getSessionIdentifier();
	    ClientSessionObject csh = validateClientSessionObject(m_model, sessionIdentifier);

        String sessionID = sessionIdentifier.getSessionId(); 

        List<String> applications = new ArrayList<String>(); 

        try {
    		DirContext tfnRoot = csh.getWebtopContext(sessionID);
        	// Base "" is the context itself. The zero count and time limits mean no limit, and the
        	// null attribute list returns all attributes.
        	NamingEnumeration<SearchResult> res = tfnRoot.search("", "(objectclass=*)", new SearchControls(SearchControls.SUBTREE_SCOPE, 
        															0, 0, null, false, false));
	    	while ( res.hasMore() ) {
	    		Attributes attrs = (res.nextElement()).getAttributes();
	    		if (attrs == null) continue;
	
	    		Attribute objectclass = attrs.get("objectClass");
	    		Attribute objectname = attrs.get("scottawebtopobjectname");
	    		
	    		// An entry needs both attributes; entries lacking either are skipped.
	    		if (objectclass != null && objectname != null) {
	        		if (objectclass.contains("scottaapplication")) {
	        			// Only the first value of the name attribute is taken.
	        			applications.add(objectname.get().toString());
	        		}
	        	}
	    	}
	
	    	if (applications.isEmpty()) {
	            LOG.log(Level.WARNING, "User has no assigned appliations.");
		        // This SOAPCallException is not a NamingException, so the catch below lets it pass
		        // out unchanged.
		        throw new SOAPCallException("Server.SearchFailed");
	    	}
        } catch (NamingException e) {
        	LOG.log(Level.WARNING, "Search for user's assigned applications failed: ", e);
	        // Any directory failure, whether in the search or during iteration, is reported as
	        // Client.NoUserContext.
	        throw new SOAPCallException("Client.NoUserContext");
        }
	            
        // Create the reply
	    WebservicesReply reply = new WebservicesReply();

	    reply.startResponse();

    	for (String app : applications) {
    		// One element per application, in search order; duplicates are kept.
    		reply.element("sgdapplicationslist", app);
    	}
        reply.endResponse();
        
        return reply.toString();
    }

}
