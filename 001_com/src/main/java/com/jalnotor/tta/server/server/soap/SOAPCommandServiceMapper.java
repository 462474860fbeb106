package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.actions.ActionMapCache;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingException;

/**
 * An object of this class takes care of setting up the arguments to invoke a service
 * backend action corresponding to a service SOAP command. The SOAP command (e.g.,
 * <code>service.list</code>) is received as input, and this class sets up the
 * corresponding action parameters for the backend action that actually does this
 * operation. Upon error, a proper <code>SOAPCallException</code> is thrown.
 */
public class SOAPCommandServiceMapper extends SOAPCommandMapper {

  //
  // Methods
  //

  /**
   * Create a service action mapper.
   *
   * @param command The command being mapped
   * @param subcommand The subcommand which further refines the general command
   * @param parameters Additional optional parameters for the command
   * @exception SOAPCallException
   * @exception NamingException
   */
  public SOAPCommandServiceMapper(String command, String subcommand,
    String[] parameters) throws SOAPCallException, NamingException {
    super(command, subcommand, parameters);
  }

  /**
   * Set the role requirements for the command being mapped
   */
  @Override
  public void setRoleRequirements() {
    // Every service subcommand checks permissions in the config namespace; only list needs just
    // read permission.
    m_namespace = "config";
    
    if (m_subCommand.equals("list")) {
      m_permission = "read";
    }
    else {
      // Every subcommand other than list, including verify and search, needs read-write
      // permission.
      m_permission = "read-write";
    }
  }

  /**
   * Map the service SOAP command to a backend action.
   * 
   * @exception SOAPCallException
   * @exception NamingException
   */
  @Override
  protected void mapCommand() throws SOAPCallException, NamingException {

    if (m_subCommand.equals("edit")) {
      m_actionParameters = setConfigEditServiceParameters();
    }
    else if (m_subCommand.equals("list")) {
      m_actionParameters = setConfigListServiceParameters();
    }
    else if (m_subCommand.equals("new")) {
      m_actionParameters = setConfigNewServiceParameters();
    }
    else if (m_subCommand.equals("delete")) {
      m_actionParameters = setConfigRemoveServiceParameters();
    }
    else if (m_subCommand.equals("verify")) {
      m_actionParameters = setConfigVerifyServiceParameters();
    }
    else if (m_subCommand.equals("search")) {
      m_actionParameters = setConfigSearchServiceParameters();
    }
    else {
      throw new SOAPCallException("Client.NoCommandMatch",
        new String [] { m_command, m_subCommand });
    }

  }

  /**
   * Translates every "--" argument to its long name using
   * <code>SOAPMasterConnectionInfo</code>.
   *
   * @param dropPrefix If <code>true</code>, the translated names are left without the
   *        leading "--"; otherwise it is put back.
   * @exception SOAPCallException
   */
  protected void processArguments(boolean dropPrefix)
    throws SOAPCallException {
     
    // This rewrites m_parameters in place, so later steps see the translated long names rather
    // than what the client sent.
    for (int i=0; i < m_parameters.length; i++) {
      if (m_parameters[i].startsWith("--")) {
        m_parameters[i] = SOAPMasterConnectionInfo.getInstance().getLongName(m_parameters[i].substring(2));
        if (!dropPrefix) {
          // The "--" is put back so that later code can still tell argument names apart from their
          // values.
          m_parameters[i] = "--" + m_parameters[i];
        }
      }
    }
     
  }

  /**
   * Internal helper method to perform the service action mapping for the 'list' command.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setConfigListServiceParameters()
    throws SOAPCallException {
     
    //
    // A list command has no mandatory arguments
    //
    m_name = BaseActionMap.SERVICELIST;
    m_actionMap = ActionMapCache.instance().getMapForObjectType("");

    // List takes no mandatory arguments, and sm_AnyArgs lets any optional arguments through
    // unchanged.
    validateArguments(EMPTY_ARGS, sm_AnyArgs, EMPTY_DATA);

    return (stripMinusMinus(m_parameters));
     
  }

  /**
   * Internal helper method to perform the service action mapping for the 'edit' command.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setConfigEditServiceParameters()
    throws SOAPCallException {
     
    //
    // An edit command requires the name argument with a value
    //
    m_name = BaseActionMap.SERVICEEDIT;
    m_actionMap = ActionMapCache.instance().getMapForObjectType("");
    
    Collection mandatoryArguments = new ArrayList(1);
    mandatoryArguments.add("--name");

    String [] mandatoryData = new String[1];
    mandatoryData[0] = "name";

    // mandatoryData names the arguments that must be followed by a value, not only be present.
    validateArguments(mandatoryArguments, sm_AnyArgs, mandatoryData);
    
    return (stripMinusMinus(m_parameters));
  }

  /**
   * Internal helper method to perform the service action mapping for the 'new' command.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setConfigNewServiceParameters()
    throws SOAPCallException {
     
    //
    // A new command expects the type service argument (as well as name and url
    // arguments which specify service characteristics).  These arguments are all mandatory.
    //
    m_name = BaseActionMap.SERVICENEW;
    m_actionMap = ActionMapCache.instance().getMapForObjectType("");
    
    Collection mandatoryArguments = new ArrayList(3);
    mandatoryArguments.add("--name");
    mandatoryArguments.add("--type");
    mandatoryArguments.add("--url");

    String [] mandatoryData = new String[3];
    mandatoryData[0] = "name";
    mandatoryData[1] = "type";
    mandatoryData[2] = "url";

    validateArguments(mandatoryArguments, sm_AnyArgs, mandatoryData);
    
    return (stripMinusMinus(m_parameters));
     
  }

  /**
   * Internal helper method to perform the service action mapping for the 'delete' command.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setConfigRemoveServiceParameters()
    throws SOAPCallException {
     
    //
    // A delete command requires the name argument with a value
    //
    m_name = BaseActionMap.SERVICEDELETE;
    m_actionMap = ActionMapCache.instance().getMapForObjectType("");
    
    Collection mandatoryArguments = new ArrayList(1);
    mandatoryArguments.add("--name");

    String [] mandatoryData = new String[1];
    mandatoryData[0] = "name";

    validateArguments(mandatoryArguments, sm_AnyArgs, mandatoryData);
    
    return (stripMinusMinus(m_parameters));
     
  }

  /**
   * Internal helper method to perform the service action mapping for the 'verify' command.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setConfigVerifyServiceParameters()
    throws SOAPCallException {
     
    //
    // A verify command expects a URL and optional credentials.  Either a security mode
    // must be given, or both a user and a password.
    // 
    m_name = BaseActionMap.SERVICEVERIFY;
    m_actionMap = ActionMapCache.instance().getMapForObjectType("");
    
    Collection mandatoryArguments = new ArrayList(1);
    mandatoryArguments.add("--url");

    Collection optionalArguments = new ArrayList(4);
    optionalArguments.add("--user");
    optionalArguments.add("--passwd");
    optionalArguments.add("--base-domain");
    optionalArguments.add("--default-domain");
    optionalArguments.add("--auth-mode");
    optionalArguments.add("--security-mode");

    String [] mandatoryData = new String[1];
    mandatoryData[0] = "url";

    // The six optional arguments go into a list created with capacity 4; ArrayList grows as
    // needed, so the capacity is only a hint.
    validateArguments(mandatoryArguments, optionalArguments, mandatoryData);
    
    //
    // Now do some soft validation - make sure that if user is specified, its value is
    // provided and the same goes for password.  Or if security mode is specified, make
    // sure it has a value.
    //
    boolean userSpecified = false;
    boolean passwordSpecified = false;
    boolean userHasValue = false;
    boolean passwordHasValue = false;
    boolean securityModeSpecified = false;
    boolean securityModeHasValue = false;
    // An argument counts as having a value only when a following element exists and does not start
    // with "--". For example, "--user --passwd x" gives user with no value.
    for (int i=0; i < m_parameters.length; i++) {
      if (m_parameters[i].equals("--user")) {
        userSpecified = true;
        if (m_parameters.length > i + 1) {
          if (!m_parameters[i+1].startsWith("--")) {
            userHasValue = true;
          }
        }
      }
      else if (m_parameters[i].equals("--passwd")) {
        passwordSpecified = true;
        if (m_parameters.length > i + 1) {
          if (!m_parameters[i+1].startsWith("--")) {
            passwordHasValue = true;
          }
        }
      }
      else if (m_parameters[i].equals("--security-mode")) {
        securityModeSpecified = true;
        if (m_parameters.length > i + 1) {
          if (!m_parameters[i+1].startsWith("--")) {
            securityModeHasValue = true;
          }
        }
      }
    }

    // A --security-mode given without a value is rejected even when user and password are
    // supplied.
    if ((securityModeSpecified) && (!securityModeHasValue))
    {
      String[] data = { "--security-mode" };
      throw new SOAPCallException("Client.MandatoryDataMissing", data);
    }

    // Without a security mode, both --user and --passwd are required with values, and --user is
    // checked first, so only the first problem found is reported.
    if (!securityModeSpecified)
    {
      if (!userSpecified) {
        String[] data = { "--user" };
        throw new SOAPCallException("Client.MandatoryArgsMissing", data);
      }
      else if (!userHasValue) {
        String[] data = { "--user" };
        throw new SOAPCallException("Client.MandatoryDataMissing", data);
      }

      if (!passwordSpecified) {
        String[] data = { "--passwd" };
        throw new SOAPCallException("Client.MandatoryArgsMissing", data);
      }
      else if (!passwordHasValue) {
        String[] data = { "--passwd" };
        throw new SOAPCallException("Client.MandatoryDataMissing", data);
      }
    }
    
    // Stripping happens only after all checks have passed, so the error messages above keep the
    // "--" form of the names.
    return (stripMinusMinus(m_parameters));
     
  }

  /**
   * Internal helper method to perform the service action mapping for the 'search' command.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setConfigSearchServiceParameters()
    throws SOAPCallException {
     
    //
    // A search command expects search arguments which are mandatory and a few optional
    // ones
    //
    m_name = BaseActionMap.SERVICESEARCH;
    m_actionMap = ActionMapCache.instance().getMapForObjectType("");
    
    Collection mandatoryArguments = new ArrayList(4);
    mandatoryArguments.add("--root");
    mandatoryArguments.add("--filter");
    mandatoryArguments.add("--scope");
    mandatoryArguments.add("--attrs");

    Collection optionalArguments = new ArrayList(1);
    // The list is created with capacity 1 but holds three entries; the capacity is only a hint.
    optionalArguments.add("--service-id");
    optionalArguments.add("--countlimit");
    optionalArguments.add("--timelimit");

    String [] mandatoryData = new String[4];
    mandatoryData[0] = "root";
    mandatoryData[1] = "filter";
    mandatoryData[2] = "scope";
    mandatoryData[3] = "attrs";

    validateArguments(mandatoryArguments, optionalArguments, mandatoryData);
    
    return (stripMinusMinus(m_parameters));
     
  }

  /**
   * Internal helper method which strips off the leading minuses of the command parameters
   * and appends the action context.  For example, "--root XXX" becomes "root XXX".
   *
   * @param parameters The parameters to strip
   * @return The stripped parameters followed by the context key and the context
   */
  private List stripMinusMinus(String [] parameters) {
    List localList = new ArrayList(parameters.length);
    for (int i=0; i < parameters.length; i++) {
      if (parameters[i].startsWith("--")) {
        // Every element starting with "--" loses it, including values that start with "--"; a
        // value without it is copied unchanged.
        localList.add(parameters[i].substring("--".length()));
      }
      else {
        localList.add(parameters[i]);
      }
    }
    // The context key and m_ctx always come last, so the backend finds the context after the
    // command arguments.
    localList.add("com.jalnotor.tta.admin.CONTEXT");
    localList.add(m_ctx);
    
    return (localList);
  }

}
