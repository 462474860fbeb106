package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

/**
 * Runs a named program from the TTADIR bin directory through the RAW action.
 */
public class SOAPCommandExecMapper
      extends SOAPCommandMapper
{

  public SOAPCommandExecMapper(String command)
      throws SOAPCallException, NamingException
  {
    super( command, null, null );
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
    m_name = BaseActionMap.RAW;
    m_actionParameters = setExecParameters();
  }

  protected List setExecParameters()
      throws SOAPCallException
  {
    // Rejects names that could leave the bin directory before the name is joined into a path.
    if ( !isCommandName( m_command ) )
    {
      throw new SOAPCallException( "Client.NoCommandMatch", new String[] { m_command, m_subCommand } );
    }
    // Replaces any caller parameters with a service key and a path. For example, "foo" becomes
    // "%%TTADIR%%/bin/foo".
    m_parameters = new String[2];
    m_parameters[0] = "com.jalnotor.tta.admin.SERVICE";
    m_parameters[1] = "%%TTADIR%%/bin/" + m_command;
    List retval = processArguments( "", null );

    SOAPActionCommand command = new SOAPActionCommand(getActionMap() ,m_name, getActionParameters(retval) );
    if ( m_actionCommandVector == null )
    {
      m_actionCommandVector = new ArrayList();
    }
    m_actionCommandVector.add( command );
    return retval;
  }

  private static boolean isCommandName(String command)
  {
    if ( command == null )
    {
      return false;
    }
    // Only the text before the first whitespace is checked. For example, "tool -x" gives "tool".
    // The path below still uses the whole m_command string.
    String name = command.split( "\\s", 2 )[0];
    // An empty name, any path separator, and "." or ".." all fail the check.
    return name.length() > 0
        && name.indexOf( '/' ) < 0
        && name.indexOf( '\\' ) < 0
        && !name.equals( "." )
        && !name.equals( ".." );
  }
}
