package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.actions.ActionMapCache;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

/**
 * An object of this class takes care of setting up the arguments to invoke a backend
 * action corresponding to a version SOAP command. The SOAP command (e.g.,
 * <code>version</code>) is received as input, and this class sets up the corresponding
 * action parameters for the backend action that actually does this operation. Upon
 * error, a proper <code>SOAPCallException</code> is thrown.
 */
public class SOAPCommandVersionMapper extends SOAPCommandMapper {

  //
  // Methods
  //

  /**
   * Create an version action mapper.
   *
   * @param command The command being mapped
   * @param subcommand The subcommand which further refines the general command
   * @param parameters Additional optional parameters for the command
   * @exception SOAPCallException
   * @exception NamingException
   */
  public SOAPCommandVersionMapper(String command, String subcommand,
    String[] parameters) throws SOAPCallException, NamingException {
    super(command, subcommand, parameters);
    // Version runs at session auth level, unlike the other mappers shown, which keep the base
    // class setting.
    m_authLevel = "session";
  }

  /**
   * Set the role requirements for the command being mapped
   */
  @Override
  public void setRoleRequirements() {
    m_permission = "read";
  }

  /**
   * Map the version SOAP command to a backend action.
   * 
   * @exception SOAPCallException
   * @exception NamingException
   */
  @Override
  protected void mapCommand() throws SOAPCallException, NamingException {
    m_actionParameters = setVersionParameters();
  }

  /**
   * Replaces every "--" argument by its long name (without the leading "--") using
   * <code>SOAPMasterConnectionInfo</code>.
   *
   * @exception SOAPCallException
   */
  protected void processArguments() throws SOAPCallException {
    for (int i=0; i < m_parameters.length; i++) {
      if (m_parameters[i].startsWith("--")) {
        m_parameters[i] = SOAPMasterConnectionInfo.getInstance().getLongName(m_parameters[i].substring(2));
      }
    }
  }

  /**
   * Internal helper method to perform the version action mapping.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setVersionParameters()
    throws SOAPCallException {

    m_name = BaseActionMap.VERSION;
    m_actionMap = ActionMapCache.instance().getMapForObjectType("");
    
    // Version accepts no arguments at all; any argument makes validation fail.
    validateArguments(EMPTY_ARGS, EMPTY_ARGS, EMPTY_DATA);

    return (setVersionActionParameters());
  }

  /**
   * Internal helper method to return parameters which should be sent to the backend
   * version action.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setVersionActionParameters() throws SOAPCallException {
    List arrayParams = new ArrayList();
    // After validation m_parameters is empty, so the translation loop and the copy below leave the
    // list empty.
    processArguments();

    for (int i=0; i < m_parameters.length; i++) {
      arrayParams.add(m_parameters[i]);
    }

    return (arrayParams);
  }

}
