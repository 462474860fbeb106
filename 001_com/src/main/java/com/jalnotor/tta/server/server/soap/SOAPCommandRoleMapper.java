package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.actions.ActionMapCache;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;

/**
 * An object of this class takes care of setting up the arguments to invoke a role-based
 * backend action corresponding to a role-based SOAP command. The SOAP command (e.g.,
 * <code>role.remove_link</code>) is received as input, and this class sets up the
 * corresponding action parameters for the backend action that actually does this
 * operation. Upon error, a proper <code>SOAPCallException</code> is thrown.
 */
public class SOAPCommandRoleMapper extends SOAPCommandMapper {

  //
  // Instance variables
  //

  //----------------------------------------------------------------------------------------
  // TFN name of the global administrators role object.
  //
  private final String GLOBAL = ".../_ens/" +
    CCToolkit.getSpecialEnsContainer() +"/cn=Global Administrators";

  //
  // Methods
  //

  /**
   * Create a role action mapper.
   *
   * @param command The command being mapped
   * @param subcommand The subcommand which further refines the general command
   * @param parameters Additional optional parameters for the command
   * @exception SOAPCallException
   * @exception NamingException
   */
  public SOAPCommandRoleMapper(String command, String subcommand,
    String[] parameters) throws SOAPCallException, NamingException {
    super(command, subcommand, parameters);
  }

  /**
   * Map the role-based SOAP command to a backend command.
   * 
   * @exception SOAPCallException
   * @exception NamingException
   */
  @Override
  protected void mapCommand() throws SOAPCallException, NamingException {

    // Subcommands are matched exactly and case-sensitively; any name not listed here falls through
    // to the Client.NoCommandMatch exception below.
    if (m_subCommand.equals("add_link")) {
      m_actionParameters = setRoleAddLinkParameters();
    }
    else if (m_subCommand.equals("add_member")) {
      m_actionParameters = setRoleAddMemberParameters();
    }
    else if (m_subCommand.equals("list_links")) {
      m_actionParameters = setRoleListLinksParameters();
    }
    else if (m_subCommand.equals("list_members")) {
      m_actionParameters = setRoleListMembersParameters();
    }
    else if (m_subCommand.equals("remove_link")) {
      m_actionParameters = setRoleRemoveLinkParameters();
    }
    else if (m_subCommand.equals("remove_member")) {
      m_actionParameters = setRoleRemoveMemberParameters();
    }
    else if (m_subCommand.equals("list")) {
      m_actionParameters = setRoleListParameters();
    }
    else {
      throw new SOAPCallException("Client.NoCommandMatch",
        new String [] { m_command, m_subCommand });
    }

  }

  /**
   * Internal helper method to perform the role action mapping for the 'add_link' command.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setRoleAddLinkParameters()
    throws SOAPCallException {

    m_name = BaseActionMap.ADDVALUESTOATT;
    String objectType = "";
    // All role actions use the action map for the empty object type, so the mapping is chosen by
    // m_name rather than by the object type.
    m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);

    Collection<String> mandatoryArguments = new ArrayList<String>(2);
    mandatoryArguments.add("--role");
    mandatoryArguments.add("--link");

    // Role add_link accepts only --role and --link; with EMPTY_ARGS as the optional set, any other
    // argument fails validation here, before any parameters are built.
    validateArguments(mandatoryArguments, EMPTY_ARGS, EMPTY_DATA);
     
    List newParams = processArguments(objectType, null);

    return (newParams);

  }

  /**
   * Internal helper method to perform the role action mapping for the 'add_member' command.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setRoleAddMemberParameters()
    throws SOAPCallException {

    m_name = BaseActionMap.ADDVALUESTOATT;
    String objectType = "";
    m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
    // An offset of -1 is passed through to processArguments together with the data map; its
    // meaning is decided by that overload.
    int [] vOffsets = { -1 };

    Collection<String> mandatoryArguments = new ArrayList<String>(2);
    mandatoryArguments.add("--role");
    mandatoryArguments.add("--member");

    validateArguments(mandatoryArguments, EMPTY_ARGS, EMPTY_DATA);

    Hashtable objDataMap = new Hashtable(3);
    // The user-facing "member" data name is mapped to the roleOccupant attribute, so adding a
    // member writes roleOccupant values.
    objDataMap.put("member", "roleOccupant");
     
    List newParams = processArguments(objectType, objDataMap, null, vOffsets);

    return (newParams);

  }

  /**
   * Internal helper method to perform the role action mapping for the 'list_links' command.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setRoleListLinksParameters()
    throws SOAPCallException {

    m_name = BaseActionMap.LISTATTS;
    String objectType = "";
    m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);

    Collection<String> mandatoryArguments = new ArrayList<String>(1);
    mandatoryArguments.add("--role");

    validateArguments(mandatoryArguments, EMPTY_ARGS, EMPTY_DATA);
     
    Hashtable objDataMap = new Hashtable(3);
    // list_links reads the scottawebtopcontents attribute of the role, while list_members reads
    // roleOccupant; only the attribute name separates the two listings.
    objDataMap.put("attribute", "scottawebtopcontents");
    List newParams = processArguments(objectType, objDataMap);

    return (newParams);

  }

  /**
   * Internal helper method to perform the role action mapping for the 'list_members' command.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setRoleListMembersParameters()
    throws SOAPCallException {

    m_name = BaseActionMap.LISTATTS;
    String objectType = "";
    m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);

    Collection<String> mandatoryArguments = new ArrayList<String>(1);
    mandatoryArguments.add("--role");

    validateArguments(mandatoryArguments, EMPTY_ARGS, EMPTY_DATA);
     
    Hashtable objDataMap = new Hashtable(3);
    objDataMap.put("attribute", "roleOccupant");
    List newParams = processArguments(objectType, objDataMap);

    return (newParams);

  }

  /**
   * Internal helper method to perform the role action mapping for the 'remove_link' command.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setRoleRemoveLinkParameters()
    throws SOAPCallException {

    // Removal mirrors add_link and add_member, with the same mandatory arguments, but uses
    // REMOVEVALUESFROMATT as the action.
    m_name = BaseActionMap.REMOVEVALUESFROMATT;
    String objectType = "";
    m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);

    Collection<String> mandatoryArguments = new ArrayList<String>(2);
    mandatoryArguments.add("--role");
    mandatoryArguments.add("--link");

    validateArguments(mandatoryArguments, EMPTY_ARGS, EMPTY_DATA);
     
    List newParams = processArguments(objectType, null);

    return (newParams);

  }

  /**
   * Internal helper method to perform the role action mapping for the 'remove_member' command.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setRoleRemoveMemberParameters()
    throws SOAPCallException {

    m_name = BaseActionMap.REMOVEVALUESFROMATT;
    String objectType = "";
    m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
    // This must stay in step with setRoleAddMemberParameters so that add and remove touch the same
    // attribute in the same way.
    int [] vOffsets = { -1 };

    Collection<String> mandatoryArguments = new ArrayList<String>(2);
    mandatoryArguments.add("--role");
    mandatoryArguments.add("--member");

    validateArguments(mandatoryArguments, EMPTY_ARGS, EMPTY_DATA);

    Hashtable objDataMap = new Hashtable(3);
    objDataMap.put("member", "roleOccupant");
     
    List newParams = processArguments(objectType, objDataMap, null, vOffsets);

    return (newParams);

  }

  /**
   * Internal helper method to perform the role action mapping for the 'list' command.
   * This is implemented as a local op that returns a static list of available roles.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setRoleListParameters()
    throws SOAPCallException {

    //
    // This is a local only operation (no visit to a backend action); the result text
    // is set directly.
    //
    m_results = "Available roles:"+"\n"+"global:"+"\n"+" - Global Lorranix Administrators";
    // The only role listed is the global administrators role, whose TFN name is built from the
    // special ens container when the mapper is constructed.
    m_results += "\n"+" - TFN name: "+ this.GLOBAL;

    // An empty parameter list is returned because the answer is already held in m_results and no
    // backend action needs any arguments.
    List newParams = new ArrayList(0);

    return (newParams);

  }

}
