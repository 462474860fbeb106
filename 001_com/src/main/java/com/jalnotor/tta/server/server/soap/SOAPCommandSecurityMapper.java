package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.common.soap.SOAPCallException;

import javax.naming.NamingException;

/**
 * An object of this class takes care of setting up the arguments to invoke a security
 * backend action corresponding to a security SOAP command. The SOAP command (e.g.,
 * <code>security.certuse</code>) is received as input. None of the security subcommands
 * is implemented; an unknown subcommand results in a <code>SOAPCallException</code>.
 */
public class SOAPCommandSecurityMapper extends SOAPCommandMapper {

  //
  // Methods
  //

  /**
   * Create a security action mapper.
   *
   * @param command The command being mapped
   * @param subcommand The subcommand which further refines the general command
   * @param parameters Additional optional parameters for the command
   * @exception SOAPCallException
   * @exception NamingException
   */
  public SOAPCommandSecurityMapper(String command, String subcommand,
    String[] parameters) throws SOAPCallException, NamingException {
    super(command, subcommand, parameters);
  }

  /**
   * Map the security SOAP command to a backend command.
   * 
   * @exception SOAPCallException
   * @exception NamingException
   */
  @Override
  protected void mapCommand() throws SOAPCallException, NamingException {

    // Every known security subcommand only marks itself as not implemented; no action name or
    // parameters are set for any of them.
    if (m_subCommand.equals("certinfo")) {
      m_isImplemented = false;
    }
    else if (m_subCommand.equals("certrequest")) {
      m_isImplemented = false;
    }
    else if (m_subCommand.equals("certuse")) {
      m_isImplemented = false;
    }
    else if (m_subCommand.equals("customca")) {
      m_isImplemented = false;
    }
    else if (m_subCommand.equals("decryptkey")) {
      m_isImplemented = false;
    }
    else if (m_subCommand.equals("start")) {
      m_isImplemented = false;
    }
    else if (m_subCommand.equals("stop")) {
      m_isImplemented = false;
    }
    else {
      // Only names outside the list above raise an error, so a known but unimplemented subcommand
      // is reported differently from an unknown one.
      throw new SOAPCallException("Client.NoCommandMatch",
        new String[] { m_command, m_subCommand });
    }

  }

}
