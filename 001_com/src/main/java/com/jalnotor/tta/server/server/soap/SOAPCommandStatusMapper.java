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
 * An object of this class takes care of setting up the arguments to invoke a backend
 * action corresponding to a status SOAP command. The SOAP command (e.g.,
 * <code>status</code>) is received as input, and this class sets up the corresponding
 * action parameters for the backend action that actually does this operation. Upon
 * error, a proper <code>SOAPCallException</code> is thrown.
 */
public class SOAPCommandStatusMapper extends SOAPCommandMapper {

  //
  // Class variables
  //
  private static final Collection<String> sm_AllowedArgs;
  static {
    Collection<String> l_AllowedArgs = new HashSet<String>(11);
    l_AllowedArgs.add("--summary");
    l_AllowedArgs.add("--byserver");
    l_AllowedArgs.add("--server");
    l_AllowedArgs.add("--ping");
    l_AllowedArgs.add("--verbose");
    // Wrapping the set in an unmodifiable view keeps the shared static set from being changed
    // after class loading.
    sm_AllowedArgs = Collections.unmodifiableCollection(l_AllowedArgs);
  }

  //
  // Methods
  //

  /**
   * Create an status action mapper.
   *
   * @param command The command being mapped
   * @param subcommand The subcommand which further refines the general command
   * @param parameters Additional optional parameters for the command
   * @exception SOAPCallException
   * @exception NamingException
   */
  public SOAPCommandStatusMapper(String command, String subcommand,
    String[] parameters) throws SOAPCallException, NamingException {
    super(command, subcommand, parameters);
  }

  /**
   * Set the role requirements for the command being mapped
   */
  @Override
  public void setRoleRequirements() {
    // Status overrides only the permission; the namespace is whatever the base mapper sets.
    m_permission = "read";
  }

  /**
   * Map the status SOAP command to a backend action.
   * 
   * @exception SOAPCallException
   * @exception NamingException
   */
  @Override
  protected void mapCommand() throws SOAPCallException, NamingException {
    m_actionParameters = setStatusParameters();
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
        // Unlike the service mapper, the translated name keeps no "--", so names and values can no
        // longer be told apart by prefix after this.
        m_parameters[i] = SOAPMasterConnectionInfo.getInstance().getLongName(
          m_parameters[i].substring(2)); 
      }
    }
  }

  /**
   * Internal helper method to perform the status action mapping.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setStatusParameters()
    throws SOAPCallException {

    m_name = BaseActionMap.STATUS;
    m_actionMap = ActionMapCache.instance().getMapForObjectType("");
    
    validateArguments(EMPTY_ARGS, sm_AllowedArgs, EMPTY_DATA);

    List parameters = setStatusActionParameters();

    return (parameters);
     
  }

  /**
   * Internal helper method to return parameters which should be sent to the backend
   * status action.  After the translated command parameters, each array server is
   * appended as a <code>soapcommand.array.server</code> entry followed by its DNS name.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setStatusActionParameters() throws SOAPCallException {
    List arrayParams = new ArrayList();
    // The array servers are fetched before the arguments are translated; the server entries always
    // come after all command parameters.
    List servers = getArrayServers();
    processArguments();
    for (int i=0; i < m_parameters.length; i++) {
      arrayParams.add(m_parameters[i]);
    }
    for (int i=0; i < servers.size(); i++) {
      arrayParams.add("soapcommand.array.server");
      // Each server becomes a pair: the key, then its name prefixed with ".../_dns/". For example,
      // two servers add four entries.
      arrayParams.add(".../_dns/" + (String)servers.get(i));
    }

    return (arrayParams);
  }

}
