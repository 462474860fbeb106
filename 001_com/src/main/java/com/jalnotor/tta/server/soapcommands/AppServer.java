/*
 * Handles SOAP requests about application servers that host virtual machines. status validates the
 * client session, looks up the app server's entry and asks the JammService manager for that server
 * for one machine's status. requestFor validates the session, reads the user's uid and enforces
 * the webtop-only launch rule. It then collects the application's hosts whose object class marks
 * them as VM hosts, takes the first, and prepares a machine through that host's manager, returning
 * its ID and the host's name. Directory and JAMM errors become SOAPCallException codes; beenLoaded
 * must set the session model before either request is served.
 */
package com.jalnotor.tta.server.soapcommands;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.jammyd.MachineManager;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.launch.LaunchManager;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.services.JammService;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.lorranix.tta.webservices.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class AppServer extends SOAPComponentBean implements ISOAPBean {

	/**
	 * May stay null if the session model has not been initialised when beenLoaded runs; it is
	 * passed to every session validation below.
	 */
	private transient IWebtopSessionModel m_model;
	private static final long serialVersionUID = 2474201629767031002L;
	private static final Logger LOG = Logger.getLogger(AppServer.class
			.getName());
	private static final String USER_LABEL_ID = "sgd_assignment";

	public AppServer() {
	}

	/**
	 * An unavailable session model is logged rather than thrown, so loading goes on.
	 */
	@Override
	public void beenLoaded(IServerPolicy policy, DirContext initialTFNContext) {
		try {
			m_model = WebtopSessionModel.getInstance();
		} catch (IllegalStateException ex) {
			LOG.log(Level.WARNING,
					"Failed to initialise IWebtopSessionModel instance", ex);
		}
	}

	/**
	 * Returns a reply holding the resource's status name. A missing server context or a directory
	 * or config failure gives Client.NoUserContext; a missing machine or a JAMMException gives
	 * Server.FailedToGetResourceStatus.
	 */
	public String status(WebservicesConnectionInfo connectionInfo,
			String emuidentifier, String appServerInfo, String resourceId)
			throws SOAPCallException {
		IServerPolicy serverPolicy = checkSkidStatus(connectionInfo);
		SessionIdentifier sessionIdentifier = connectionInfo
				.getSessionIdentifier();
		ClientSessionObject clientSession = validateClientSessionObject(
				m_model, sessionIdentifier);
		String status = "";
		try {
			DirContext federator = serverPolicy.getInitialTFNContext();
			DirContext appServerContext = (DirContext) federator
					.lookup(appServerInfo);
			if (appServerContext != null) {
				Attributes appServerAttributes = appServerContext
						.getAttributes("");
				// The server's own attributes pick its manager, whose machine service is then
				// searched for resourceId.
				Machine vm = JammService.getService(
						serverPolicy).getManager(appServerInfo,
						appServerAttributes).service().lookup(resourceId);
				if (vm != null) {
					status = vm.getStatus().name();
				} else {
					LOG.log(Level.WARNING,
							"Failed looking up Machine from MachineService");
					throw new SOAPCallException(
							"Server.FailedToGetResourceStatus");
				}
			} else {
				LOG.log(Level.WARNING,
						"Could not lookup app server context");
				throw new SOAPCallException("Client.NoUserContext");
			}
		} catch (NamingException | ConfigException ex) {
			LOG.log(Level.WARNING,
					"Failed to lookup initial context, appServer context or get appServer Attributes: ",
					ex);
			throw new SOAPCallException("Client.NoUserContext");
		} catch (JAMMException ex) {
			LOG.log(Level.WARNING,
					"Failed to get resource status due to a JAMMException: ", ex);
			throw new SOAPCallException(
					"Server.FailedToGetResourceStatus");
		}
		// The reply is built only after a status name has been found.
		WebservicesReply retPkt = new WebservicesReply();
		retPkt.startResponse();
		retPkt.element("sgdresourcestatus", status);
		retPkt.endResponse();
		return retPkt.toString();
	}

	/**
	 * Chooses a host for the application at route and prepares a machine for the user, returning
	 * its resource ID and the host's context name. Each failing check throws before any reply is
	 * built.
	 */
	public String requestFor(WebservicesConnectionInfo connectionInfo,
			String emuidentifier, String route, Item[] items)
			throws SOAPCallException {

		IServerPolicy serverPolicy = checkSkidStatus(connectionInfo);
		SessionIdentifier sessionIdentifier = connectionInfo
				.getSessionIdentifier();
		ClientSessionObject clientSession = validateClientSessionObject(
				m_model, sessionIdentifier);
		String sessionID = sessionIdentifier.getSessionId();
		String primary = "";
		String appServerDN = "";

		try {
			DirContext federator = serverPolicy.getInitialTFNContext();
			// The caller's webtop context is used only to check whether the application is on
			// their webtop.
			DirContext userContext = clientSession
					.getWebtopContext(sessionID);

			// Get user id of sgd assignment
			String userDN = getWebtopSessionObject(m_model, sessionIdentifier)
					.getLorranixUser();
			DirContext targetUserContext = (DirContext) federator
					.lookup(userDN);
			Attribute uidAttribute = targetUserContext.getAttributes("").get(
					"uid");
			String uid = "";
			if (uidAttribute != null && uidAttribute.get() != null) {
				uid = uidAttribute.get().toString();
			} else {
				LOG.log(Level.WARNING,
						"User context does not have attribute: uid");
				throw new SOAPCallException("Client.PermissionDenied");
			}

			// Check if app is limited to webtop
			if (!isUserAllowedToLaunchApp(route, userContext, serverPolicy)) {
				throw new SOAPCallException("Client.PermissionDenied");
			}

			// Build candidate server map
			Map<String, Attributes> candidateServerMap = buildCandidateServerMap(
					route, federator);

			if (candidateServerMap.isEmpty()) {
				throw new SOAPCallException("Client.NoMatch");
			}

			// Select candidate server
			Map.Entry<String, Attributes> candidateServer = selectCandidateServer(candidateServerMap);
			appServerDN = candidateServer.getKey();
			// Get machine ID from candidate server
			primary = getMachineIdFromJammService(uid, candidateServer,
					serverPolicy, itemArrayToMap(items));

			// An empty ID is how getMachineIdFromJammService reports that no machine was prepared.
			if (primary.isEmpty()) {
				throw new SOAPCallException("Server.CannotGetResourceId");
			}
		} catch (ConfigException | NamingException ex) {
			throw new SOAPCallException("Client.NoUserContext");
		} catch (JAMMException ex) {
			throw new SOAPCallException("Server.CannotGetResourceId");
		}

		// Form xml response
		WebservicesReply retPkt = new WebservicesReply();
		retPkt.startResponse();
		retPkt.element("resourceid", primary);
		retPkt.element("dn", appServerDN);
		retPkt.endResponse();
		return retPkt.toString();
	}

	/**
	 * Copies the request items into a map by key; a later item with the same key replaces an
	 * earlier one.
	 */
	private Map<String, Object> itemArrayToMap(Item[] items)
			throws SOAPCallException {
		Map<String, Object> params = new HashMap<>();
		for (Item item : items) {
			params.put(item.getKey(), item.getValue());
		}
		return params;
	}

	/**
	 * Applications not marked as limited to the webtop are always allowed. Marked ones are allowed
	 * only when on the user's webtop, and a failed lookup counts as not allowed.
	 */
	private static boolean isUserAllowedToLaunchApp(String route,
			DirContext userContext, IServerPolicy serverPolicy) {
		if (LaunchManager.checkLimitedToWebtop(route, serverPolicy)) {
			try {
				if (LaunchManager
						.isApplicationOnUserWebtop(route, userContext)) {
					return true;
				} else {
					String msg = "The user does not have " + route
							+ " assigned to them, they are not allowed to launch it";
					LOG.log(Level.WARNING, msg);
					return false;
				}
			} catch (NamingException ex) {
				LOG.log(Level.WARNING,
						"Failed to check if application is on user's webtop",
						ex);
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Reads the host names in the application's scottahosts attribute and looks each up as
	 * ".../_ens/<name>". Only hosts whose objectClass includes sgdttaovmhost or sgdttavboxhost are
	 * kept, keyed by that context name. For hosts ["h1","h2"] where only h1 is an OVM host, the
	 * result is {".../_ens/h1": its attributes}. Any NamingException is logged and the entries
	 * gathered so far are returned.
	 */
	private static Map<String, Attributes> buildCandidateServerMap(String route,
			DirContext initialTFNContext) {
		Map<String, Attributes> candidateServers = new HashMap<>();
		try {
			DirContext appContext = (DirContext) initialTFNContext
					.lookup(route);
			if (appContext == null) {
				throw new NamingException(
						"Could not lookup context for application:" + route);
			}
			Attribute appServerAttribute = appContext.getAttributes("").get(
					"scottahosts");
			if (appServerAttribute != null) {
				NamingEnumeration appServers = appServerAttribute.getAll();
				while (appServers.hasMore()) {
					String appServerName = (String) appServers.next();
					StringBuilder appServerContextName = new StringBuilder(
							".../_ens/");
					appServerContextName.append(appServerName);
					DirContext appServerContext = (DirContext) initialTFNContext
							.lookup(appServerContextName.toString());
					if (appServerContext == null) {
						throw new NamingException(
								"Could not lookup context for app server:"
										+ appServerContextName.toString());
					}
					Attributes attrs = appServerContext.getAttributes("");
					Attribute attri = attrs.get("objectClass");

					if (attri.contains("sgdttaovmhost")
						|| attri.contains("sgdttavboxhost")) {
						candidateServers.put(
							appServerContextName.toString(), attrs);
					}
				}
			} else {
				throw new NamingException(
						"Application does not have attribute: scottahosts");
			}
		} catch (NamingException ex) {
			LOG.log(Level.WARNING, "Failed to build server map due NamingException", ex);
		}
		return candidateServers;
	}

    /**
     * Callers must pass a non-empty map, because get() throws on an empty one.
     */
    private Map.Entry<String, Attributes> selectCandidateServer(
            Map<String, Attributes> candidateServers) {
        return candidateServers.entrySet().stream().findFirst().get();
    }

    /**
     * Builds search parameters for the host type, asks the host's manager to prepare a machine and
     * blocks on the future without a timeout. An empty string means the parameters could not be
     * read, preparation failed or the future gave no machine.
     */
    private static String getMachineIdFromJammService(String userId,
						      Map.Entry<String, Attributes> candidateServer,
						      IServerPolicy serverPolicy,
						      Map<String, Object> itemParams)
	throws JAMMException {
        String machineId = "";
        String ens = candidateServer.getKey();
        Attributes attrs = candidateServer.getValue();
        MachineManager machineManager = JammService.getService(serverPolicy)
                .getManager(ens, attrs);

        Map<String, Object> params = new HashMap<>();
        Attribute attri = attrs.get("objectClass");

        try {
            if (attri.contains("sgdttaovmhost")) {
                params = getOVMPrepareParams(userId, attrs, itemParams);
            } else if (attri.contains("sgdttavboxhost")) {
                params = getVBoxPrepareParams(userId, attrs, itemParams);
            }
        } catch (NamingException ex) {
            LOG.log(Level.WARNING,
                    "Failed to get parameters to prepare machine {0} : {1}", new Object[]{attrs, ex});
            return machineId;
        }

        Future<Machine> machineFuture = machineManager.prepareMachine(params);
        try {
            Machine machine = machineFuture.get();
            if (machine != null) {
                machineId = machine.getId();
                return machineId;
            }
        } catch (ExecutionException | InterruptedException ex) {
            if (ex instanceof InterruptedException) {
                // Restores the interrupt flag so callers higher up can still see the interruption.
                Thread.currentThread().interrupt();
            }
            LOG.log(Level.WARNING, "Failed to prepare machine for {0} : {1}",
                    new Object[]{params, ex});
        }

        LOG.log(Level.FINE, "Unable to prepare machine for {0}", params);
        return machineId;
    }

	/**
	 * Returns a map whose one key, "jammyd.manager.search", holds the search criteria. Groups are
	 * always set to the host's sgdovmtags values plus the uid, so tags ["gold"] and uid "u1" give
	 * ["gold","u1"], or ["u1"] with no tags. Pools, names, OS types and servers are added only
	 * when their attributes have values.
	 */
	private static Map<String, Object> getOVMPrepareParams(String userId,
			Attributes attrs, Map<String, Object> itemParams)
			throws NamingException {

		Map<String, Object> searchParams = new HashMap<String, Object>();
		// user id to be added to the groups list
		List<String> groups = getAttributeAsStringList(attrs, "sgdovmtags");
		groups.add(userId);
		searchParams.put("jamm.search.groups", groups);

		List<String> pools = getAttributeAsStringList(attrs, "sgdovmpools");
		if (!pools.isEmpty()) {
			searchParams.put("jamm.search.ovm.serverpools", pools);
		}
		
		List<String> names = getAttributeAsStringList(attrs,
				"sgdvmnames");
		if (!names.isEmpty()) {
			searchParams.put("jamm.search.names", names);
		}
		List<String> ostypes = getAttributeAsStringList(attrs,
				"sgdvmostypes");
		if (!ostypes.isEmpty()) {
			searchParams.put("jamm.search.ostypes", ostypes);
		}

		List<String> ovmServers = getAttributeAsStringList(attrs,
                "sgdovmservers");
		if (!ovmServers.isEmpty()) {
			searchParams.put("jamm.search.ovm.servers", ovmServers);
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("jammyd.manager.search", searchParams);
		return params;

	}

	private static Map<String, Object> getVBoxPrepareParams(String userId,
			Attributes attrs, Map<String, Object> itemParams) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Turns an attribute into a list of strings. Returns an empty list if the
	 * attribute is not present.
	 * 
	 * @throws NamingException
	 */
	private static List<String> getAttributeAsStringList(Attributes attrs,
			String attrName) throws NamingException {
		// A new mutable list is returned each time, which lets getOVMPrepareParams append the uid
		// to it; each value is cast to String.
		List<String> ret = new ArrayList<>();
		Attribute appRegistrationAttribute = attrs.get(attrName);

		if (appRegistrationAttribute != null) {
			NamingEnumeration appRegistrationValues = appRegistrationAttribute
					.getAll();
			while (appRegistrationValues.hasMore()) {
				String appRegistrationValue = (String) appRegistrationValues
						.next();
				ret.add(appRegistrationValue);
			}
		}

		return ret;
	}

}
