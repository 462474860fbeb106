/*
 * Maps the message send, list and clear sub-commands to their admin actions: when the base class's
 * setContext calls mapCommand, each branch sets the action name and the empty-object-type action
 * map, validates the arguments and builds the parameter list.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.actions.ActionMapCache;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.List;

import javax.naming.NamingException;

public class SOAPCommandMessageMapper extends SOAPCommandMapper {

	public SOAPCommandMessageMapper(String command, String subCommand,
			String[] parameters) throws SOAPCallException, NamingException {
		super(command, subCommand, parameters);
	}

	// Maps the incoming soap command into an action command/parameter place
	// holder.
	@Override
	protected void mapCommand() throws SOAPCallException, NamingException {
		if (m_subCommand.equals("send")) {
			m_actionParameters = setSendParameters();
		} else if (m_subCommand.equals("list")) {
			m_actionParameters = setListParameters();
		} else if (m_subCommand.equals("clear")) {
			m_actionParameters = setClearParameters();
		} else {
			// Matching is exact and case sensitive, so a sub-command such as "Send" ends up here.
			throw new SOAPCallException("Client.NoCommandMatch", new String[] {
					m_command, m_subCommand });
		}
	}

	// MessageList
	protected List setListParameters() throws SOAPCallException {
		m_name = BaseActionMap.MESSAGELIST;
		m_actionMap = ActionMapCache.instance().getMapForObjectType("");

		// With no required options or data and the wildcard in the allowed set, any option passes
		// validation.
		validateArguments(EMPTY_ARGS, sm_AnyArgs, EMPTY_DATA);

		// A null case table makes each option name resolve through SOAPMasterConnectionInfo, the
		// empty object type adds no object type pair, and the list still ends with the context
		// pair.
		return processArguments("", null);
	}

	// MessageSend
	protected List setSendParameters() throws SOAPCallException {
		m_name = BaseActionMap.MESSAGESEND;
		m_actionMap = ActionMapCache.instance().getMapForObjectType("");

		validateArguments(EMPTY_ARGS, sm_AnyArgs, EMPTY_DATA);

		return processArguments("", null);
	}

	// MessageClear
	protected List setClearParameters() throws SOAPCallException {
		m_name = BaseActionMap.MESSAGECLEAR;
		m_actionMap = ActionMapCache.instance().getMapForObjectType("");

		validateArguments(EMPTY_ARGS, sm_AnyArgs, EMPTY_DATA);

		return processArguments("", null);
	}
}
