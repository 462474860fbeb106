/*
 * Translates emulator session SOAP subcommands (list, info, end, suspend, shadow) into action
 * parameters for the admin action layer. setRoleRequirements fixes the "session" namespace and a
 * read or read-write permission, and mapCommand picks a builder for the subcommand that stores its
 * result in m_actionParameters. Each builder sets m_name and m_actionMap, validates m_parameters
 * against an allowed-argument set, and returns a list holding "*configlist" followed by an
 * attribute array. Only list and info also append a SOAPActionCommand to the shared
 * m_actionCommandVector, creating it on first use.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.actions.ActionMapCache;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

public class SOAPCommandEmulatorSessionMapper
      extends SOAPCommandMapper
{

  /**
   * Option names the list subcommand accepts; built once in the static block and wrapped
   * unmodifiable so this shared set cannot be changed through the reference.
   */
  private final static Collection sm_ListAllowedArgs;
  /**
   * Option names accepted by info: session id, peid and output format.
   */
  private final static Collection sm_InfoAllowedArgs;


  public SOAPCommandEmulatorSessionMapper(String command, String subCommand, String[] parameters)
      throws SOAPCallException, NamingException
  {
    super( command, subCommand, parameters );
  }

  /**
   * Runs at class load, so both sets are ready before any instance validates arguments.
   */
  static
  {
    Set temp = new HashSet( 11 );
    temp.add( "--server" );
    temp.add( "--person" );
    temp.add( "--format" );
    temp.add( "--application" );
    temp.add( "--appserver" );
    sm_ListAllowedArgs = Collections.unmodifiableCollection( temp );

    temp = new HashSet( 7 );
    temp.add( "--sessid" );
    temp.add( "--peid" );
    temp.add( "--format" );
    sm_InfoAllowedArgs = Collections.unmodifiableCollection( temp );
  }

  /**
   * Only list and info are treated as read-only; every other subcommand string, including one
   * mapCommand will later reject, is given read-write permission.
   */
  public void setRoleRequirements()
  {
    m_namespace = "session";
    if (m_subCommand.equals( "list" ) ||
        m_subCommand.equals( "info" ) )
    {
      m_permission = "read";
    }
    else
    {
      m_permission = "read-write";
    }
  }

  /**
   * This method is the central point for command mapping. It dispatches
   * to other methods where it does the real work.
   * @exception <code>SOAPCallException</code> thrown if the command mapping fails
   * @exception <code>NamingException</code> thrown if the JNDI session fails.
   */
  protected void mapCommand()
      throws SOAPCallException, NamingException
  {
    // Subcommands are matched by exact, case-sensitive comparison, so "List" falls through to the
    // exception.
    if (m_subCommand.equals( "list" ) )
    {
      m_actionParameters = setEmulatorSessionListParameters();
    }
    else if (m_subCommand.equals( "info" ) )
    {
      m_actionParameters = setEmulatorSessionInfoParameters();
    }
    else if (m_subCommand.equals( "end" ) )
    {
      m_actionParameters = setEmulatorSessionEndParameters();
    }
    else if (m_subCommand.equals( "suspend" ) )
    {
      m_actionParameters = setEmulatorSessionSuspendParameters();
    }
    else if (m_subCommand.equals( "shadow" ) )
    {
      m_actionParameters = setEmulatorSessionShadowParameters();
    }
    else
    {
      // The error carries both command and subcommand so the client message can name what was not
      // matched.
      throw new SOAPCallException( "Client.NoCommandMatch", new String[] { m_command, m_subCommand }  );
    }
  }

  protected List setEmulatorSessionListParameters()
      throws SOAPCallException
  {
    String objectType = ""; //this is not required since there is no object type specified here.
    m_name = BaseActionMap.EMULATORSESSIONLIST;
    // The action map is fetched before validation, so m_name and m_actionMap are already set even
    // if validateArguments throws.
    m_actionMap = ActionMapCache.instance().getMapForObjectType( objectType );

    validateArguments( EMPTY_ARGS, sm_ListAllowedArgs, EMPTY_DATA );
    List retval = new ArrayList();
    List arrayAttributes = new ArrayList();
    // Strips a leading "--" from each parameter in place, so m_parameters stays changed for any
    // later reader; other values are copied unchanged. For {"--server", "h1"} the attributes
    // become ["server", "h1"].
    for (int i = 0; i < m_parameters.length; i++)
    {
      if( m_parameters[i].startsWith("--") )
      {
        m_parameters[i] = m_parameters[i].substring(2);
      }
      arrayAttributes.add( m_parameters[i] );
    }

    // A fixed attribute spec is always appended last, e.g. ["server", "h1", "EmulatorSessions |
    // NameOnly | AttributeStripper | Tree | AttributeName"].
    arrayAttributes.add( "EmulatorSessions | NameOnly | AttributeStripper | Tree | AttributeName" );
    String[] attributes = null;
    if ( arrayAttributes.size() > 0 )
    {
      attributes = new String[arrayAttributes.size()];
      arrayAttributes.toArray( attributes );
    }

    // The returned list has exactly two entries: the "*configlist" marker and the attribute array.
    retval.add( "*configlist" );
    retval.add( attributes );

    //Store it for later
    if ( m_actionCommandVector == null )
    {
      m_actionCommandVector = new ArrayList();
    }

    // The command is built from the same list that is returned and tagged with the
    // "emulatorsession" object name before being queued on m_actionCommandVector.
    SOAPActionCommand command = new SOAPActionCommand(getActionMap() ,m_name, getActionParameters(retval) );
    command.setObjectName( "emulatorsession" );
    m_actionCommandVector.add( command );
    return retval;
  }

  protected List setEmulatorSessionInfoParameters()
      throws SOAPCallException
  {
    String objectType = ""; //this is not required since there is no object type specified here.
    m_name = BaseActionMap.EMULATORSESSIONINFO;
    m_actionMap = ActionMapCache.instance().getMapForObjectType( objectType );

    // Info accepts only the session id, peid and format options; otherwise it builds the same
    // two-entry list as list.
    validateArguments( EMPTY_ARGS, sm_InfoAllowedArgs, EMPTY_DATA );

    List retval = new ArrayList();
    List arrayAttributes = new ArrayList();
    for (int i = 0; i < m_parameters.length; i++)
    {
      if( m_parameters[i].startsWith("--") )
      {
        m_parameters[i] = m_parameters[i].substring(2);
      }
      arrayAttributes.add( m_parameters[i] );
    }

    arrayAttributes.add( "EmulatorSessions | NameOnly | AttributeStripper | Tree | AttributeName" );
    String[] attributes = null;
    if ( arrayAttributes.size() > 0 )
    {
      attributes = new String[arrayAttributes.size()];
      arrayAttributes.toArray( attributes );
    }

    retval.add( "*configlist" );
    retval.add( attributes );

    //Store it for later
    if ( m_actionCommandVector == null )
    {
      m_actionCommandVector = new ArrayList();
    }

    SOAPActionCommand command = new SOAPActionCommand(getActionMap() ,m_name, getActionParameters(retval) );
    command.setObjectName( "emulatorsession" );
    m_actionCommandVector.add( command );

    return retval;

  }


  protected List setEmulatorSessionEndParameters()
      throws SOAPCallException
  {
    String objectType = "";
    m_name = BaseActionMap.EMULATORSESSIONEND;
    m_actionMap = ActionMapCache.instance().getMapForObjectType( objectType );

    // Passing EMPTY_ARGS as the allowed set gives end no named options.
    validateArguments( EMPTY_ARGS, EMPTY_ARGS, EMPTY_DATA );

    List retval = new ArrayList();
    List arrayAttributes = new ArrayList();
    // The attribute array starts with "sessid", so parameters {"42"} produce ["sessid", "42", then
    // the fixed spec].
    arrayAttributes.add( "sessid" );

    for (int i = 0; i < m_parameters.length; i++)
    {
      if( m_parameters[i].startsWith("--") )
      {
        m_parameters[i] = m_parameters[i].substring(2);
      }
      arrayAttributes.add( m_parameters[i] );
    }

    arrayAttributes.add( "EmulatorSessions | NameOnly | AttributeStripper | Tree | AttributeName" );
    String[] attributes = null;
    if ( arrayAttributes.size() > 0 )
    {
      attributes = new String[arrayAttributes.size()];
      arrayAttributes.toArray( attributes );
    }

    retval.add( "*configlist" );
    retval.add( attributes );
    // Unlike list and info, the result is returned without queuing a SOAPActionCommand.
    return retval;
  }


  protected List setEmulatorSessionSuspendParameters()
      throws SOAPCallException
  {
    String objectType = "";
    m_name = BaseActionMap.EMULATORSESSIONSUSPEND;
    m_actionMap = ActionMapCache.instance().getMapForObjectType( objectType );

    // Same layout as end: "sessid", the stripped parameters, then the fixed spec, returned without
    // queuing a command.
    validateArguments( EMPTY_ARGS, EMPTY_ARGS, EMPTY_DATA );

    List retval = new ArrayList();
    List arrayAttributes = new ArrayList();
    arrayAttributes.add( "sessid" );

    for (int i = 0; i < m_parameters.length; i++)
    {
      if( m_parameters[i].startsWith("--") )
      {
        m_parameters[i] = m_parameters[i].substring(2);
      }
      arrayAttributes.add( m_parameters[i] );
    }

    arrayAttributes.add( "EmulatorSessions | NameOnly | AttributeStripper | Tree | AttributeName" );
    String[] attributes = null;
    if ( arrayAttributes.size() > 0 )
    {
      attributes = new String[arrayAttributes.size()];
      arrayAttributes.toArray( attributes );
    }

    retval.add( "*configlist" );
    retval.add( attributes );

    return retval;
  }


  protected List setEmulatorSessionShadowParameters()
      throws SOAPCallException
  {
    String objectType = "";
    m_name = BaseActionMap.EMULATORSESSIONSHADOW;
    m_actionMap = ActionMapCache.instance().getMapForObjectType( objectType );

    // Shadow shares end's validation and attribute layout and differs only in the BaseActionMap
    // name set above.
    validateArguments( EMPTY_ARGS, EMPTY_ARGS, EMPTY_DATA );

    List retval = new ArrayList();
    List arrayAttributes = new ArrayList();
    arrayAttributes.add( "sessid" );

    for (int i = 0; i < m_parameters.length; i++)
    {
      if( m_parameters[i].startsWith("--") )
      {
        m_parameters[i] = m_parameters[i].substring(2);
      }
      arrayAttributes.add( m_parameters[i] );
    }

    arrayAttributes.add( "EmulatorSessions | NameOnly | AttributeStripper | Tree | AttributeName" );
    String[] attributes = null;
    if ( arrayAttributes.size() > 0 )
    {
      attributes = new String[arrayAttributes.size()];
      arrayAttributes.toArray( attributes );
    }

    retval.add( "*configlist" );
    retval.add( attributes );

    return retval;
  }

}
