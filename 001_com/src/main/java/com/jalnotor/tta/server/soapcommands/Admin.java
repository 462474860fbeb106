/*
 * Runs administrative SOAP commands for the server, choosing a mapper object for each command and
 * then a directory context to run it against. runCommand lower-cases the command names, gets a
 * mapper from getSOAPCommandMapper, and fills a one-element context array through
 * getCommandContext, which also yields the session ID used for logging and forwarding. Object and
 * role commands that change data are sent to the primary peer when there is one. Otherwise the
 * mapper either writes the reply itself or supplies action commands whose results are joined into
 * the reply. beenLoaded must run first, because getCommandContext reads the three transient fields
 * it sets.
 */
package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.common.jndi.auth.PermissiveServerAuthAgent;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPConstantsEnum;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPActionCommand;
import com.jalnotor.tta.server.server.soap.SOAPCommandArrayMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandConfigMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandEmulatorSessionMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandLicenseMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandMessageMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandObjectMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandPasscacheMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandPrintMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandQueryMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandRestartMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandRoleMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandSecurityMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandServiceMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandStatusMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandTokencacheMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandVersionMapper;
import com.jalnotor.tta.server.server.soap.SOAPCommandWebtopSessionMapper;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;

import java.util.Hashtable;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class Admin extends SOAPComponentBean
	implements ISOAPBean
{
	private static final long serialVersionUID = 5143124635172550423L;

	/**
	 * Session model used to recognise command-line SOAP session IDs and to validate client
	 * sessions; null until beenLoaded runs.
	 */
	private transient IWebtopSessionModel model;
	/**
	 * Context used for peer-forwarded requests and for client commands whose mapper's auth level
	 * is "none".
	 */
	private transient DirContext initialTFNContext;
	private transient IServerPolicy serverPolicy;
	private static final boolean bPassCacheListener = false;


	public Admin()
	{
	}


	/**
	 * Captures the session model, the initial context and the policy that getCommandContext needs
	 * later.
	 */
	@Override
	public void beenLoaded(IServerPolicy policy, DirContext initialContext)
	{
		model = WebtopSessionModel.getInstance();
		initialTFNContext = initialContext;
		serverPolicy = policy;
	}

	public void getFunctionDesc(WebservicesReply theReply, String functionName) {}


	/**
	 * Builds the mapper for a component command by matching its SOAPConstantsEnum constant; the
	 * mapper supplies the auth level, namespace, permission and implementation used by runCommand.
	 * For example "license" goes to SOAPCommandLicenseMapper. Any constant not listed here ends in
	 * a Client.NoCommandMatch fault carrying both the command and the subcommand.
	 */
	protected SOAPCommandMapper getSOAPCommandMapper(String componentCommand, String subCommand, String[] arguments)
		throws Exception
	{
		SOAPCommandMapper soapCommandMapper;

		SOAPConstantsEnum componentCommandEnum = SOAPConstantsEnum.getEnum(componentCommand);

		switch (componentCommandEnum) {
			case ADMIN_CMD_LICENSE:
				soapCommandMapper = new SOAPCommandLicenseMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_ARRAY:
				soapCommandMapper = new SOAPCommandArrayMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_CONFIG:
				soapCommandMapper = new SOAPCommandConfigMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_EMSESSION:
				soapCommandMapper = new SOAPCommandEmulatorSessionMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_MESSAGE:
				soapCommandMapper = new SOAPCommandMessageMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_OBJECT:
				soapCommandMapper = new SOAPCommandObjectMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_PASSCACHE:
				soapCommandMapper = new SOAPCommandPasscacheMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_PRINT:
				soapCommandMapper = new SOAPCommandPrintMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_QUERY:
				soapCommandMapper = new SOAPCommandQueryMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_RESTART:
				soapCommandMapper = new SOAPCommandRestartMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_ROLE:
				soapCommandMapper = new SOAPCommandRoleMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_SECURITY:
				soapCommandMapper = new SOAPCommandSecurityMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_SERVICE:
				soapCommandMapper = new SOAPCommandServiceMapper(componentCommand, subCommand, arguments);
				break;

			// The command and subcommand status constants share one mapper.
			case ADMIN_CMD_STATUS:
			case ADMIN_SUBCMD_STATUS:
				soapCommandMapper = new SOAPCommandStatusMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_TOKENCACHE:
				soapCommandMapper = new SOAPCommandTokencacheMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_VERSION:
				soapCommandMapper = new SOAPCommandVersionMapper(componentCommand, subCommand, arguments);
				break;

			case ADMIN_CMD_WEBSESSION:
				soapCommandMapper = new SOAPCommandWebtopSessionMapper(componentCommand, subCommand, arguments);
				break;

			default:
				throw new SOAPCallException("Client.NoCommandMatch",
					new String[] {componentCommand, subCommand});
		}

		return soapCommandMapper;
	}


	/**
	 * Chooses the context for a command by storing it in context[0], an out-parameter, and returns
	 * the session ID. A peer-forwarded request trusts emuidentifier as the session ID and skips
	 * user checks. A recognised command-line session gets the fixed label "command line tools" and
	 * an auth agent for userName. A client command at auth level "none" gets the initial context
	 * and a null session ID. Any other level needs a valid client session, and "admin" also needs
	 * a permission check.
	 */
	protected String getCommandContext(WebservicesConnectionInfo connectionInfo,
		String emuidentifier, DirContext[] context,
		boolean bPeerRequest, String authLevel,
		String namespace, String permission, String componentCommand, String userName)
		throws Exception
	{
		String sessionID = null;

		if (bPeerRequest) {
			// command forwarded from peer... do NOT validate username...
			sessionID = emuidentifier;
			context[0] = initialTFNContext;
		}
		else {
			// command from client... validate username...
			if (model.checkSOAPSessionId(emuidentifier) == true) {
				sessionID = "command line tools";
				// Only license commands use the config service context; every other command-line
				// command uses the policy's initial context.
				if (componentCommand.equalsIgnoreCase("license")) {
					context[0] = CCContextProvider.resolveToContextInTFN(
						".../_service/sco/tta/config");
				}
				else {
					context[0] = serverPolicy.getInitialTFNContext();
				}
				// Registers the command-line agent in the context environment so runCommand's
				// finally block can find it again under the same key and log it out.
				IAuthAgent subcontext_auth = new SoapCommandLineAuthAgent(context[0], userName);
				context[0].addToEnvironment("java.naming.auth.agent",subcontext_auth);
			}
			else {
				if (authLevel.equals("none")) {
					context[0] = initialTFNContext;
				}
				else {
					// Fails here, before any context is set, if the client session does not
					// validate.
					SessionIdentifier sessionIdentifier = connectionInfo.getSessionIdentifier();
					ClientSessionObject clientSession = validateClientSessionObject(model,
						sessionIdentifier);
					sessionID = sessionIdentifier.getSessionId();

					if (authLevel.equals("admin")) {
						// validate whether client has permission...
						validateRequestPermission(clientSession, sessionID, componentCommand,
							namespace, permission);
					}
					if (componentCommand.equalsIgnoreCase("license")) {
						context[0] = CCContextProvider.resolveToContextInTFN(
							".../_service/sco/tta/config");
					}
					else {
						// Non-license client commands run with the user's own validated context.
						context[0] = clientSession.getValidUserContext(sessionID);
					}
				}
			}
		}

		return sessionID;
	}


	/**
	 * Entry point for an admin SOAP call; returns the reply XML as a string, or the forwarded
	 * peer's reply for forwarded writes.
	 */
	public String runCommand(WebservicesConnectionInfo connectionInfo, String emuidentifier,
		String componentCommand, String subCommand, String[] arguments)
		throws Exception
	{
		String returnValue = "Command not implemented";
		String sessionID = null;
		boolean bPeerRequest = isPeerRequest(connectionInfo);
		boolean bCDataMarkup = false;
		boolean bTextMarkup = false;
		String responseMarkup;

		WebservicesReply retPacket = new WebservicesReply();

		// The policy returned here shadows the field and is only passed on to forwardRequest.
		IServerPolicy serverPolicy = checkSkidStatus(connectionInfo);

		// --------------------------------------------------------------------
		//  server is valid... check command and process request...
		// --------------------------------------------------------------------
		SOAPCommandMapper soapCommandMapper;

		// Lower-casing makes the literal comparisons below ("object", "list_attributes",
		// "license") work whatever case the caller sent, so "Object"/"Create" becomes
		// "object"/"create".
		componentCommand = componentCommand.toLowerCase();
		subCommand = subCommand.toLowerCase();

		soapCommandMapper = getSOAPCommandMapper(componentCommand, subCommand, arguments);

		// One-element array lets getCommandContext hand back a context alongside the session ID it
		// returns.
		DirContext[] userContext = new DirContext[1];
		sessionID = getCommandContext(connectionInfo, emuidentifier, userContext, bPeerRequest,
			soapCommandMapper.getAuthLevel(),
			soapCommandMapper.getNamespace(), soapCommandMapper.getPermission(),
			componentCommand, connectionInfo.getUserId());
		soapCommandMapper.setContext(userContext[0]);
		// The try starts after the context is set, so the finally block can log out a command-line
		// agent on every exit, including returns and faults.
		try {

		LogEvent evt = SOAPCommandsLogPolicy.POLICY.runCommandEvent();
		if (evt.test()) {
			evt.log(SOAPCommandsLogPolicy.POLICY.runCommandMessage(sessionID, componentCommand, subCommand));
		}

		/*
		 If the command should also be executed on peers, forward it here.
		 If this fails, the exception will be re-thrown here, so the command
		 execution will not happen locally.
		 */
		if ((componentCommand.equals("object") && !subCommand.equals("list_attributes")) ||
			(componentCommand.equals("role") && !subCommand.startsWith("list_"))) {
			// Writes are forwarded and reads are not: object/create or role/add go to the primary,
			// while object/list_attributes and any role/list_... subcommand run locally.
			String primary = null;
			try {
				primary = getPrimary();
				if (primary != null) {
					// Returns the peer's reply straight away, so nothing below runs locally and
					// the local response packet is never started.
					return forwardRequest(primary, sessionID, componentCommand, subCommand, arguments, retPacket, serverPolicy);
				}
			}
			catch (Exception e) {
				// A SOAP fault from the peer is passed on to the caller; any other failure drops
				// through and the command runs locally instead.
				if( e instanceof SOAPCallException) {
					throw (SOAPCallException)e;
				}
				/* cannot forward, so don't forward */
			}
		}

		// start response packet...
		retPacket.startResponse();

		// When the mapper is not implemented, returnValue keeps "Command not implemented" and is
		// written out below as CDATA.
		if (soapCommandMapper.isImplemented()) {
			// Mappers without an action map write their own output into the reply packet.
			if (soapCommandMapper.requiresActionMap() == false) {
				soapCommandMapper.runCommand(retPacket);
				retPacket.endResponse();
				return retPacket.toString();
			}
			else {
				String resultString = "";
				// Runs each action command in list order and appends the text of each result.
				List actionCommandVector = soapCommandMapper.getActionCommandVector();
				for (int i = 0; i < actionCommandVector.size(); i++) {
					SOAPActionCommand actionCommand = (SOAPActionCommand)actionCommandVector.get(i);
					ActionMap actionMap = actionCommand.getActionMap();

					// get the results...
					String a = actionCommand.getActionName();
					Object[] o = actionCommand.getActionParameters();
					// A result the action command already holds is used as is; doAction runs only
					// when it is null.
					Object r = actionCommand.getResults();
					if (r == null) {
						try {
							// Naming errors for missing or existing objects become specific SOAP
							// faults; other failures except configuration errors are wrapped in a
							// plain Exception.
							r = actionMap.doAction(a, o);
						}
						catch (javax.naming.NameNotFoundException nnfe) {
							throw new SOAPCallException("Server.ObjectDoesntExist",
								new String[] {nnfe.toString()});
						}
						catch (javax.naming.NameAlreadyBoundException nabe) {
							throw new SOAPCallException("Server.ObjectAlreadyExists",
								new String[] {nabe.toString()});
						}
						catch (javax.naming.ConfigurationException ce) {
							// If mapException returns normally, r stays null and this action adds
							// nothing to the result.
							actionCommand.mapException(ce);
						}
						catch (Exception e) {
							throw new Exception(e);
						}
					}

					if (r != null) {
						Object postProcessed = actionCommand.postProcess(r, retPacket);
						// Once any action's post-processed result is a reply packet, the whole
						// joined string is added as markup rather than CDATA.
						if (postProcessed instanceof WebservicesReply) {
							bTextMarkup = true;
						}
						resultString = resultString.concat(postProcessed.toString());
					}
				}
				returnValue = resultString;
			}
		}

		{
			// An empty joined result leaves the response element empty.
			if (!returnValue.equals("")) {
				responseMarkup = returnValue;
				if (bTextMarkup) {
					retPacket.markup(responseMarkup);
				}
				else {
					if (bCDataMarkup == false) {
						retPacket.cdata(responseMarkup);
					}
				}
			}
			else {
				// this is the null case... ok to say nothing...
			}
		}

		retPacket.endResponse();
		// Non-command-line agents are logged out here only when the reply is built; command-line
		// agents are left to the finally block.
		IAuthAgent authAgent =
            (IAuthAgent)userContext[0].getEnvironment().get("java.naming.auth.agent");
        if (authAgent != null && !(authAgent instanceof SoapCommandLineAuthAgent)) {
            authAgent.logout();
        }

		return retPacket.toString();
		}
		finally {
			// The null check keeps the finally block from failing when the context slot is empty.
			IAuthAgent cmdLineAgent = (userContext[0] == null) ? null :
				(IAuthAgent)userContext[0].getEnvironment().get("java.naming.auth.agent");
			if (cmdLineAgent instanceof SoapCommandLineAuthAgent) {
				cmdLineAgent.logout();
			}
		}
	}

	/**
	 * Calls runCommand on the given peer through ClientSessionObject, using the admin component
	 * and the peer port from the server policy, and returns the peer's response added as markup to
	 * retpkt. A communication failure is logged and turned into Server.ForwardFailed naming the
	 * peer.
	 */
	private String forwardRequest(String peer, String sessionid, String componentcommand,
			String subcommand, String arguments[], WebservicesReply retpkt,
			IServerPolicy serverpolicy) throws SOAPCallException
	{
        int port = ServerPolicy.getServerPolicy().getPeerPort();
        Object[] args = { sessionid, componentcommand, subcommand, arguments };

		try {
			String responseString = (String) ClientSessionObject.forwardRequest(peer, port,
					"admin", "runCommand", args, true, serverpolicy);
			String responseMarkup = responseString;
			retpkt.markup(responseMarkup);
            return retpkt.toString();
		}
		catch (CommunicationException ce) {
			SOAPCommandsLogPolicy.POLICY.forwardFailed(peer);
			throw new SOAPCallException("Server.ForwardFailed",
					new String[] { peer });
		}
    }


	/**
	 * Passes a null session admin context on to checkPermission, which throws if the session may
	 * not use the namespace and permission.
	 */
	private void validateRequestPermission(ClientSessionObject clientSession,
		String sessionID, String componentCommand, String namespace,
		String permission)
		throws Exception
	{
		String sessionAdminContext = null;
		checkPermission(clientSession, sessionID, sessionAdminContext,
							namespace, permission);
	}

	/**
	 * Permissive auth agent for command-line sessions that adds the command-line user to the names
	 * reported by its parent.
	 */
	static class SoapCommandLineAuthAgent extends PermissiveServerAuthAgent {
		private static final long serialVersionUID = 2770031259644740613L;
		private String m_user = null;

		SoapCommandLineAuthAgent(Context ctx, String user) throws NamingException {
			super(ctx, false);
			m_user = user;
		}

		/**
		 * Returns the parent's names with m_user appended, so ["a","b"] becomes ["a","b",m_user]
		 * and an empty array becomes [m_user].
		 */
		@Override
		public String[] getNames(Hashtable env) throws NamingException {
			String[] returnNames = super.getNames(env);
			String[] outputNames = null;
			if (returnNames.length == 0) {
				outputNames = new String[] { m_user };
			}
			else {
				outputNames = new String[returnNames.length+1];
				System.arraycopy(returnNames, 0, outputNames, 0, returnNames.length);
				outputNames[returnNames.length] = m_user;
			}
			return outputNames;
		}
	}

}
