package com.jalnotor.tta.server.server.soap;

import com.jalnotor.jndi.provider.schema.ISchemaConstantsEnum;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.ActionMapCache;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPConstantsEnum;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.schema.AttributeNamesEnum;
import com.jalnotor.tta.server.soapcommands.WebservicesReply;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class SOAPCommandMapper {

	private static final String FALSE = "0";
	private static final String TRUE = "1";

	private static final String SCOTTAOBJECTTYPE = "scottaobjecttype";

	protected boolean m_isImplemented = true;

	protected boolean m_requiresActionMap = true;

	protected final String m_command;
	protected final String m_subCommand;
	protected String[] m_parameters;
	protected ArrayList m_parametersVector;
	protected String m_authLevel;

	protected DirContext m_ctx;

	protected String m_name;

	protected List m_actionParameters;

	protected ActionMap m_actionMap;

	protected List<SOAPActionCommand> m_actionCommandVector;

	protected Object m_results;

	protected String m_namespace;

	protected String m_permission;

	// command arguments
	protected static final Collection<String> sm_AnyArgs;
	static {
		Collection coll = new ArrayList<String>(1);
		coll.add("*");
		sm_AnyArgs = Collections.unmodifiableCollection(coll);
	}

	protected static final Collection<String> EMPTY_ARGS = Collections
			.emptyList();

	protected static final String EMPTY_DATA[] = new String[0];

	// auth level
	public static final String AUTH_NOTREQD = "none";
	public static final String AUTH_SESSION = "session";
	public static final String AUTH_ADMIN = "admin";

	public SOAPCommandMapper(String command, String subCommand,
			String[] parameters) {
		m_command = command;
		m_subCommand = subCommand;
		m_parameters = parameters;

		m_parametersVector = new ArrayList();
		m_authLevel = AUTH_ADMIN;
		m_namespace = null;
		m_permission = null;

		// This is called from the constructor, so subclass overrides run before subclass fields
		// are initialised. They should only set the inherited m_authLevel, m_namespace and
		// m_permission.
		setRoleRequirements();
	}

	/**
	 * Return the authorization level
	 */
	public String getAuthLevel() {
		return m_authLevel;
	}

	/**
	 * Return the namespace if the command requires admin behavior
	 * 
	 * @return name space or null
	 */
	public String getNamespace() {
		return m_namespace;
	}

	/**
	 * Return the permission if the command requires admin behavior
	 * 
	 * @return permission or null
	 */
	public String getPermission() {
		return m_permission;
	}

	/**
	 * Return the command parameter of the object.
	 * 
	 * @return the command parameter
	 */
	public String getCommand() {
		return m_command;
	}

	/**
	 * Return the sub command parameter of the object.
	 * 
	 * @return the sub command parameter
	 */
	public String getSubCommand() {
		return m_subCommand;
	}

	/**
	 * Sets the auth level, namespace and permission requirements. Needs to be
	 * implemented by the subclasses to be effective.
	 */
	public void setRoleRequirements() {
	}

	/**
	 * Parse and map the soap operation and parameter to valid scott admin
	 * actions.
	 * 
	 * @param ctx
	 *            the admin context
	 * @throws SOAPCallException
	 * @throws NamingException
	 */
	public void setContext(DirContext ctx) throws SOAPCallException,
			NamingException {
		m_ctx = ctx;

		// mapCommand must set m_name and m_actionParameters unless it builds m_actionCommandVector
		// itself; otherwise getActionParameters fails on a null list.
		mapCommand();

		if (isImplemented()) {
			// A subclass that already filled the vector in mapCommand keeps it, and no default
			// command is added.
			if (m_actionCommandVector == null) {
				// create an action command vector for the command.
				SOAPActionCommand actionCommand = new SOAPActionCommand(
						getActionMap(), getActionName(), getActionParameters());

				if (m_results != null) {
					actionCommand.setResults(m_results);
				}

				m_actionCommandVector = new ArrayList<SOAPActionCommand>();
				m_actionCommandVector.add(actionCommand);
			}
		}

	}

	/**
	 * Returns true or false to indicate whether the soap command is implemented.
	 * 
	 * @return true for supported otherwise false
	 */
	public boolean isImplemented() {
		return m_isImplemented;
	}

	/**
	 * Returns whether the soap command requires an action map.
	 */
	public boolean requiresActionMap() {
		return m_requiresActionMap;
	}

	/**
	 * Return the action command vector
	 * 
	 * @return List of SOAPActionCommand objects
	 */
	public List<SOAPActionCommand> getActionCommandVector() {
		return m_actionCommandVector;
	}

	/**
	 * Returns the appropriate action map for this soap command. If the subclass
	 * has overridden the map then use that else look it up from the action map
	 * cache.
	 * 
	 * @return ActionMap containing the name to action associations
	 */
	public ActionMap getActionMap() {
		if (m_actionMap != null) {
			return m_actionMap;
		} else {
			// Without a map set by a subclass, this falls back to the map for the empty object
			// type.
			return ActionMapCache.instance().getMapForObjectType("");
		}
	}

	/**
	 * Returns the results of the command to be returned in the reply.
	 * 
	 * @return Object results
	 */
	public Object getResults() {
		return m_results;
	}

	/**
	 * Return the action name associated with the soap command and parameter
	 * combination.
	 * 
	 * @return Action name for the operation
	 */
	public String getActionName() {
		return m_name;
	}

	/**
	 * Return the parameter values for the soap command.
	 * 
	 * @return Array of parameter objects
	 */
	public Object[] getActionParameters() {
		// This assumes m_actionParameters has been set by mapCommand.
		Object[] p = new Object[m_actionParameters.size()];
		m_actionParameters.toArray(p);
		return p;
	}

	public Object[] getActionParameters(List list) {
		Object[] p = new Object[list.size()];
		list.toArray(p);
		return p;
	}

	/**
	 * Maps the incoming soap command into an action command/parameter
	 * combination.
	 * 
	 * @throws SOAPCallException
	 * @throws NamingException
	 */
	protected void mapCommand() throws SOAPCallException, NamingException {
	}

	/**
	 * Runs the command
	 */
	public void runCommand(WebservicesReply reply) throws SOAPCallException   {
	}

	/**
	 * Return the array servers associated with this server
	 * 
	 * @return List of array servers
	 */
	protected List<String> getArrayServers() {
		List<String> servers = new ArrayList<String>();
		String peers[] = null;
		String myPeer = null;
		IArrayAuthority arrayAuthority = null;

		// Any failure while reading the array members leaves peers null and gives an empty list.
		try {
			arrayAuthority = ArrayAuthority
					.getInstance(BasicServerPolicy.getBasicServerPolicy()
							.getServerConfig().getTFNProperties());
			peers = arrayAuthority.getArrayMembers();
			myPeer = arrayAuthority.getPeerName();
		} catch (Exception ex) {
		}

		// Add the local peer first
		for (int i = 0; peers != null && i < peers.length; i++) {
			if (peers[i].equalsIgnoreCase(myPeer)) {
				servers.add(peers[i]);
			}
		}

		// Add all the remote peers
		for (int i = 0; peers != null && i < peers.length; i++) {
			if (!peers[i].equalsIgnoreCase(myPeer)) {
				servers.add(peers[i]);
			}
		}

		return servers;
	}

	/*
	 * Validates that there are only the allowed command line arguments in the
	 * command and that a mandatory one is found.
	 */
	protected void validateArguments(Collection<String> reqd,
			Collection<String> allowed, String data[]) throws SOAPCallException {
		String arg;
		int totalArgs = 0;
		int dataArgs = 0;

		// A single null parameter stands for "no arguments", and that is accepted only when
		// nothing is required.
		if (m_parameters.length == 1 && m_parameters[0] == null
				&& reqd.size() == 0) {
			return;
		}

		for (int i = 0; i < m_parameters.length; i++) {
			arg = m_parameters[i];
			totalArgs++;

			if (arg == null) {
				// Really should never happen
				continue;
			}

			if (!arg.startsWith("--")) {
				dataArgs++;
				continue;
			}

			// A "--" argument counts twice toward totalArgs, and so does a null entry; totalArgs
			// only feeds the "*" check below.
			totalArgs++;

			if (reqd.contains(arg)) {
				// reqd is changed in place, so callers must pass a mutable collection when it is
				// not empty; EMPTY_ARGS is immutable and only works because nothing is removed
				// from it.
				reqd.remove(arg);
			} else if (allowed.contains(arg) || allowed.contains("*")) {
				// Command specific attribute
			} else {
				throw new SOAPCallException("Client.InvalidAttribute",
						new String[] { arg });
			}
		}

		// "*" in reqd means at least one argument of any kind.
		if (reqd.contains("*")) {
			// At least one optional argument must be present
			if (totalArgs < 1) {
				throw new SOAPCallException("Client.OptionalArgsMissing");
			}

			reqd.remove("*");
		}

		if (reqd.size() != 0) {
			// Build list of missing required args
			StringBuilder buf = new StringBuilder();

			for (String missing : reqd) {
				// The list keeps a trailing ", ".
				buf.append(missing);
				buf.append(", ");
			}

			throw new SOAPCallException("Client.MandatoryArgsMissing",
					new String[] { buf.toString() });
		}

		// This only compares counts: it fails when there are fewer positional (non "--") tokens
		// than entries in data.
		if (data.length > dataArgs) {
			throw new SOAPCallException("Client.MandatoryDataMissing", data);
		}
	}

	protected String setBooleanValue(String arg) {
		// "1" and "0" pass through unchanged. Otherwise "true" in any case maps to "1" and every
		// other value maps to "0".
		if (arg.equals(TRUE) || arg.equals(FALSE)) {
			return arg;
		} else if (Boolean.valueOf(arg)) {
			return TRUE;
		} else {
			return FALSE;
		}
	}

	/**
	 * This method maintains the argument case variable and its value pairing.
	 */
	protected List processArguments(String objectType,
			Hashtable dummyCaseHashtable, Hashtable dataHash,
			int insertIndexes[]) throws SOAPCallException {
		String fullSoapArg;
		String caseSoapArg;

		/*
		 * Pairing the argument values with its case sensitive name.
		 */
		for (int i = 0; i < m_parameters.length; i++) {
			String value = null;

			fullSoapArg = m_parameters[i];

			if (fullSoapArg != null && fullSoapArg.startsWith("--")) {
				caseSoapArg = fullSoapArg.substring(2);

				// Try to find the argument in the case hash table
				if (dummyCaseHashtable != null
						&& dummyCaseHashtable.containsKey(caseSoapArg)) {
					value = (String) dummyCaseHashtable.get(caseSoapArg);
				}

				// Remove parameter from data hash
				if (dataHash != null && dataHash.containsKey(caseSoapArg)) {
					dataHash.remove(caseSoapArg);
				}

				if (value == null) {
					value = SOAPMasterConnectionInfo.getInstance().getLongName(
							caseSoapArg);
				}

				m_parametersVector.add(value);

				int idx = 1;

				// Each pass looks one token further past the argument name; idx has already been
				// incremented, so i + idx - 1 is the token just checked by processArgumentValue.
				// The loop ends at the next "--" token or at the end of the parameters.
				while (processArgumentValue(value, i, idx++)) {
					/*
					 * A quoted value that looks like an argument is unquoted.
					 */
					if (m_parameters[i + idx - 1].startsWith("\"")
							&& m_parameters[i + idx - 1].endsWith("\"")) {
						String tmpvalue = m_parameters[i + idx - 1].substring(
								1, m_parameters[i + idx - 1].length() - 1);

						if (tmpvalue.startsWith("--")) {
							m_parameters[i + idx - 1] = tmpvalue;
						}
					}

					// idx > 2 means a second or later value token for the same name. The name is
					// repeated so the list holds name/value pairs, e.g. "--hosts a b" gives
					// [hosts, a, hosts, b].
					if (idx > 2) {
						// If we are here we have multiple tokens for a single
						// argument, so the argument name is added again along
						// with the token value
						m_parametersVector.add(value);
					}

					m_parametersVector.add(m_parameters[i + idx - 1]);

					// A value that was quoted and starts with "--" was unquoted above, so it now
					// reads as a new argument. Skipping past it keeps the outer loop from
					// treating it as an argument name.
					if (m_parameters[i + idx - 1].startsWith("--")) {
						i += idx - 1;
						break;
					}
				}
			}
		}

		/*
		 * Adds the remaining entries of the data hash, either appended or
		 * inserted at the given indexes.
		 */
		if (dataHash != null && !dataHash.isEmpty()) {
			for (Object obj : dataHash.entrySet()) {
				Map.Entry entry = (Map.Entry) obj;

				String soapArgument = entry.getKey().toString();
				if (insertIndexes[0] == -1) {
					m_parametersVector.add(soapArgument);

					String soapValue = entry.getValue().toString();
					// "(null)" marks an argument without a value, so only the name is added.
					if (!soapValue.equals("(null)")) {
						// Support for the null value option, for those soap
						// arguments that dont have associated values.
						m_parametersVector.add(soapValue);
					}
				} else {
					// Each insert index advances past what was just inserted, so later entries for
					// the same index follow earlier ones. Indexes are not shifted when an earlier
					// index in the array gets items, so the array should be in descending order or
					// hold one entry.
					for (int i = 0; i < insertIndexes.length; i++) {
						m_parametersVector
								.add(insertIndexes[i]++, soapArgument);
						String soapValue = entry.getValue().toString();
						if (!soapValue.equals("(null)")) {
							// This is the case where were inserting a value in
							// the soap command.
							m_parametersVector.add(insertIndexes[i]++,
									soapValue);
						}
					}
				}
			}
		}

		// The trailing object-type and context pairs are always appended last, after any inserted
		// data-hash entries.
		if (!objectType.equals("")) {
			m_parametersVector.add(SCOTTAOBJECTTYPE);
			m_parametersVector.add(objectType);
		}

		m_parametersVector.add("com.jalnotor.tta.admin.CONTEXT");
		m_parametersVector.add(m_ctx);

		return m_parametersVector;
	}

	protected List<String> processArguments(String objectType,
			Hashtable dummyCaseHashtable, int insertIndexes[])
			throws SOAPCallException {
		return processArguments(objectType, null, dummyCaseHashtable,
				insertIndexes);
	}

	protected List<String> processArguments(String objectType,
			Hashtable dummyCaseHashtable, int idx) throws SOAPCallException {
		int idxs[] = { idx };
		return processArguments(objectType, null, dummyCaseHashtable, idxs);
	}

	protected List<String> processArguments(String objectType,
			Hashtable dummyCaseHashtable) throws SOAPCallException {
		int idx[] = { -1 };
		return processArguments(objectType, null, dummyCaseHashtable, idx);
	}

	/**
	 * This utility method will return the value of a specified parameter from
	 * the command string.
	 * 
	 * @param arg
	 *            - parameter name.
	 * @return The parameter value
	 */
	protected String getParameterValue(String arg) {
		for (int i = 0; i < m_parameters.length; i++) {
			if (arg.equals(m_parameters[i])) {
				// The value is the token after the name. If the name is the last token, this
				// throws ArrayIndexOutOfBoundsException.
				return m_parameters[i + 1];
			}
		}

		return null;
	}

	/*
	 * This utility method will add a new parameter to the command string - or -
	 * change the value of an existing one.
	 * 
	 * @param arg - The parameter name.
	 * 
	 * @param value - The value to update the parameter with.
	 * 
	 * @return none
	 */
	protected void putParameterValue(String arg, String value) {
		for (int i = 0; i < m_parameters.length; i++) {
			if (arg.equals(m_parameters[i])) {
				// The value is replaced in the slot after the name; a name that is the last token
				// throws. New pairs are appended, so the array reference changes.
				m_parameters[i + 1] = value;
				return;
			}
		}

		// add a new parameter to the command
		String[] tmp = new String[m_parameters.length + 2];
		System.arraycopy(m_parameters, 0, tmp, 0, m_parameters.length);
		tmp[m_parameters.length] = arg;
		tmp[m_parameters.length + 1] = value;

		m_parameters = tmp;
	}

	/*
	 * This method will process the values of the arguments associated with the
	 * soap command.
	 * 
	 * @param arg - The argument name.
	 * 
	 * @param argIndex - Arguments index in the soap command arguments.
	 * 
	 * @param valueIndex - Index of the values that are associated with this
	 * argument. Some soap arguments comprise of more then one value. So this
	 * value corresponds to the index of the token of that value.
	 */
	protected boolean processArgumentValue(String arg, int argIndex,
			int valueIndex) {
		// This returns false at the end of the parameters or at the next "--" token; that ends the
		// value loop in processArguments. Otherwise it normalises the token in place in
		// m_parameters and returns true.
		if (argIndex + valueIndex >= m_parameters.length) {
			return false;
		} else if (m_parameters[argIndex + valueIndex].startsWith("--")) {
			return false;
		}

		SOAPConstantsEnum soapCons = null;
		AttributeNamesEnum attrName = null;
		ISchemaConstantsEnum constantType = null;

		// The lookups use the lowercased name, while the value added to m_parametersVector keeps
		// its case.
		arg = arg.toLowerCase();

		soapCons = SOAPConstantsEnum.getEnum(arg);
		switch (soapCons) {
		case ADMIN_ARG_FORCE3BUTTON:
		case ADMIN_ARG_KEEP:
			m_parameters[argIndex + valueIndex] = setBooleanValue(m_parameters[argIndex
					+ valueIndex]);
			break;
		case DN:
			// A name without the ".../" prefix is qualified under ".../_ens/", e.g. "x" becomes
			// ".../_ens/x".
			if (m_parameters[argIndex + valueIndex].startsWith(".../")) {
				// Already fully qualified
			} else {
				// Default to _ens if not provided
				m_parameters[argIndex + valueIndex] = ".../_ens/"
						+ m_parameters[argIndex + valueIndex];
			}

			break;
		default:
			attrName = AttributeNamesEnum.getEnum(arg);
			switch (attrName) {
			case APPLICATIONKEYMODE:
			case GRAPHICSACCELERATION:
			case SHAREDLOGIN:
			case SHARERESOURCES:
			case AUTOWRAP:
			case HOSTAVAILABLE:
			case DELAYEDUPDATE:
			case ACCOUNTENABLED:
			case FIXEDFONTSIZE:
			case INHERITWEBTOP:
			case FULLSCREEN:
			case OUTOFPLACE:
			case SCALABLE:
			case TRYLOCALWINDOWSAPPLICATION:
			case WINCURSOR:
				m_parameters[argIndex + valueIndex] = setBooleanValue(m_parameters[argIndex
						+ valueIndex]);
				break;
			case APPLICATIONPLACEMENT:
				if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("webtop")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("mainbrowser")) {
					m_parameters[argIndex + valueIndex] = "awtwindow";
				} else if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("independent")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("awtwindow")) {
					m_parameters[argIndex + valueIndex] = "awtwindow";
				} else if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("clientwm")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("multipletwindows")) {
					m_parameters[argIndex + valueIndex] = "multiplewindows";
				} else if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("newbrowser")) {
					m_parameters[argIndex + valueIndex] = "awtwindow";
				}
				break;
			case EMULATOR:
				if (m_parameters[argIndex + valueIndex].equals("scocon")) {
					m_parameters[argIndex + valueIndex] = "scoconsole";
				}
				break;
			case CONTINUOUSMODE:
				if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("inorder")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("on")) {
					m_parameters[argIndex + valueIndex] = "on";
				} else if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("optimized")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("off")) {
					m_parameters[argIndex + valueIndex] = "off";
				}

				break;
			case ROOTTYPE:
				if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("custom")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("color")) {
					m_parameters[argIndex + valueIndex] = "color";
				}

				break;
			case SUSPEND:
				if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("always")) {
					m_parameters[argIndex + valueIndex] = "forever";
				}
				break;
			case HOSTS:
			case WEBTOPCONTENTS:
				if (m_parameters[argIndex + valueIndex].startsWith(".../")) {
					// This strips ".../<segment>/" and keeps what follows, e.g. ".../_ens/o=a"
					// becomes "o=a". Values with no further "/" stay unchanged.
					int index = m_parameters[argIndex + valueIndex].indexOf(
							"/", 4);

					if (index >= 4) {
						m_parameters[argIndex + valueIndex] = m_parameters[argIndex
								+ valueIndex].substring(index + 1);
					}
				}
				break;
			case WINDOWSAPPLICATIONSERVER:
				if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("wts")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("wcpwts")) {
					m_parameters[argIndex + valueIndex] = "wcpwts";
				} else if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("uis")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("wincentermf")) {
					m_parameters[argIndex + valueIndex] = "wincentermf";
				}
				break;
			case TRYTTAPASSWORD:
				if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("trytta")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("true")) {
					m_parameters[argIndex + valueIndex] = "true";
				} else if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("nevertrytta")) {
					m_parameters[argIndex + valueIndex] = "false";
				}
				break;
			case STATUSLINE:
				if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("hostmessages")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("host writable")) {
					m_parameters[argIndex + valueIndex] = "host writable";
				}
				break;
			case SCROLLSTYLE:
				if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("line")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("normal")) {
					m_parameters[argIndex + valueIndex] = "normal";
				} else if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("multiple")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("jump")) {
					m_parameters[argIndex + valueIndex] = "jump";
				}
				break;
			case WINDOWCLOSEACTION:
				if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("notifyapp")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("notifyclient")) {
					m_parameters[argIndex + valueIndex] = "notifyclient";
				} else if (m_parameters[argIndex + valueIndex]
						.equalsIgnoreCase("killapp")
						|| m_parameters[argIndex + valueIndex]
								.equalsIgnoreCase("killclient")) {
					m_parameters[argIndex + valueIndex] = "killclient";
				}
				break;
			
			case APPLETWIDTH:
			case APPLETHEIGHT:
			case FILEPATH:
			case ARGUMENTS:
			case ENVIRONMENT:
			case SSHARGUMENTS:
			case TRANSPORT:
			case PROTOCOLARGUMENTS:
			case VIEWHOSTREPLY:
			case NTDOMAIN:
			case COLORDEPTH:
			case DNSNAME:
			case SESSIONDEVICECONFIG:
			case SECURECONNECTION:
			case LOADBALANCINGALGO:
			case MAXINSTANCES:
			case AUXILIARYAPPS:
			case HINTS:
				// ignore the following attributes for the parser
				break;
			default:
				constantType = ISchemaConstantsEnum
						.getEnum(arg);

				switch (constantType) {

				case LCROLEOCCUPANT:
				case MEMBER:
				case ROLEOCCUPANT:
					if (m_parameters[argIndex + valueIndex]
							.startsWith(".../")) {
						int index = m_parameters[argIndex
								+ valueIndex].indexOf("/", 4);

						if (index >= 4) {
							m_parameters[argIndex
									+ valueIndex] = m_parameters[argIndex
									+ valueIndex]
									.substring(index + 1);
						}
					}
					break;
				
				default:
					// The "*newname" value gets the same ".../_ens/" qualification as DN.
					if (arg.equals("*newname")) {
						if (!m_parameters[argIndex + valueIndex]
								.startsWith(".../")) {
							// If dn is not fully qualified add _ens
							m_parameters[argIndex + valueIndex] = ".../_ens/"
									+ m_parameters[argIndex + valueIndex];
						}
					}
					break;
				}
			
				break;
			}
		}

		return true;
	}
}
