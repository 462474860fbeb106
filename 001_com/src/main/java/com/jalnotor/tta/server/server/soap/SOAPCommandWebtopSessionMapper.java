package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.actions.ActionMapCache;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.naming.NamingException;

/**
 * Maps the 'session list' and 'session logout' subcommands onto action parameters; any other
 * subcommand is rejected in mapCommand.
 */
public class SOAPCommandWebtopSessionMapper extends SOAPCommandMapper {

	/**
	 * Options accepted by 'list' beyond the required ones; 'list' has no required options.
	 */
	private static final Collection<String> sm_ListAllowedArgs;

	static {
		// Load in the allowed arguments for the 'list' command.
		HashSet set = new HashSet(7);
		set.add("--new");
		set.add("--server");
		set.add("--person");
		set.add("--format");
		// Wrapped read-only so the shared static set cannot be changed by any caller.
		sm_ListAllowedArgs = Collections.unmodifiableCollection(set);
	}
	
	public SOAPCommandWebtopSessionMapper(String command, String subCommand, String[] parameters) 
		throws SOAPCallException, NamingException 
	{
		super(command, subCommand, parameters);
	}

	/**
	 * Subcommands other than list and logout leave m_permission unchanged here; mapCommand rejects
	 * them later.
	 */
	public void setRoleRequirements() {
		m_namespace = "session";
		if (m_subCommand.equals("list")) {
			m_permission = "read";

		} else if (m_subCommand.equals("logout")) {
			m_permission = "read-write";
		}
	}
	
	protected void mapCommand() 
		throws SOAPCallException, NamingException 
	{
		if (m_subCommand.equals("list")) {
		    m_actionParameters = setWebtopSessionListParameters();
		    
		} else if (m_subCommand.equals("logout")) {
		    m_actionParameters = setWebtopSessionLogoutParameters();
		    
		} else {
			SOAPCallException ce = new SOAPCallException("Client.NoCommandMatch",
										 new String[] { m_command, m_subCommand });
			throw ce;
		}
	}

    /**
	* Converts the parameters for a 'wbts session list ...' command into
	* an ordered list of parameters.
	*
	* Format of webtop session list command:
	*
	* WBTS SESSION LIST	[--new]
	*					[--server {session server names}]
	*					[--person {person names in sessions}]
	*					[--format {output format}]
	*
	**/
	
	protected List setWebtopSessionListParameters() throws SOAPCallException {
		String objType = "";
        // The empty object type selects the action map used for session commands;
        // validateArguments and processArguments run after it is set.
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objType);

        // Validate the command line arguments
        validateArguments(EMPTY_ARGS, sm_ListAllowedArgs, EMPTY_DATA);

        // Prepare the command line arguments
        processArguments(objType, null);

        m_name = BaseActionMap.WEBTOPSESSIONLIST;
        List params = new ArrayList();
        List data = new ArrayList();

        // Strips the leading "--" in place, so m_parameters holds bare option names after this
        // call; e.g. "--person" becomes "person" while "alice" stays as it is.
        for (int index = 0; index < m_parameters.length; index++) {
            if (m_parameters[index].startsWith("--")) {
                m_parameters[index] = m_parameters[index].substring(2);
            }
            data.add(m_parameters[index]);
        }

        // add the xml data
        data.add("WebtopSession | NameOnly | AttributeStripper | Tree | AttributeName");
        // The XML data line added just above means data is never empty here, so dataArray is
        // always built.
        String[] dataArray = null;
        if (data.size() > 0) {
            dataArray = new String[data.size()];
            data.toArray(dataArray);
        }
		
        // Params are always [list entry name, data array] in that order.
        params.add("*configlist");	// Name of ListSet entry
        params.add(dataArray);

        // Created lazily so earlier commands already queued in the vector are kept and this one is
        // appended.
        if (m_actionCommandVector == null) {
            m_actionCommandVector = new ArrayList();
        }

        SOAPActionCommand cmd = new SOAPActionCommand(this.getActionMap(), 
                                                        m_name,
                                                        this.getActionParameters(params));
        cmd.setObjectName("webtopsession");
        m_actionCommandVector.add(cmd);

        return params;
	}
	
    /**
	* Converts the parameters for a 'wbts session logout ...' command into
	* an ordered list of parameters.
	*
	* Format of webtop session logout command:
	*
	* WBTS SESSION LOGOUT	--person {list of person names in sessions to be logged out}
	*					[--format {output format}]
	*
	**/
	protected List setWebtopSessionLogoutParameters() throws SOAPCallException {
		// Unlike list, logout adds no XML data line and queues no action command; it only returns
		// the parameters.
		String objType = "";
		m_name = BaseActionMap.WEBTOPSESSIONLOGOUT;
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objType);
		// --person must be present and --format is the only optional extra; anything else fails
		// validation.
		Collection required = new ArrayList(1);
		required.add("--person");
		Collection allowed = new ArrayList(1);
		allowed.add("--format");
		validateArguments(required, allowed, EMPTY_DATA);
		List params = new ArrayList();
		List data = new ArrayList();
		// Rewrites m_parameters in place, dropping the "--" prefix from each option name.
		for (int index = 0; index < m_parameters.length; index++) {
			if (m_parameters[index].startsWith("--")) {
				m_parameters[index] = m_parameters[index].substring(2);
			}
			data.add(m_parameters[index]);
		}

		// If no parameters arrive, dataArray stays null and a null is stored as the second
		// parameter.
		String[] dataArray = null;
		if (data.size() > 0) {
			dataArray = new String[data.size()];
			data.toArray(dataArray);
		}
		
		params.add("*configlist");	// Name of ListSet entry
		params.add(dataArray);
		return params;
	}
}
