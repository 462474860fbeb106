/*
 * Serves directory-store SOAP commands (create, delete, lookup, modify, rename, search, count and
 * paged search) against a JNDI DirContext and returns each result as WebservicesReply XML. Each
 * command first picks a context: a peer request uses the server context stored by beenLoaded, and
 * any other request uses the caller's validated session context, which must pass an "ens"
 * administrator check for read or read-write access. Writing commands then go through
 * forwardSecondaryRequestsToPrimary, which may send them to a primary server and return its reply
 * instead of acting locally. Paged searches keep a CachedSearch in SearchStore under the "DS"
 * kind, so that searchNext can re-run the query and skip names already sent. JNDI failures are
 * turned into SOAPCallException codes such as Client.NoAccess and Client.DoesNotExist.
 */
package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.admin.common.ContentValidationException;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.auth.PermissiveServerAuthAgent;
import com.jalnotor.tta.common.jndi.util.ENSAttributeAggregation;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.csh.CSHException;
import com.jalnotor.tta.server.csh.CachedSearch;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.csh.SearchStore;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.lorranix.tta.webservices.Item;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * SOAP component bean whose public String methods are the datastore commands. beenLoaded must run
 * before any of them, because model and initialTFNContext are both null until then.
 */
public class DataStore extends SOAPComponentBean implements ISOAPBean {
    
    private static final long serialVersionUID = 6105664094138492458L;
    
    /**
     * Session model from WebtopSessionModel.getInstance(). It validates SOAP session ids and
     * client session objects, and it is transient, so it is not serialized with the bean.
     */
    private transient IWebtopSessionModel model;
    /**
     * Server-level context handed to beenLoaded. Peer requests use it instead of a user context,
     * and lookup uses it for the webtop preference search.
     */
    private transient DirContext initialTFNContext;

    /**
     * Fills a_validContext[0] as an out-parameter and returns a label for the caller. The label
     * goes into log messages and is the first forwarded parameter. With a peer request the label
     * is skid itself; with a user session it is the session id; with the command-line path it is
     * the fixed text "command line tools".
     */
    protected String getDatastoreContext(String skid, DirContext[] a_validContext, boolean a_localRequest, WebservicesConnectionInfo info, String object) throws Exception {
    	String ll_dsContext = null;

    	if (a_localRequest == false) {
    		// The policy returned here is used only in the command-line branch, where it supplies
    		// the server's initial context.
    		IServerPolicy ls_policy = checkSkidStatus(info) ;
    		
			// If the model does not accept skid as a SOAP session id, the context is taken from
			// the caller's session. The session is identified by the SessionIdentifier carried in
			// info, not by skid.
			if (model.checkSOAPSessionId(skid) == false) {
				// Request from a user session: use that user's context
				SessionIdentifier ls_skid = info.getSessionIdentifier();
				
				ClientSessionObject cso = validateClientSessionObject(model, ls_skid);
				
				// validateClientSessionObject supplies the client session object, and the user
				// context is then picked by the session id.
				a_validContext[0] = cso.getValidUserContext(ls_skid.getSessionId()) ;
				
				ll_dsContext = ls_skid.getSessionId() ;
				// A user session must hold read-write administrator rights on "ens"; otherwise the
				// call ends with Client.PermissionDenied.
				checkAdminPrivileges(ll_dsContext, a_validContext[0], "read-write") ;
			}
			else {
				// Request from the command line tools: use the server's own context
				try {
					a_validContext[0] = ls_policy.getInitialTFNContext() ;
					
					// Adds an auth agent to the context's environment under
					// "java.naming.auth.agent". Its getNames results always end with the server
					// policy's privileged user, as defined in SoapCommandLineAuthAgent below.
					SoapCommandLineAuthAgent authAgent = new SoapCommandLineAuthAgent(a_validContext[0], ServerPolicy.getServerPolicy().getPrivilegedUser());
					a_validContext[0].addToEnvironment("java.naming.auth.agent", authAgent);
					
					ll_dsContext = "command line tools" ;
				}
				catch (Exception e) {
					// The exception is rethrown unchanged, so callers see the original failure
					// from the policy or the agent setup.
					throw e;
				}
			}
			
    	}	
    	else {
    		 // Peer requests skip the session and privilege checks entirely and act through the
    		 // server context from beenLoaded.
    		 ll_dsContext = skid ;
    		 a_validContext[0] = initialTFNContext ;
    	}
    	return ll_dsContext;
    }

    
    /**
     * Creates one directory entry named object from the attrs items. The context and label come
     * from getDatastoreContext, and the create is skipped when the request is forwarded to a
     * primary. On success the reply is an empty response element.
     */
    public String create(WebservicesConnectionInfo info, String skid, String object, Item[] attrs) throws NamingException, SOAPCallException, ConfigException, Exception
    {
    	boolean 	ll_locReq = isPeerRequest(info) ;
    	
    	// A one-element array acts as an out-parameter, because getDatastoreContext must return
    	// both the label and the context.
    	DirContext ll_dirContext[] = new DirContext[1];
    	ll_dirContext[0] = null;
    	
    	String ll_dsContext = getDatastoreContext(skid, ll_dirContext, ll_locReq, info, object) ;
    	DirContext 	a_Context = ll_dirContext[0] ;
    	LogEvent e = SOAPCommandsLogPolicy.POLICY.createEvent();
    	
    	if (e.test()) {
    		e.log(SOAPCommandsLogPolicy.POLICY.createMessage("datastore", ll_dsContext, object));
    	}
    	
    	// Forward to the primary when this server is a secondary
    	String msg = forwardSecondaryRequestsToPrimary("create", new Object[] { ll_dsContext, object, attrs });
        // A non-null result means the request went to the primary. The primary's reply is returned
        // as is, and nothing is created on this server.
        if (msg != null) {
            return msg;
        }

        
        try {
    		// createAttributes with a null base builds a fresh attribute set. addObjectClass then
    		// makes sure the object-class attribute exists before the subcontext is created.
    		a_Context.createSubcontext(object, addObjectClass(createAttributes(attrs, null)));
    		WebservicesReply reply = new WebservicesReply();
    		reply.startResponse();
    		reply.endResponse();
    		return reply.toString();
    	} 
    	catch (NoPermissionException npe) {
            // Logs the label twice, because the permission message takes two arguments and only
            // the label is at hand here.
            LogEvent npe_e = SOAPCommandsLogPolicy.POLICY.noPermissionEvent();
            if (npe_e.test()) {
                npe_e.log(SOAPCommandsLogPolicy.POLICY.noPermissionMessage(ll_dsContext, ll_dsContext));
            }
            throw new SOAPCallException("Client.NoAccess");
    	} 
    	catch (NameAlreadyBoundException na) {
            // An entry that already exists becomes Client.ObjectExists rather than being
            // overwritten.
            LogEvent na_e = SOAPCommandsLogPolicy.POLICY.nameAlreadyBoundEvent();
            if (na_e.test()) {
                na_e.log(SOAPCommandsLogPolicy.POLICY.nameAlreadyBoundMessage(ll_dsContext, object));
            }
            throw new SOAPCallException("Client.ObjectExists");
    	} 
    	catch (ContentValidationException cve) {
            LogEvent cve_e = SOAPCommandsLogPolicy.POLICY.invalidContentEvent();
            if (cve_e.test()) {
                cve_e.log(SOAPCommandsLogPolicy.POLICY.invalidContentMessage(cve.getObjectType(), cve.getTree()));
            }
            // The validation error code comes from the exception itself and is raised with the
            // object type and tree as its arguments.
            throw new SOAPCallException(cve.getErrorCode(), new String[] {
                cve.getObjectType(), cve.getTree()
            });
    	}
    }


	/**
	 * Calls delete once per name. A NamingException or SOAPCallException for one name only records
	 * that name, and the loop goes on to the rest. A ConfigException stops the loop and
	 * propagates. Each call to delete repeats the privilege check and may be forwarded on its own.
	 */
	public String deleteObjects(WebservicesConnectionInfo info, String skid, String[] objects, boolean recurse) throws NamingException, SOAPCallException, ConfigException
	{
		ArrayList failed = new ArrayList();
		for (int i = 0; i < objects.length; i++) {
			try {
				delete(info, skid, objects[i], recurse);
			} 
			catch (NamingException ne) {
				failed.add(objects[i]);
			} 
			catch (SOAPCallException se) {
				failed.add(objects[i]);
			}
		}
		// An empty objects array, or one in which every delete succeeded, gives an empty success
		// response.
		if (failed.size() == 0) {
			WebservicesReply reply = new WebservicesReply();
			reply.startResponse();
			reply.endResponse();
			return reply.toString();
		} 
		else {
			// Example: for ["a","b","c"] where only "b" fails, the fault detail is an objectnames
			// element holding one objectname "b". The code is always Client.DoesNotExist, whatever
			// the real cause was.
			WebservicesReply reply = new WebservicesReply();
			reply.startElement("objectnames");
			for (int i = 0; i < failed.size(); i++) {
				reply.element("objectname", failed.get(i));
			}
			reply.endElement("objectnames");
			throw new SOAPCallException(reply.toString(), "Client.DoesNotExist");
		}
	}

	/**
	 * Same context selection as getDatastoreContext, except that the user branch validates skid
	 * directly through checkSkidAndValidateUserContext and has no command-line path. With recurse
	 * false only the named entry is unbound; with recurse true the whole subtree goes first.
	 */
	public String delete(WebservicesConnectionInfo info, String skid, String object, boolean recurse) throws NamingException, SOAPCallException, ConfigException
	{
		boolean 	ll_locReq = isPeerRequest(info);
		DirContext 	a_Context = null ;
		String 		ll_dsContext = null ;

		if (ll_locReq == false) {
		    SessionIdentifier session = info.getSessionIdentifier();
		    a_Context = checkSkidAndValidateUserContext(info, model, skid);
		    ll_dsContext = session.getSessionId();
		    checkAdminPrivileges(ll_dsContext, a_Context, "read-write");
		}
		else {
    		ll_dsContext = skid ;
    		a_Context = initialTFNContext ;
		}

		SOAPCommandsLogPolicy.POLICY.delete("datastore", ll_dsContext, object);
		// recurse is passed as a boxed Boolean in the forwarded parameters, in the same order as
		// this method's arguments after info and skid.
		String msg = forwardSecondaryRequestsToPrimary("delete", new Object[] { ll_dsContext, object, recurse});
		if (msg != null) {
			return msg;
		}

		try {
			// A plain unbind of an entry that still has children reaches the
			// ContextNotEmptyException handler below and becomes Client.ObjectNotEmpty.
			if (!recurse) {
				a_Context.unbind(object);
			} 
			else {
				// Children are removed depth-first before the entry itself; see deleteRecursive.
				deleteRecursive(a_Context, object);
			}
			WebservicesReply reply = new WebservicesReply();
			reply.startResponse();
			reply.endResponse();
			return reply.toString();
		} 
		catch (NoPermissionException npe) {
			LogEvent npe_e = SOAPCommandsLogPolicy.POLICY.noPermissionEvent();
			if (npe_e.test()) {
				npe_e.log(SOAPCommandsLogPolicy.POLICY.noPermissionMessage(ll_dsContext, ll_dsContext));
			}
			throw new SOAPCallException("Client.NoAccess");
		}
		catch (ContextNotEmptyException cne) {
			// Only permission and non-empty failures are mapped here. Any other NamingException,
			// such as a missing name, propagates unchanged.
			LogEvent cne_e = SOAPCommandsLogPolicy.POLICY.contextNotEmptyEvent();
			if (cne_e.test()) {
				cne_e.log(SOAPCommandsLogPolicy.POLICY.contextNotEmptyMessage(ll_dsContext, object));
			}
		        throw new SOAPCallException("Client.ObjectNotEmpty");
		}
	
	}

	/**
	 * Reads the attributes of one entry. Unlike the writing commands, lookup has no peer branch
	 * and is never forwarded, so it always needs a validated user session with read rights.
	 */
	public String lookup(WebservicesConnectionInfo info, String skid, String object, String[] attrs) throws NamingException, SOAPCallException, ConfigException
	{
		SessionIdentifier session = info.getSessionIdentifier();
		DirContext a_Context = checkSkidAndValidateUserContext(info, model, skid);
		String ll_dsContext = session.getSessionId();

		checkAdminPrivileges(ll_dsContext, a_Context, "read");

		LogEvent l = SOAPCommandsLogPolicy.POLICY.lookupEvent();
		if (l.test()) {
			l.log(SOAPCommandsLogPolicy.POLICY.lookupMessage("datastore", ll_dsContext, object));
		}
		
		try {
			WebservicesReply reply = new WebservicesReply();
			reply.startResponse();
			            
			Attributes attributes = null;
			                
			// An empty list, or the single word "allattributes" in any case, becomes null, which
			// JNDI getAttributes treats as a request for every attribute.
			if ((attrs != null) && ((attrs.length == 0) || ((attrs.length == 1) && ("allattributes".equalsIgnoreCase(attrs[0]))))) {
				attrs = null;
			}

	        	// The preference path is treated specially only when object also contains
	        	// ".../_ens".
	        	int i_webTopPrefs = object.indexOf("_service/sco/tta/prefs/webtopprefs");
	            if ((object.indexOf(".../_ens") >= 0) && (i_webTopPrefs >=0)) {
	            		// Webtop preferences: use the first group along the aggregation that has them
	            		String inst = object.substring(0,i_webTopPrefs - 1) ;
	            		String restOfPrefs = object.substring(i_webTopPrefs) ;
	            		
		           		CompositeName   instance = new CompositeName(inst);
				        CompositeName   ensTree = new CompositeName(".../_ens");
		                // Enumerates, through the user's context, the names that
		                // ENSAttributeAggregation yields for this instance under ".../_ens", using
		                // the "dn" attribute.
		                NamingEnumeration groups = new ENSAttributeAggregation(a_Context, "dn", instance, ensTree);
				        
		                attributes = null ;
		                // The candidate paths are read through the server context from beenLoaded,
		                // not the user's context.
		                DirContext defContext = initialTFNContext ;
				
						while(groups.hasMore()) {
							try {
								StringBuilder sb;
				        		// Each candidate path is ".../_ens/" followed by the enumerated
				        		// name and then restOfPrefs.
				        		sb = new StringBuilder(".../_ens");
				        		sb.append("/");
				                sb.append(groups.next().toString());
				                sb.append("/");
				                sb.append(restOfPrefs) ;
                				attributes = defContext.getAttributes(sb.toString(), attrs);
                				
                				// The first name whose path has attributes is written, and the
                				// loop stops. Names whose path is missing are skipped by the empty
                				// NameNotFoundException handler. If no name matches, the reply is
                				// an empty response.
                				if (attributes != null) {
                					addXMLElements(reply, attributes);
                					break ;
                				}
                			} 
                			catch (javax.naming.NameNotFoundException e) {
                			}
		    			}	
	            	}
		            else {
		                	// The ordinary case writes the entry's attributes through the user's
		                	// own context.
		                	addXMLElements(reply, a_Context.getAttributes(object, attrs));
		            }
			
			reply.endResponse();
			return reply.toString();
		} 
		catch (NamingException e2) {
			// Any naming failure in the lookup, including failures from the aggregation, is
			// reported as Client.DoesNotExist.
			LogEvent n = SOAPCommandsLogPolicy.POLICY.objectDoesNotExistEvent();
			if (n.test()) {
				n.log(SOAPCommandsLogPolicy.POLICY.objectDoesNotExistMessage(ll_dsContext, object));
			}
			throw new SOAPCallException("Client.DoesNotExist");
		}		
	}
	
	/**
	 * Shorthand for modify with the "replaceattributes" operation.
	 */
	public String modifyReplace(WebservicesConnectionInfo info, String skid, String object, Item[] mods) throws NamingException, SOAPCallException, ConfigException
	{
		return modify(info, skid, object, mods, "replaceattributes");
	}

    /**
     * Applies the mods to one entry. The operation name is "replaceallattributes", handled by
     * rebind, or one of the names accepted by mapOperation; any other name ends in
     * Client.InvalidAttribute. Context selection and forwarding follow delete.
     */
    public String modify(WebservicesConnectionInfo info, String skid, String object, Item[] mods, String operation) throws NamingException, SOAPCallException, com.jalnotor.tta.common.config.ConfigException
    {
        boolean ll_locReq = isPeerRequest(info);
        DirContext a_Context = null ;
        String ll_dsContext = null ;

        
    	if (ll_locReq == false) {
    	
    		SessionIdentifier session = info.getSessionIdentifier();
    		a_Context = checkSkidAndValidateUserContext(info, model, skid);
    		ll_dsContext = session.getSessionId();
    		checkAdminPrivileges(ll_dsContext, a_Context, "read-write");
    	 
    	}
		else {
    		ll_dsContext = skid ;
    		a_Context = initialTFNContext ;
    	}    	
        
        LogEvent e = SOAPCommandsLogPolicy.POLICY.modifyEvent();
        if (e.test()) {
            e.log(SOAPCommandsLogPolicy.POLICY.modifyMessage("datastore", ll_dsContext, object));
        }

	
        
	// Forward to the primary when this server is a secondary
        String msg = forwardSecondaryRequestsToPrimary("modify", new Object[] { ll_dsContext, object, mods, operation});
        if (msg != null) {
            return msg;
        }

        try {
            Attributes attributes = null;
            // Builds a fresh attribute set from the mods. An Item with a null or empty value gives
            // an attribute with no values, which under JNDI's replace and remove semantics clears
            // the whole attribute.
            attributes = createAttributes(mods, attributes);
            // "replaceallattributes" rebinds the entry with a null object and only these
            // attributes, instead of going through modifyAttributes. So mapOperation is never
            // asked for that name from here.
            if (operation.equalsIgnoreCase("replaceallattributes"))
            {
                a_Context.rebind(object, null, attributes);
            } else {
                a_Context.modifyAttributes(object, mapOperation(operation), attributes);
            }
            WebservicesReply reply = new WebservicesReply();
            reply.startResponse();
            reply.endResponse();
            return reply.toString();
        } catch (NoPermissionException r) {
            LogEvent f = SOAPCommandsLogPolicy.POLICY.noPermissionEvent();
            if (f.test()) {
                f.log(SOAPCommandsLogPolicy.POLICY.noPermissionMessage(ll_dsContext, ll_dsContext));
            }
            throw new SOAPCallException("Client.NoAccess");
        } catch (NameNotFoundException u) {
            LogEvent f = SOAPCommandsLogPolicy.POLICY.objectDoesNotExistEvent();
            if (f.test()) {
                f.log(SOAPCommandsLogPolicy.POLICY.objectDoesNotExistMessage(ll_dsContext, object));
            }
            throw new SOAPCallException("Client.DoesNotExist");
        } catch (ContentValidationException cve) {
            LogEvent cve_e = SOAPCommandsLogPolicy.POLICY.invalidContentEvent();
            if (cve_e.test()) {
                cve_e.log(SOAPCommandsLogPolicy.POLICY.invalidContentMessage(cve.getObjectType(), cve.getTree()));
            }
            throw new SOAPCallException(cve.getErrorCode(), new String[] {
                cve.getObjectType(), cve.getTree()
            });
        }
    }

	
	/**
	 * Runs one search and writes every result, with no paging. scope must be "onelevel" or
	 * "subtree", checked in doSearch. There is no peer branch and no forwarding.
	 */
	public String search(WebservicesConnectionInfo info, String skid, String object, String[] attrs, String searchSpec, String scope) throws NamingException, com.jalnotor.tta.common.soap.SOAPCallException
	{
		SessionIdentifier session = info.getSessionIdentifier();
		DirContext a_Context = checkSkidAndValidateUserContext(info, model, skid);
		String ll_dsContext = session.getSessionId();
		checkAdminPrivileges(ll_dsContext, a_Context, "read");

		SOAPCommandsLogPolicy.POLICY.search("datastore", ll_dsContext, object);

		try {
			WebservicesReply reply = new WebservicesReply();
			reply.startResponse();
			
			// doSearch turns an empty attrs list, or "allattributes", into null, which asks for
			// all attributes.
			Enumeration enm = doSearch(a_Context, object, attrs, searchSpec, scope);
			while (enm.hasMoreElements()) {
				// isFirst is reset for each result, so a result with no attributes writes no
				// datastoreitem element at all.
				boolean isFirst = true;
				SearchResult result = (SearchResult) enm.nextElement();
				String name = result.getName();

				// get the search result attributes
				NamingEnumeration attr = result.getAttributes().getAll();
				while (attr.hasMore()) {
					Attribute att = (Attribute) attr.next();
					// Attribute IDs are lowercased to form the element names. A multi-valued
					// attribute gives one element per value.
					String attname = att.getID().toLowerCase();
					if (isFirst) {
						reply.startElement("datastoreitem");
						isFirst = false;
						reply.element("datastoreitemname", name);
					}
					for (int i = 0; i < att.size(); i++) {
						reply.element(attname, att.get(i).toString());
					}
				}
				if (!isFirst) {
					reply.endElement("datastoreitem");
				}
			}

			reply.endResponse();
			return reply.toString();
		} 
		catch (NamingException e) {
            // Every naming failure is logged as a missing object first. Then only an invalid
            // filter is converted to a SOAP fault carrying the filter, and anything else is
            // rethrown as is.
            SOAPCommandsLogPolicy.POLICY.objectDoesNotExist(ll_dsContext, object);
            if ((e instanceof InvalidSearchFilterException)) {
                throw new SOAPCallException("Client.InvalidAttribute", new String[] { searchSpec });
            }
            throw e;
		}
	}
	
	/**
	 * Counts the matches of a search with the same scope rules as search. The reply holds only a
	 * total element.
	 */
	public String count(WebservicesConnectionInfo info, String skid, String object, String searchSpec, String scope) throws SOAPCallException, NamingException
	{
		SessionIdentifier session = info.getSessionIdentifier();
		DirContext a_Context = checkSkidAndValidateUserContext(info, model, skid);
		String ll_dsContext = session.getSessionId();
		checkAdminPrivileges(ll_dsContext, a_Context, "read");

		SOAPCommandsLogPolicy.POLICY.countObjects(ll_dsContext, object);

		// Just get the count attribute of the search
		int count = 0;
		WebservicesReply reply = new WebservicesReply();
		reply.startResponse();
		try {
			// The empty attribute array becomes null in doSearch, so each match still comes back
			// with all its attributes, even though only the number of matches is used.
			Enumeration enm = doSearch(a_Context, object, new String[0], searchSpec, scope);
			for ( ; enm.hasMoreElements();) {
	             SearchResult result = (SearchResult) enm.nextElement();
	             count++;
	         }
			 
			// Example: three matching entries give a total element of "3". The search is run with
			// no count limit, so every match is enumerated.
			reply.element("total", Integer.toString(count));
			reply.endResponse();
			
			 return reply.toString();
		} 
		catch (NamingException e) {
	        SOAPCommandsLogPolicy.POLICY.objectDoesNotExist(ll_dsContext, object);
	        if ((e instanceof InvalidSearchFilterException)) {
	            throw new SOAPCallException("Client.InvalidAttribute", new String[] { searchSpec });
	        }
	        throw e;
		}
	}
	
	/**
	 * Renames oldName to newName, with the same context selection and forwarding as delete. Only
	 * ContentValidationException is mapped; other naming failures propagate unchanged.
	 */
	public String rename(WebservicesConnectionInfo info, String skid, String oldName, String newName) throws SOAPCallException, NamingException, ConfigException {
	    boolean ll_locReq = isPeerRequest(info);
	    DirContext a_Context = null ;
	    String ll_dsContext = null ;
	    
	    if (ll_locReq == false) {
	        SessionIdentifier session = info.getSessionIdentifier();
	        a_Context = checkSkidAndValidateUserContext(info, model, skid);
	        ll_dsContext = session.getSessionId();
	        checkAdminPrivileges(ll_dsContext, a_Context, "read-write");
		}
		else {
			ll_dsContext = skid ;
			a_Context = initialTFNContext ;
		}
	    
	    SOAPCommandsLogPolicy.POLICY.renameObject(ll_dsContext, oldName, newName);
	    String msg = forwardSecondaryRequestsToPrimary("rename", new Object[] { ll_dsContext, oldName, newName});
	    if (msg != null) {
		return msg;
	    }
	    // The reply is started before the rename. If the rename throws, the reply is simply
	    // discarded.
	    WebservicesReply reply = new WebservicesReply();
	    reply.startResponse();

	    try {
			a_Context.rename(oldName, newName);
	    } 
	    catch (ContentValidationException cve) {
	        LogEvent cve_e = SOAPCommandsLogPolicy.POLICY.invalidContentEvent();
	        if (cve_e.test()) {
	            cve_e.log(SOAPCommandsLogPolicy.POLICY.invalidContentMessage(cve.getObjectType(), cve.getTree()));
	        }
	        throw new SOAPCallException(cve.getErrorCode(), new String[] { cve.getObjectType(), cve.getTree() });
	    }
	    reply.endResponse();
	    
	    return reply.toString();
	}
	 
	/**
	 * Starts a paged search and writes at most maxResults entries. A searchId is returned only
	 * when more results remain. sessionId is not read; the search is stored against the session in
	 * info.
	 */
	public String searchStart(WebservicesConnectionInfo info, String skid, String object, String[] attrs, String searchSpec, String scope, int maxResults, String sessionId) throws NamingException, SOAPCallException, ConfigException {
	        DirContext a_Context = null ;
	        String ll_dsContext = null ;

	        SessionIdentifier session = info.getSessionIdentifier();
	        a_Context = checkSkidAndValidateUserContext(info, model, skid);
	        ll_dsContext = session.getSessionId();
	        checkAdminPrivileges(ll_dsContext, a_Context, "read");

	        // Store details about the search (for use by searchNext)
	        HashMap spec = new HashMap();
	        // The scope and root are kept so that searchNext can re-run the same query, since the
	        // enumeration itself is closed below.
	        spec.put("depth", scope);
			spec.put("rootName", object);
			
			try {
				WebservicesReply reply = new WebservicesReply();
				reply.startResponse();
				
				NamingEnumeration samples = doSearch(a_Context, object, attrs, searchSpec, scope);
				// The CachedSearch keeps the filter and the wanted attributes for searchNext, and
				// it tracks which entry names have already been sent.
				CachedSearch cs = new CachedSearch(searchSpec, attrs);
				List processedKeys = addResults(samples, reply, cs, maxResults);
							
				String id = null;
				// A search is stored only if the enumeration still has entries after this page.
				// Example: with maxResults 2, five matches give two entries and an id, while
				// exactly two matches give both entries and an empty id.
				if (samples.hasMoreElements()) {
					ClientSessionObject cso = validateClientSessionObject(model, session);
					// The search is registered for the caller's client session object under the
					// "DS" kind, together with the names sent so far.
					id = SearchStore.getStore().addSearch(cso, cs, "DS", spec, processedKeys);
				}
				// The enumeration is closed in every case. Later pages come from a new search, not
				// from this cursor.
				samples.close();
				
				// An empty searchId tells the client that there are no further pages.
				reply.element("searchId", (id == null ? "" : id));
				reply.endResponse();
				return reply.toString();

	        } 
	        catch (NamingException e) {
	            SOAPCommandsLogPolicy.POLICY.objectDoesNotExist(ll_dsContext, object);
	            if ((e instanceof InvalidSearchFilterException)) {
	                throw new SOAPCallException("Client.InvalidAttribute", new String[] { searchSpec });
	            }
	            throw e;
	        } 
	        catch (CSHException e) {
	            throw new SOAPCallException(e.getMessage());
	        }
	    }

	 
	    /**
	     * Returns the next page of a stored search. It re-runs the query from the stored root,
	     * depth, filter and attributes, and skips every name recorded as already processed.
	     */
	    public String searchNext(WebservicesConnectionInfo info, String skid, String searchId, int maxResults) throws NamingException, SOAPCallException, ConfigException {
	    	
	        DirContext a_Context = null ;
	        String ll_dsContext = null ;

	        SessionIdentifier session = info.getSessionIdentifier();
	        a_Context = checkSkidAndValidateUserContext(info, model, skid);
	        ll_dsContext = session.getSessionId();
	        checkAdminPrivileges(ll_dsContext, a_Context, "read");

	        // The search must have been stored under the "DS" kind. An unknown or ended id gives a
	        // NamingException rather than a SOAP fault.
	        CachedSearch search = SearchStore.getStore().getSearch(searchId, "DS");
	        if (search == null) {
			throw new NamingException("Search id '" + searchId + "' Not Found");
	        }

			try {
				WebservicesReply reply = new WebservicesReply();
				reply.startResponse();
				NamingEnumeration samples = doSearch(a_Context, search.getAttribute("rootName"),
					search.getDesiredAttributes(),
					search.getSearchSpec(),
					search.getAttribute("depth")
				);
					

				
				List processedKeys = addResults(samples, reply, search, maxResults);
	            // If entries remain, this page's names are added to the processed set, so that the
	            // next call skips them too.
	            if (samples.hasMoreElements()) {
			 	// More results to retrieve
			 		search.addProcessedKeys(processedKeys);
	            } 
	            else {
			 	// That's it - clean up the search
	                		SearchStore.getStore().endSearch(searchId, "DS");
	            		// Once the results are used up, the search is removed from the store, and
	            		// the reply carries an empty id.
	            		searchId = null;
	            }
	            // Closed on both branches, because every page runs its own search.
	            samples.close();

				reply.element("searchId", (searchId == null ? "" : searchId));
				reply.endResponse();
			
				return reply.toString();
			} 
			catch (NamingException e) {
		        SOAPCommandsLogPolicy.POLICY.objectDoesNotExist( ll_dsContext, search.getAttribute("rootName"));
		        if ((e instanceof InvalidSearchFilterException)) {
		            throw new SOAPCallException("Client.InvalidAttribute", new String[] { search.getSearchSpec() });
		        }
		        throw e;
			}
			catch (CSHException e) {
		            throw new SOAPCallException(e.getMessage());
			}
 	   }


	    // This method adds up to <maxResults> items to the reply and returns a list
	    // containing the keys of those added to the document
	    private List addResults(NamingEnumeration samples, WebservicesReply reply, CachedSearch cs, int maxResults) throws NamingException, SOAPCallException {
	        // Entries already marked as processed in cs are skipped without counting toward
	        // maxResults, so a later page has to walk past every earlier page's entries. With a
	        // maxResults of zero or less, nothing is read.
	        List processedKeys = new ArrayList();
	        while (samples.hasMore() && (processedKeys.size() < maxResults)) {
	            boolean isFirst = true;
	            SearchResult result = (SearchResult) samples.next();
	            String name = result.getName();
	            // Matching is by the result's relative name, so two results with the same name
	            // count as one.
	            if (cs.isProcessed(name)) {
	                continue;
	            }
	            // The output format is the same as in search: lowercased attribute IDs, one
	            // element per value, and a datastoreitemname element first.
	            NamingEnumeration attr = result.getAttributes().getAll();
	            while (attr.hasMore()) {
            	 	Attribute att = (Attribute) attr.next();
                	 	String attname = att.getID().toLowerCase();
                
			 	if (isFirst) {
		                    reply.startElement("datastoreitem");
	        	            isFirst = false;
	        	            reply.element("datastoreitemname", name);
                 		}
                
			 	for (int i = 0; i < att.size(); i++) {
                    		reply.element(attname, att.get(i).toString());
                	}
	            }
	            if (!isFirst) {
                // There were some attributes in the search result 
			// - so close the data store item 
            		reply.endElement("datastoreitem");
		    	} 	      
			// A name is recorded, and counts toward maxResults, even when its result had no
			// attributes and so produced no XML.
			processedKeys.add(name);
	        }
	        return processedKeys;
	    }
	    
	    /**
	     * Ends a stored search after a read-privilege check. The reply is empty on success, and a
	     * store failure becomes a SOAPCallException with the store's message.
	     */
	    public String searchEnd(WebservicesConnectionInfo info, String skid, String searchId) throws NamingException, SOAPCallException, ConfigException {

	        DirContext a_Context = null ;
	        
	        SessionIdentifier session = info.getSessionIdentifier();
	        a_Context = checkSkidAndValidateUserContext(info, model, skid);
	        checkAdminPrivileges(session.getSessionId(), a_Context, "read");
	        
	        try {
	            WebservicesReply reply = new WebservicesReply();
	            reply.startResponse();
	            // Ends the search in the store under the "DS" kind, so ids belonging to other
	            // kinds are not matched.
	            SearchStore.getStore().endSearch(searchId, "DS");
	            reply.endResponse();
	            return reply.toString();
	        } 
	        catch (CSHException e) {
	            throw new SOAPCallException(e.getMessage());
	        }
	    }


	/**
	 * Called when the bean is loaded. It supplies the session model and the server context that
	 * all later commands need.
	 */
	@Override
	public void beenLoaded(IServerPolicy policy, DirContext initialTFNContext) {
		model = WebtopSessionModel.getInstance();
		this.initialTFNContext = initialTFNContext ;
	}

	// Utility methods

	private NamingEnumeration doSearch(DirContext context, String object, String[] attrs, String searchSpec, String scope) throws SOAPCallException, NamingException {
		// An empty list or a single "allattributes" in any case is replaced by null, which JNDI
		// treats as returning every attribute.
		if ( attrs != null && (attrs.length == 0 || attrs.length == 1 && attrs[0].equalsIgnoreCase("allattributes")) ) {
			attrs = null;
		}
		// Only "onelevel" and "subtree", in any case, are accepted. Any other value, including
		// "object", fails with Client.InvalidAttribute, so the object scope set first is never
		// used for a search.
		int scp = SearchControls.OBJECT_SCOPE;
		if (scope.equalsIgnoreCase("onelevel")) {
			scp = SearchControls.ONELEVEL_SCOPE;
		}
		else if (scope.equalsIgnoreCase("subtree")) {
			scp = SearchControls.SUBTREE_SCOPE;
		}	
		else {
			throw new SOAPCallException("Client.InvalidAttribute", new String[] { scope });
		}
		// The controls set no count limit and no time limit, return bound objects, and dereference
		// links while searching.
		return context.search(object, searchSpec, new SearchControls(scp, 0, 0, attrs, true, true));
	}

	/**
	 * Turns SOAP items into JNDI attributes. Each key is lowercased for a new attribute. A String
	 * array value adds every element, and a non-empty String adds one value. Any other value type
	 * fails the cast and is reported as Client.InvalidAttribute.
	 */
	private Attributes createAttributes(Item[] mods, Attributes currentAttrs) throws NamingException, SOAPCallException {
		Attributes attrs = currentAttrs;
		if (attrs == null) {
			attrs = new BasicAttributes();
		}
		Attribute attr = null;
		String key = null;
		Object value = null;
		try {
			for (int i = 0; i < mods.length; i++) {
				Item prop = mods[i];
				key = prop.getKey();
				attr = null;
				// With a base set, an existing attribute for the key is extended instead of
				// replaced. Every caller in this class passes null, so a new attribute is built
				// each time.
				if (currentAttrs != null) {
					attr = currentAttrs.get(key);
				}
				if (attr == null) {
					// Because keys are lowercased and put replaces an attribute with the same ID,
					// duplicate keys keep only the last item. Example: items ("cn","a") and
					// ("CN","b") give cn = {b}.
					attr = new BasicAttribute(key.toLowerCase());
				}
				value = prop.getValue();
				if (value != null) {
					// Array values must be String[]. Any other array type throws
					// ClassCastException, which is handled below.
					if (value.getClass().isArray()) {
						String[] valueArr = (String[]) value;
						for (int v = 0; v < valueArr.length; v++) {
							attr.add(valueArr[v]);
						}
					} 
					else if (value.toString().length() > 0) {
						// A non-array value that is not a String fails this cast and ends in the
						// ClassCastException handler.
						attr.add((String) value);
					}
				}
				// The attribute is put even when it has no values. For a null or empty value that
				// produces a value-less attribute.
				attrs.put(attr);		
			}
		} 
		catch (java.lang.ClassCastException e) {
	            LogEvent ccf = SOAPCommandsLogPolicy.POLICY.invalidAttributeEvent();
	            if (ccf.test()) {
	                ccf.log(SOAPCommandsLogPolicy.POLICY.invalidAttributeMessage(value));
	            }
	            // value is non-null here, because a cast is attempted only after the null check.
	            throw new SOAPCallException("Client.InvalidAttribute", new String[] { value.toString() });
		}
		return attrs;
	}


	/**
	 * Adds an empty AttributeNames.LCOBJECTCLASS attribute only when the set has none, leaving any
	 * given values untouched. The same set is changed in place and returned.
	 */
	private Attributes addObjectClass(Attributes attrs) {
		if (attrs.get(AttributeNames.LCOBJECTCLASS) == null) {
			attrs.put(new BasicAttribute(AttributeNames.LCOBJECTCLASS));
		}
		return attrs;
	}


	/**
	 * Maps an operation name, in any case, to a JNDI modification code: ADD_ATTRIBUTE,
	 * REPLACE_ATTRIBUTE or REMOVE_ATTRIBUTE. "replaceallattributes" gives 4, which is none of
	 * these three, and an unknown name gives Client.InvalidAttribute.
	 */
	public int mapOperation(String op) throws SOAPCallException {
		int operation = 0;
		String test = op.toLowerCase();
		if (test.equals("appendattributes")) {
			operation = DirContext.ADD_ATTRIBUTE;
		} 
		else if (test.equals("replaceattributes")) {
			operation = DirContext.REPLACE_ATTRIBUTE;
		} 
		else if (test.equals("removeattributes")) {
			operation = DirContext.REMOVE_ATTRIBUTE;
		} 
		else if (test.equals("replaceallattributes")) {
			operation = 4;
		} 
		else {
			throw new SOAPCallException("Client.InvalidAttribute", new String[] { op });
		}
		return operation;
	}


	/**
	 * Writes one datastoreitem element per attribute set, with one element per value. Unlike
	 * search, it writes no datastoreitemname element and keeps the IDs' original case. An empty
	 * set writes nothing.
	 */
	private void addXMLElements(WebservicesReply reply, Attributes attrs) throws NamingException, SOAPCallException {
		boolean isFirst = true;
		NamingEnumeration enm = attrs.getAll();
		while (enm.hasMore()) {
			if (isFirst) {
				reply.startElement("datastoreitem");
				isFirst = false;
			} 
			Attribute att = (Attribute) enm.next();
			String attname = att.getID();
			for (int i = 0; i < att.size(); i++) {
				reply.element(attname, att.get(i).toString());
			}
		}
		if (!isFirst)
			reply.endElement("datastoreitem");
	}

    
	/**
	 * Deletes a subtree depth-first. The direct children are found with a one-level search and
	 * deleted first, then the entry itself is unbound. Example: for "a" with child "b", which has
	 * child "c", the order is a/b/c, then a/b, then a.
	 */
	private void deleteRecursive(DirContext a_Context, String object) throws NamingException, SOAPCallException {
		// Only "dn" is requested, since just each child's relative name is needed.
		Enumeration subEntries = doSearch(a_Context, object, new String[] { "dn" }, "(objectclass=*)", "onelevel");
		while (subEntries.hasMoreElements()) {
			String subObject = ((SearchResult) subEntries.nextElement()).getName();
			// A child name wrapped in double quotes has its first and last characters removed
			// before being joined onto the parent path with "/".
			if (subObject.startsWith("\"")) {
				subObject = subObject.substring(1, subObject.length() - 1);
			}
			
            		StringBuilder sb;
            		sb = new StringBuilder(object);
            		sb.append("/");
            		sb.append(subObject);
			deleteRecursive(a_Context, sb.toString());
		}
		// A name that is already gone when it is unbound is ignored, so a delete that runs twice
		// does not fail at this point.
		try {
			a_Context.unbind(object);
		} 
		catch (javax.naming.NameNotFoundException e) {
		}
	}

	/**
	 * Requires administrator rights on "ens" for the given mode ("read" or "read-write"). Failure
	 * logs the label and ends with Client.PermissionDenied. The skid argument is only used for the
	 * log.
	 */
	private void checkAdminPrivileges(String skid, DirContext context, String accessMode) throws SOAPCallException, NamingException {		
	    
		if (isAdministrator(context, "ens", accessMode)) {
			return ;
		}
		SOAPCommandsLogPolicy.POLICY.noPermissionNoValueMessage(skid);
		throw new SOAPCallException("Client.PermissionDenied");
		
	}
	
	// Direct requests to primary - if it is a secondary
	private String forwardSecondaryRequestsToPrimary(String command, Object[] parameters) throws SOAPCallException {
	    // Returns null when getPrimary gives no primary, and the caller then acts locally.
	    // Otherwise it forwards the command to the primary and returns the primary's reply.
	    String primary = null ;
	    
	    try {
	        primary = getPrimary();
	        if (primary == null) {
	            return null;
	        }
	    }
	    catch (Exception re) {
	        // Any failure while looking up the primary becomes a SOAPCallException carrying that
	        // failure's message.
	        throw new SOAPCallException(re.getMessage());
	    }
	    
	    // The primary is reached on the server policy's peer port, using the "datastore" component
	    // name and the same command name as the local method.
	    IServerPolicy policy = ServerPolicy.getServerPolicy() ;
		int port = policy.getPeerPort();

	    String results = null;
	    try {
	        results = (String) ClientSessionObject.forwardRequest(primary, port, "datastore", command, parameters, true, policy);
	    } 
	    catch (CommunicationException e) {
	        SOAPCommandsLogPolicy.POLICY.forwardFailed(primary);
			// Only a communication failure is mapped to Server.ForwardFailed, with the primary's
			// name as its argument.
			throw new SOAPCallException("Server.ForwardFailed", new String[] { primary });
	    }
	    WebservicesReply reply = new WebservicesReply();
	    // The primary's reply string is added as markup to a new reply, and the caller returns
	    // that reply.
	    reply.markup(results);
	    return reply.toString();
	}
	

        /**
         * Auth agent used on the command-line path. It reports the superclass's names plus the
         * configured user.
         */
        static class SoapCommandLineAuthAgent extends PermissiveServerAuthAgent {
                  private static final long serialVersionUID = -4284821065191313682L;
                  private String m_user;

                  /**
                   * The constructor passes false to the superclass and keeps the user, whom
                   * getNames appends to the superclass's names.
                   */
                  SoapCommandLineAuthAgent(Context namingcontext, String user) throws NamingException{
                    super(namingcontext, false);
                    m_user=user;
                  }

                  @Override
                  public String[] getNames(Hashtable hashtable) throws NamingException {
                    String[] ret = super.getNames(hashtable);
                    // With no names from the superclass, the result holds only the configured
                    // user.
                    if (ret.length == 0) {
                               String [] l_ret = new String [1] ;
                               l_ret[0]= m_user ;
                               return l_ret ;
                    }

                    // Otherwise the user is appended at the end. Example: ["x"] becomes ["x",
                    // user].
                    String newAr[] = new String[ret.length+1];
                    System.arraycopy (ret, 0, newAr, 0, ret.length);
                    newAr[ret.length] = m_user ;
                    return newAr;

                 }
        }
}
