package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.common.ApplicationError;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.replication.Synchroniser;
import com.jalnotor.tta.server.server.IServerStatus;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class Array extends SOAPComponentBean implements ISOAPBean
{

    private static final long serialVersionUID = -3812323404666499310L;
    private transient DirContext                  tfnRoot;
    private transient IServerPolicy               pol;

    private static final String[] ATTRIBUTE_NAMES = {"name", "type", "status"};
    
    /**
     * Maps each accepted synchronisation namespace to whether it is synchronised here (TRUE) or,
     * on the primary, forwarded to each secondary (FALSE). Unknown names are rejected.
     */
    private HashMap<String, Boolean> validNamespaces = new HashMap<String, Boolean>();
        
	/**
	 * Stores the server policy and TFN root and registers the known namespaces.
	 * 
	 * @param    pol        the policy for this server.
	 * @param    tfnRoot    the root DirContext for this organization.
	 */
    public void beenLoaded(IServerPolicy pol, DirContext tfnRoot) {
        // Any failure here is logged only, leaving later fields and namespaces unset; requests can
        // then fail on a null policy or reject every namespace.
        try {
        	this.pol = pol;
        	this.tfnRoot = tfnRoot;
        	WebtopSessionModel.getInstance();
        	validNamespaces.put("views" ,Boolean.TRUE);
        	validNamespaces.put("diskens" ,Boolean.TRUE );
        	validNamespaces.put("global-config" ,Boolean.TRUE);
        	validNamespaces.put("t3lbconfig" ,Boolean.TRUE);
        	validNamespaces.put("backuplist" ,Boolean.TRUE);
        	validNamespaces.put("prefs" ,Boolean.FALSE);
        	validNamespaces.put("passcache" ,Boolean.FALSE);
        	validNamespaces.put("tokencache" ,Boolean.FALSE);
        	validNamespaces.put("resources" ,Boolean.FALSE);
        	validNamespaces.put("resource-client" ,Boolean.FALSE);
        	validNamespaces.put("resource-server" ,Boolean.FALSE);
        	
        } catch (final Exception e) {
        	SOAPCommandsLogPolicy.POLICY.failedToStartService(
        			getClass().toString(), e);
        } 
    }
    
    /**
     * Gets a list of the servers in the array with the server type 
     * as a parameter to the server tag, and the server status.
     * 
     * @param     request     the connection information from the webservices server.
     * 
     * @throws    SOAPCallException    if there is a problem creating the reply.
     * 
     * @return    the SOAP response as a String.
     * 
     */
    public String arrayList(WebservicesConnectionInfo request) throws NamingException, SOAPCallException {
        										  
        // Check that the peer server is privileged
        checkPrivilegedPeer(request);
        
        WebservicesReply reply = new WebservicesReply(false);
        reply.startElement("tta:arraylist");
        // An empty attribute list means every attribute, including status, is returned.
        arrayList(reply, new ArrayList<String>());
        reply.endElement("tta:arraylist");
        return reply.toString();
	}
	    
	/**
     * Gets a list of the servers in the array.
     * If attributesToGet does not contain any attributes, returns
     *	all attributes.
     * If attributesToGet does contain attributes, but the
     *	server status is not in the list, then the server status 
     * 	does not get returned.
     * 
     * @param     reply               the xml stream to append the reply to.
     * @param     attributesToGet     a collection of strings stating which
     *                                attributes the user wants to obtain.
     * 
     * @throws    SOAPCallException    if there is a problem with an attribute
     *                                  sent with the request.
     * @throws    NamingException      if the array members cannot be read.
     * 
     */
    private void arrayList(WebservicesReply reply, Collection<String> attributesToGet) throws NamingException, SOAPCallException  {
        
        IArrayAuthority arrayAuth = null;
        String[] tfnMembers = null;
        HashMap<String, IServerStatus> tfnStatuses = null;
                
        // Get known TFNs in this array
        try {            
            // Any failure is rethrown as an unchecked ApplicationError, not as a
            // SOAPCallException.
            arrayAuth = ArrayAuthority.getInstance(pol.getServerConfig().getTFNProperties());
        } catch (Exception ex) {
            throw new ApplicationError("Problem getting TFN environment", ex);
        }
        
        try {
            // get our array member list
            tfnMembers = arrayAuth.getArrayMembers();
        }
        catch (NamingException nex) {
            throw nex;
        }
        
        reply.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");
        // The size attribute counts every array member, whether or not its status could be found.
        reply.attribute("size", ""+tfnMembers.length);
        
        // The status lookup is costly, so it runs only when status is requested; otherwise
        // tfnStatuses stays null and no status elements are written.
        if ((attributesToGet.size() == 0) 
        	|| (attributesToGet.contains(ATTRIBUTE_NAMES[2]))) {	        
            // do a more complex status lookup
	        LookupStatus ls = new LookupStatus();
	        tfnStatuses = ls.getServersStatus(pol, tfnMembers, tfnRoot);
        }
        
        // iterate through the array
        for (int i = 0; i < tfnMembers.length; i++) {
            reply.startElement("server");
            
            // Get the server name if required
            if ( (attributesToGet.size() == 0) || (attributesToGet.contains(ATTRIBUTE_NAMES[0])) ) {
            	reply.element(ATTRIBUTE_NAMES[0], tfnMembers[i]);
            }
            
            // Get the server role if required
            int serverRole = 0;
            try {
                serverRole = arrayAuth.getServerRole(tfnMembers[i]);
            } catch (NamingException dnfe) {
                SOAPCommandsLogPolicy.POLICY.noRoleForServer(tfnMembers[i]);
                // A role that cannot be read falls back to 2, which has bit 1 clear and is
                // reported as secondary.
                serverRole = 2;
            }

            if ( (attributesToGet.size() == 0) || (attributesToGet.contains(ATTRIBUTE_NAMES[1])) ) {
                // bit 1 marks the primary server
                if ((serverRole & 1) != 0) {
                    reply.element(ATTRIBUTE_NAMES[1], "primary");
                    }
                else {
                    reply.element(ATTRIBUTE_NAMES[1], "secondary");
                }
            }
            
            // Get the status if required and available
            if (tfnStatuses != null) {
            	IServerStatus statusInfo = tfnStatuses.get(tfnMembers[i]);
                if (statusInfo != null) {
                	// Values 1, 2 and 3 map to standard, SSL and both; any other value is reported
                	// as not accepting.
                	int statusHTTP = statusInfo.isAcceptingSecureConnections();
	                String acceptNew = pol.getAcceptNewConnections(tfnMembers[i]);
	                // If we dont accept new connections on this server 
	                // then return : accepting_disabled 
	                if (!acceptNew.equals("enabled")) {
		            	reply.element("status", "accepting_disabled");
	                } else {
                		// if we do accept new connections we know HTTP is running 
		                // so lets get the appropriate HTTP accepting string to return                 	
		                if (statusHTTP == 1) {
		                	reply.element(ATTRIBUTE_NAMES[2], "accepting_std");	                	
		                } else if (statusHTTP == 2) {
		                	reply.element(ATTRIBUTE_NAMES[2], "accepting_ssl");
		                } else if (statusHTTP == 3) {
		                	reply.element(ATTRIBUTE_NAMES[2], "accepting_std_ssl");
		                } else {
			            	SOAPCommandsLogPolicy.POLICY.noDataForServer(tfnMembers[i]);
				            reply.element("status", "not_accepting");
		                }
	                }         	
                } else {
                	SOAPCommandsLogPolicy.POLICY.noDataForServer(tfnMembers[i]);
                    reply.element("status", "not_accepting");   
                }
            }
            
            reply.endElement("server");
        }
    }
	
	/**
     * Forces a synchronisation between primary and secondary servers.
     * 
     * @param     request         the connection information from the webservices server.
     * @param     slaveServer     the DNS name of the server that forwarded the request.
     * @param     namespace       the top-level LDAP namespace to replicate table attributes from.

     * @throws    SOAPCallException    if there is a problem handling the request.
     * 
     * @return    soap reply as a String.
     * 
     */
    public String synchroniseLocal(WebservicesConnectionInfo request, String slaveServer, String namespace)
            throws SOAPCallException {
        // Called from a primary through forwardRequest, so slaveServer names the primary and the
        // reply carries no wrapper element; the outer reply comes from the primary.
        return doSynchronise(request, slaveServer, namespace, true, 0);
    }
	    
	/**
     * Syncronise all nodes in this array.
     * If the slaveServer parameter is "all", then all secondary
     * 	servers are synchronised.
     * If the namespace is not listed in the variable validNamespaces,
     *  an error is generated.
     *  
     * @param     request         the connection information from the webservices server.
     * @param     slaveServer     the DNS name of the server to syncronise (or "all").
     * @param     namespace       the top-level LDAP namespace to replicate table attributes from.
     * @param     seconds         number of seconds to wait between each synchronise operation.
     * 
     * @throws    SOAPCallException    if there is a problem handling the request.
     * 
     * @return    soap reply as a String.
     * 
     */
    public String synchronise(WebservicesConnectionInfo request, String slaveServer, String namespace, int seconds)
    	throws SOAPCallException {
    	// The pause in seconds is applied after every slave, including the last.
    	return doSynchronise(request, slaveServer, namespace, false, seconds);
    }
	    
    private String doSynchronise(WebservicesConnectionInfo request, String slaveServer, String namespace, boolean local, int seconds)
    	throws SOAPCallException
    {
        // Check that the peer server is privileged
        checkPrivilegedPeer(request);

    	// Create response
        WebservicesReply reply = new WebservicesReply(false);

        if (!local) {
	    	reply.startElement("tta:arraysynchronise");
	        reply.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");
        }

        // Always true here; every early writeResponse call reports status 1.
        boolean error = true;
        String errorMessage = null;

        String localServerDNSName = pol.getPeerDNSName();

        ArrayList<Result> response = null;
        String[] slaves = null;

    	try {
    		// If we're asked to synchronise ourselves then report it
			if (!local && slaveServer.equals(localServerDNSName)) {
				return writeResponse(reply, error, "localsynch", local);
			}

			IReplicationManager repMan = ReplicationManager.getInstance(tfnRoot.getEnvironment());

			// Do we know the namespace ?
			Boolean forward = validNamespaces.get(namespace);
			if (forward == null) {
				return writeResponse(reply, error, "invalidsynch", local);
			}

			// bit 1 of the role marks the primary server
			boolean server_is_primary = ((repMan.getServerRole(localServerDNSName) & 1) != 0);

			// Forward the request to the slaves if we're primary and the namespace is not handled here
			forward = Boolean.valueOf((server_is_primary && !forward.booleanValue()));

			// Get the slaves to be synchronised
			if (slaveServer.equalsIgnoreCase("all")) {
				if (!server_is_primary) {
					// A bulk synch can only be started from the primary server
					return writeResponse(reply, error, "allnotsupported", local);
				}
				slaves = repMan.getSlaves();
			} else {
				// Not "all" so just do the one; role 0 means not in the array
				if (repMan.getServerRole(slaveServer) == 0) {
					return writeResponse(reply, error, "notinarray", local);
				}
			}
			// Null slaves only here if a specific server, not "all"
			if (slaves == null) {
				slaves = new String[] {slaveServer};
			}

			// Do the sync(s)
		    response = new ArrayList<Result>();
			for (String slave : slaves) {
	    		Result thisResult = null;

				if (local) {
	    			// In local mode the result is labelled with this server's name, as this server
	    			// did the work.
	    			thisResult = new Result(localServerDNSName);
				} else {
	    			thisResult = new Result(slave);
				}
				try {
					// Unresponsive peers are recorded and skipped so one failed node does not stop
					// the others.
					if (repMan.peerNotResponding(slave)) {
		    			thisResult.setError("contactfailed");
					} else {
						if (forward) {
							// Forward the request ...
							String forwardResponse = forwardRequest(reply, namespace, slave, localServerDNSName);
		    				// A null forwarded reply leaves the result unforwarded with no error,
		    				// so it is reported as success.
		    				if (forwardResponse != null) {
		    					thisResult.setXml(forwardResponse);
		    				}
		    				
						} else {
							// ...or do it here...
							Synchroniser synch = null;
							// Resource namespaces use one synchroniser not tied to a slave; the
							// others are looked up per slave.
							if (namespace.equals("resource-client") || namespace.equals("resource-server")) {
								synch = repMan.getResourceSynchroniser(namespace);	
							} else {
								synch = repMan.getSynchroniser(slave, namespace);
							}
							if (synch != null) {
								synch.synchroniseNow(true);
							} else {
		    					thisResult.setError("missingsynch");
							}
						}
					}
			    } catch (CommunicationException ce) {
	    			thisResult.setError("contactfailed");
	    		} catch (Exception e) {
	    			// Per-slave errors are kept in that slave's result and the loop continues.
	    			thisResult.setError(e.toString());
	    		}
	    		response.add(thisResult);

	    		// Pause if required
				if (seconds != 0) {
					try {
						// int multiplication; values above about 2147483 seconds overflow into a
						// negative or wrong delay. An interruption stops the remaining synchronisations.
						Thread.sleep(seconds * 1000);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						break;
					} catch (Exception e) {
					}
				}
			}
    	} catch (Exception e) {
			// Results already gathered for earlier slaves are dropped; only the error message is
			// returned.
			errorMessage = e.toString();
    		return writeResponse(reply, error, errorMessage, local);
    	}
    	return writeResponse(reply, response, local);
    }

    private String writeResponse(WebservicesReply reply, ArrayList<Result> response, boolean local)
		throws SOAPCallException
	{
		for (Result result : response) {
			// A forwarded result is inserted as the remote server's own markup in place of a node
			// element.
			if (result.forwarded()) {
				reply.markup(result.getXml());
				continue;
			}
			reply.startElement("node");
			reply.element("name", result.getDnsName());
			String errorMessage = result.getError();
			
			if (errorMessage == null) {
				// Per node, status 0 means success and 1 means an error given in errorstring.
				reply.element("status", 0);
			} else {
				reply.element("status", 1);
				reply.element("errorstring", errorMessage);
			}
			reply.endElement("node");
		}
    	if (!local) {
        	reply.endElement("tta:arraysynchronise");
    	}
        return reply.toString();
    }
    
    private String writeResponse(WebservicesReply reply, boolean error, String errorMessage, boolean local)
    	throws SOAPCallException
    {
    	if (!error) {
    		reply.element("status", 0);
        } else {
    		reply.element("status", 1);
        	if (errorMessage != null) {
        		reply.element("errorstring", errorMessage);
        	}
        }

        if (!local) {
        	// The closing element matches the opening one written only in non-local mode.
        	reply.endElement("tta:arraysynchronise");
    	}
        return reply.toString();
    }

    private String forwardRequest(WebservicesReply reply, String namespace, String remoteServer, String localServerDNSName)
    	throws CommunicationException, SOAPCallException
    {
    	String response = null;
    	
    	Object[] params = new Object[2];
		params[0] = localServerDNSName;
		params[1] = namespace;
    	// Invokes synchroniseLocal on the remote server with this server as slaveServer and the
    	// same namespace.
    	response = (String)ClientSessionObject.forwardRequest(remoteServer, pol.getPeerPort(), "array", "synchroniseLocal", params, true, pol);
    	return response;
    }

    class Result {
    	String dnsName;
    	String errorString;
    	String xml;

    	protected Result(String dnsName) {
    		this.dnsName = dnsName;
    	}

    	protected String getDnsName() {
    		return dnsName;
    	}

    	protected void setError(String errorMessage) {
    		this.errorString = errorMessage;
    	}

    	protected String getError() {
    		return errorString;
    	}

    	protected void setXml(String xml) {
    		this.xml = xml;
    	}

    	protected String getXml() {
    		return xml;
    	}

    	protected boolean forwarded() {
    		// A result counts as forwarded exactly when a remote reply was stored.
    		return (xml != null);
    	}
    }
}
