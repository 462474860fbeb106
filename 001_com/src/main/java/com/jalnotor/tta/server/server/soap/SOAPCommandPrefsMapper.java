package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.actions.ActionMapCache;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Map the prefs subcommands to actions. Current commands include: edit, list.
 */

public class SOAPCommandPrefsMapper extends SOAPCommandMapper
{
    /**
     * Constructor
     * 
     * @param command
     * @param subcommand
     * @param params
     * @throws SOAPCallException
     * @throws NamingException
     */

    public SOAPCommandPrefsMapper(String command, String subcommand, String[] params) throws SOAPCallException,
        NamingException
    {
        super(command, subcommand, params);
    }
    
    /**
     * Loads the appropriate method for the prefs subcommand specified specified in the original command request
     * 
     * @throws SOAPCallException
     * @throws NamingException
     */
    protected void mapCommand() throws SOAPCallException, NamingException
    {
        if (m_subCommand.equals("list"))
        {
            m_actionParameters = setPrefsListParameters();
        }
        else if (m_subCommand.equals("edit"))
        {
            m_actionParameters = setPrefsModifyParameters();
        }
        else
        {
            throw new SOAPCallException("Client.NoCommandMatch", new String[] { m_command, m_subCommand });
        }
    }
    
    /**
     * This routine creates the parameter vector to list all values for one or more specified prefs objects.
     * 
     * @return
     * @throws SOAPCallException
     */
    protected List setPrefsListParameters() throws SOAPCallException
    {
        m_name = BaseActionMap.LISTATTS;
        String keySuffix = "";
        // An empty suffix selects the default action map for the object type.
        m_actionMap = ActionMapCache.instance().getMapForObjectType(keySuffix);
        Collection mustHaveArgs = new ArrayList(1);
        mustHaveArgs.add("--name");
        validateArguments(mustHaveArgs, sm_AnyArgs, EMPTY_DATA);
        
        // set namespace for prefs managment
        appendPrefsNamespace();
        
        return super.processArguments(keySuffix, null); // just attributes
    }
    
    /**
     * This method handles the 'prefs edit' command. This method forces the prefs object to be in the
     * _service/sco/tta/prefs/webtopprefs sub-tree so we don't have to keep telling the administrator the full name
     * 
     * @return
     * @throws SOAPCallException
     */
    protected List setPrefsModifyParameters() throws SOAPCallException
    {
        m_name = BaseActionMap.MODIFYATTS;
        String keySuffix = "";
        
        // test for mandatory arguments
        Collection mustHaveArgs = new ArrayList(1);
        mustHaveArgs.add("--name");
        validateArguments(mustHaveArgs, sm_AnyArgs, EMPTY_DATA);
        
        // append the prefs namespace to the object name
        appendPrefsNamespace();
        
        // get the object name
        String passedParm = getParameterValue("--name");
        
        // see if it exists
        try
        {
            // Lookup runs after appendPrefsNamespace, so it checks the full webtopprefs path.
            m_ctx.lookup(passedParm);
        }
        catch (Exception e)
        {
            // if don't exist then switch to create mode
            if (e instanceof NameNotFoundException)
            {
                m_name = BaseActionMap.CREATE;
                keySuffix = "tta_container";
            }
            else if (e instanceof RuntimeException)
            {
                throw (RuntimeException) e;
            }
            else
            {
                // any other lookup failure must not be treated as an existing object
                throw new IllegalStateException("Lookup of " + passedParm + " failed", e);
            }
        }
        
        // get the correct action map for this type of object
        m_actionMap = ActionMapCache.instance().getMapForObjectType(keySuffix);
        return super.processArguments(keySuffix, null); // just attributes
    }
    
    // /////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////
    // //////////////////////// commands used by the above /////////////////////
    
    /**
     * Modified version of prefs management. Used by webtop prefs, whose action map is different from the base map.
     * 
     * @param actionParameters
     * @param count
     * @param parmName
     * @param valObj
     * @param isAttr
     * @return
     */
    protected int addParameter(String[] actionParameters, int count, String parmName, Object valObj, boolean isAttr)
    {
        if (parmName.equalsIgnoreCase("--name"))
        {
            String name = valObj.toString();
            // Always writes two slots, so actionParameters must have room at count and count + 1.
            actionParameters[count] = "dn";

            // skip the name verification for webtop prefs... to entry should already be an absolute name
            if (name.startsWith(".../"))
            {
                actionParameters[count + 1] = name;
            }
            else
            // if name does not start with .../ then treat it as relative to .../_ens/
            {
                // Relative names are placed under .../_ens/, e.g. "a" becomes ".../_ens/a".
                actionParameters[count + 1] = ".../_ens/" + name;
            }
        }
        else if (isAttr)
        {
            actionParameters[count] = "attribute";
            // substring(2) assumes parmName starts with the two-character "--" prefix.
            actionParameters[count + 1] = parmName.substring(2, parmName.length()); // just attribute
        }
        else
        {
            actionParameters[count] = parmName.substring(2, parmName.length());
            if (valObj != null)
            {
                actionParameters[count + 1] = valObj.toString(); // attribute value after auth, date check
            }
            else
            {
                actionParameters[count + 1] = ""; // attribute value with nothing after it
            }
        }
        // Tells the caller how far to advance count: one slot for the name, one for the value.
        return 2; // parmname and parmval
    }
    
    /**
     * Appends the webtop prefs namespace to the value of the '--name' parameter and puts the result back into the
     * command stream.
     */
    protected void appendPrefsNamespace()
    {
        String parmStr = getParameterValue("--name");
        
        // Assumes --name has a value; validation above makes --name mandatory.
        StringBuilder sb = new StringBuilder(parmStr);
        // append a '/' to the path if it does not already end with one
        if (!parmStr.endsWith("/"))
        {
            sb.append("/");
        }
        sb.append("_service/sco/tta/prefs/webtopprefs");
        putParameterValue("--name", sb.toString()); // add to the command stream
    }
}
