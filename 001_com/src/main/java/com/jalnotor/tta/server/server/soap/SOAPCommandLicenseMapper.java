/*
 * Maps license SOAP subcommands to action parameters. The constructor narrows m_authLevel to
 * "session" for query and status, and mapCommand converts the subcommand through SOAPConstantsEnum
 * and dispatches to a builder that sets m_name and fills m_actionParameters. Add and remove pack
 * all parameters into one space-joined key string passed to processArguments as a property, while
 * list, status and query build a "*configlist" list by hand that also carries m_ctx; info hands
 * off to processArguments directly.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPConstantsEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

public class SOAPCommandLicenseMapper
      extends SOAPCommandMapper
{

  /**
   * Options accepted by query only; list and status allow none.
   */
  private final static Collection sm_QueryAllowedArgs;

  public SOAPCommandLicenseMapper(String command, String subCommand, String[] parameters)
      throws SOAPCallException, NamingException
  {
    super( command, subCommand, parameters );
    // Runs after super, so query and status get the "session" auth level on top of base
    // construction; other subcommands keep the level the base class leaves.
    if (m_subCommand.equals( "query" ) ||
        m_subCommand.equals( "status" ) )
    {
      m_authLevel = "session";
    }
  }

  static
  {
    Set temp = new HashSet( 11 );
    temp.add( "--now" );
    temp.add( "--format" );
    temp.add( "--history" );
    temp.add( "--maxusers" );
    temp.add( "--users" );
    sm_QueryAllowedArgs = Collections.unmodifiableCollection( temp );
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
    // Dispatch is by enum constant rather than string, so both ADMIN_CMD_STATUS and
    // ADMIN_SUBCMD_STATUS reach the status builder and any other constant throws.
    SOAPConstantsEnum soapCommand = SOAPConstantsEnum.getEnum( m_subCommand );
      switch (soapCommand)
      {
        case ADMIN_SUBCMD_ADD:
          m_actionParameters = setLicenseAddParameters();
          break;
        case ADMIN_SUBCMD_INFO:
          m_actionParameters = setLicenseInfoParameters();
          break;
        case ADMIN_SUBCMD_LIST:
          m_actionParameters = setLicenseListParameters();
          break;
        case ADMIN_SUBCMD_QUERY:
          m_actionParameters = setLicenseQueryParameters();
          break;
        case ADMIN_SUBCMD_REMOVE:
          m_actionParameters = setLicenseRemoveParameters();
          break;
        case ADMIN_CMD_STATUS:
        case ADMIN_SUBCMD_STATUS:
          m_actionParameters = setLicenseStatusParameters();
          break;
        default:
          throw new SOAPCallException( "Client.NoCommandMatch", new String[] { m_command, m_subCommand } );
      }
  }

  protected List setLicenseAddParameters()
      throws SOAPCallException
  {
    m_name = BaseActionMap.LICENSEADD;
    String objectType = "";
    //IF 1st argument is here, remaining arguments must be passed as additional license keys
    validateArguments( EMPTY_ARGS, EMPTY_ARGS, new String[] { "key" } );
    // Reads m_parameters[0] directly after validation with "key" as required data, then joins the
    // rest with single spaces: {"K1", "K2", "K3"} becomes "K1 K2 K3".
    String licenseKeys = m_parameters[0];
    for (int i = 1; i < m_parameters.length; i++) {
      licenseKeys = licenseKeys.concat( " " + m_parameters[i] );
    }
    // The joined keys go in as the single property under the license-keys attribute name that the
    // list builders also request.
    Hashtable licenseProperties = new Hashtable( 3 );
    licenseProperties.put( "lorranix-config-host-license-keys", licenseKeys );
    return processArguments( objectType, null, licenseProperties, new int[] {0} );
  }

  protected List setLicenseRemoveParameters()
      throws NamingException, SOAPCallException
  {
    m_name = BaseActionMap.LICENSEREMOVE;
    String objectType = "";
    // Remove builds exactly the same key property as add; only m_name differs.
    validateArguments( EMPTY_ARGS, EMPTY_ARGS, new String[] { "key" } );
    String licenseKeys = m_parameters[0];
    for (int i = 1; i < m_parameters.length; i++) {
      licenseKeys = licenseKeys.concat( " " + m_parameters[i] );
    }
    Hashtable licenseProperties = new Hashtable( 3 );
    licenseProperties.put( "lorranix-config-host-license-keys", licenseKeys );
    return processArguments( objectType, null, licenseProperties, new int[] {0} );
  }

  protected List setLicenseListParameters()
      throws SOAPCallException
  {
    m_name = BaseActionMap.LICENSELIST;
    validateArguments( EMPTY_ARGS, EMPTY_ARGS, EMPTY_DATA );

    List retval = new ArrayList();
    String[] attributes = new String[1];
    attributes[0] = "lorranix-config-host-license-keys";

    // Layout is "*configlist", the one-element attribute array, the CONTEXT key followed by m_ctx,
    // then each raw parameter without stripping "--".
    retval.add( "*configlist" );
    retval.add( attributes );
    retval.add( "com.jalnotor.tta.admin.CONTEXT" );
    retval.add( m_ctx );
    for (int i = 0; i < m_parameters.length; i++)
      retval.add( m_parameters[i] );

    return retval;
  }

  protected List setLicenseStatusParameters()
      throws SOAPCallException
  {
    m_name = BaseActionMap.LICENSESTATUS;
    // Status uses the same list layout as list under its own action name.
    validateArguments( EMPTY_ARGS, EMPTY_ARGS, EMPTY_DATA );

    List retval = new ArrayList();
    String[] attributes = new String[1];
    attributes[0] = "lorranix-config-host-license-keys";

    retval.add( "*configlist" );
    retval.add( attributes );
    retval.add( "com.jalnotor.tta.admin.CONTEXT" );
    retval.add( m_ctx );
    for (int i = 0; i < m_parameters.length; i++)
      retval.add( m_parameters[i] );

    return retval;
  }

  protected List setLicenseQueryParameters()
      throws SOAPCallException
  {
    m_name = BaseActionMap.LICENSEQUERY;
    // Query is the only builder here with named options, checked against sm_QueryAllowedArgs; for
    // {"--now", "--history"} the returned list has six entries, the last two being those
    // parameters as given.
    validateArguments( EMPTY_ARGS, sm_QueryAllowedArgs, EMPTY_DATA );

    List retval = new ArrayList();
    String[] attributes = new String[1];
    attributes[0] = "lorranix-config-host-license-keys";

    retval.add( "*configlist" );
    retval.add( attributes );
    retval.add( "com.jalnotor.tta.admin.CONTEXT" );
    retval.add( m_ctx );
    for (int i = 0; i < m_parameters.length; i++)
      retval.add( m_parameters[i] );

    return retval;
  }

  protected List setLicenseInfoParameters()
      throws SOAPCallException
  {
    m_name = BaseActionMap.LICENSEINFO;
    String objectType = "";
    validateArguments( EMPTY_ARGS, EMPTY_ARGS, EMPTY_DATA );
    // Info validates with no options or data and lets processArguments build the list with no
    // extra properties.
    return processArguments( objectType, null );
  }
}
