package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingException;

/**
 * An object of this class takes care of setting up the arguments to invoke a backend action
 * corresponding to a tokencache SOAP command. The SOAP command (e.g.,
 * <code>tokencache.delete</code>) is received as an input, and this class sets up the
 * corresponding action parameters for the backend action that actually does this
 * operation. Upon error, a proper <code>SOAPCallException</code> is thrown.
 */

public class SOAPCommandTokencacheMapper extends SOAPCommandMapper {

  //
  // Methods
  //

  /**
   * Create a tokencache action mapper.
   *
   * @param command The command being mapped
   * @param subcommand The subcommand which further refines the general command
   * @param parameters Additional optional parameters for the command
   * @exception SOAPCallException
   * @exception NamingException
   */
  public SOAPCommandTokencacheMapper(String command, String subcommand,
    String[] parameters) throws SOAPCallException, NamingException {
    super(command, subcommand, parameters);
  }

  /**
   * Map the tokencache SOAP command to a backend command.
   * 
   * @exception SOAPCallException
   * @exception NamingException
   */
  @Override
  protected void mapCommand() throws SOAPCallException, NamingException {

    if (m_subCommand.equals("delete")) {
      m_actionParameters = setTokencacheDeleteParameters();
    }
    else if (m_subCommand.equals("list")) {
      m_actionParameters = setTokencacheListParameters();
    }
    else {
      throw new SOAPCallException("Client.NoCommandMatch",
        new String [] { m_command, m_subCommand });
    }

  }

  /**
   * Internal helper method to perform the tokencache action mapping for the 'delete' command.
   *
   * @return The new parameters for the action
   * @exception SOAPCallException
   */
  protected List setTokencacheDeleteParameters()
    throws SOAPCallException {

    m_name = BaseActionMap.TOKENCACHEDELETE;
    
    Collection mandatoryArguments = new ArrayList(1);
    // The mandatory entry "*" is handled by validateArguments; its meaning is set there.
    mandatoryArguments.add("*");

    Collection optionalArguments = new ArrayList(3);
    optionalArguments.add("--all");
    optionalArguments.add("--username");
    optionalArguments.add("--format");    

    validateArguments(mandatoryArguments, optionalArguments, EMPTY_DATA);
    
    List params = new ArrayList();
    // This always passes true, so a text or xml rendering string is always appended to the query
    // parameters.
    List<String> finalParams = validateConditionalArguments(true);
    
    String[] queryParams = null;
    // When no parameters remain, null is added as the second entry rather than an empty array.
    if(finalParams.size() > 0)
    {
      queryParams = new String[finalParams.size()];
      finalParams.toArray(queryParams);
    }
    
    // The list always has two entries: the "*configlist" key, then the array of query parameters,
    // which may be null.
    params.add("*configlist");
    params.add(queryParams);
    
    return(params);
  }

  /**
  * Internal helper method to perform the tokencache action mapping for the 'list' command.
  *
  * @return The new parameters for the action
  * @exception SOAPCallException
  */
  protected List setTokencacheListParameters()
  throws SOAPCallException {

    m_name = BaseActionMap.TOKENCACHELIST;
    
    Collection conditionalArgs = new ArrayList(2);
    conditionalArgs.add("--format");
    conditionalArgs.add("--creationtime");
    
    // list takes no mandatory arguments; only --format and --creationtime may be given.
    validateArguments(EMPTY_ARGS, conditionalArgs, EMPTY_DATA);
    
    List params = new ArrayList();
    List<String> finalParams = validateConditionalArguments(true);
    
    String[] queryParams = null;
    if(finalParams.size() > 0)
    {
      queryParams = new String[finalParams.size()];
      finalParams.toArray(queryParams);
    }
    
    params.add("*configlist");
    params.add(queryParams);
    
    return(params);
  }

  /**
   * Internal helper method to perform validation of conditional arguments and modify the final
   * array of parameters into required format to be passed to backend action.
   *
   * @param needDisplayFormat boolean if output format specifier required
   *
   * @return List of all user supplied conditional parameters + those required
   * by the backend module.
   * @exception SOAPCallException
   */
  protected List<String> validateConditionalArguments(boolean needDisplayFormat)
    throws SOAPCallException {
    
    boolean hasUsername = false;
    boolean formatProcessed = false;
    boolean allProcessed = false;
    boolean userNameValue = false;
    List<String> localParameters = new ArrayList<String>();
    String  formatValue = null;
    
    // m_parameters is changed in place: names lose their leading "--", so later code sees the
    // stripped names.
    for (int i=0; i < m_parameters.length; i++) {

      //
      // Note which of the username, all and format arguments were given
      //
      if (m_parameters[i].equals("--username")) {
        hasUsername = true;
      }

      if (m_parameters[i].equals("--all")) {
        allProcessed = true;
      }
      
      if(m_parameters[i].equals("--format")) {
        formatProcessed = true;
      }
      
      // Strip the leading -- of an argument name
      if (m_parameters[i].startsWith("--")) {
        m_parameters[i] = m_parameters[i].substring(2);
      }
      else if (localParameters.size() <= 0) {
        throw new SOAPCallException(
                 "Client.InvalidData",
                 new String [] { m_parameters[i], "" });
      }
      else if ("--username".endsWith(
          localParameters.get(localParameters.size() - 1).toString())) {
        userNameValue = true;
      }
      else if ("--format".endsWith(
          localParameters.get(localParameters.size() - 1).toString())) {
        // Get value of format option
        formatValue = m_parameters[i];
        // The format value and its name stay in localParameters, but the value is left out; the
        // format is expressed by the rendering string added below.
        continue;
      }
      
      // Add param
      localParameters.add(m_parameters[i]);
    }

    // --username and --all together are rejected, even when both have values.
    if (hasUsername && allProcessed) {
      StringBuilder args = new StringBuilder("--username");
      args.append(" ");
      args.append("--all");
      throw new SOAPCallException("Client.InvalidCombination",
                                  new String[] { args.toString() });
    }
    if(hasUsername && !userNameValue) {
      throw new SOAPCallException("Client.MandatoryDataMissing",
                                  new String[] { "--username" });
    }

    // Have we been requested to process the format parameter?
    if (needDisplayFormat) {
      // A --format with no value is reported here, because formatValue only gets set when a value
      // follows the name.
      if(formatProcessed && formatValue == null) {
        throw new SOAPCallException("Client.MandatoryDataMissing",
                                    new String[] { "--format" });
      }
      
      // Add output rendering based on format type
      if (formatValue == null || formatValue.equals("text")) {
        localParameters.add("Tokencache" + " | " +
                            "NameOnly" + " | " +
                            "SingleValue" + " | " +
                            "AttributeStripper" + " | " +
                            "FlatTree" + " | " +
                            "AttributeName" + " | " +
                            "SimpleText" + " | " + "text" );
      } else if(formatValue.equals("xml")) {
        localParameters.add("Tokencache" + " | " +
                            "NameOnly" + " | " +
                            "AttributeStripper" + " | " +
                            "Tree" + " | " +
                            "AttributeName");
      } else {
        // Only "text" and "xml" are accepted as format values; any other value is rejected and
        // reported together with the --format argument.
        throw new SOAPCallException("Client.InvalidData",
                                    new String[] { formatValue, 
                                                   "--format" });
      }
    }
    return(localParameters);
  }
}
