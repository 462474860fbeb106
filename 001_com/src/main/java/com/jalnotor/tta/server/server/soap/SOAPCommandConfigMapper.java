/*
 * Turns the config list and edit SOAP sub commands into legacy action commands, each issued twice:
 * once against one server's local configuration and once array-wide. setRoleRequirements fixes the
 * namespace and permission, and mapCommand picks the list or edit path. That path's
 * set<Cmd>Parameters method sets the action name and map, admits any flag, and builds the
 * parameters. The builders rewrite m_parameters into long names and append two SOAPActionCommand
 * objects to m_actionCommandVector, switching m_name between them. They return the parameter list
 * of the array-wide command.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.actions.ActionMapCache;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

/**
 * This specialized command mapper maps the config list and edit
 * sub commands into the actions which implement them.
 */
public class SOAPCommandConfigMapper extends SOAPCommandMapper
{
    public SOAPCommandConfigMapper(String command, 
                                   String subCommand, 
                                   String[] parameters) 
                     throws SOAPCallException, NamingException
    {
        super(command, subCommand, parameters);
    }
  
    public void setRoleRequirements()
    {
        // Edit needs read-write and list needs read within the config namespace. Any other sub
        // command leaves m_permission as it was, and mapCommand then rejects it.
        m_namespace = "config";

        if(m_subCommand.equals("edit"))
            m_permission = "read-write";
        else if(m_subCommand.equals("list"))
            m_permission = "read";
    }
    
    protected void mapCommand() 
                   throws SOAPCallException, NamingException
    {
        if(m_subCommand.equals("edit"))
            m_actionParameters = setConfigEditParameters();
        else if(m_subCommand.equals("list"))
            m_actionParameters = setConfigListParameters();
        else
            throw new SOAPCallException("Client.NoCommandMatch",
                                        new String[] { m_command, 
                                                       m_subCommand });
    }

    protected void processArguments(boolean stripMM) 
                   throws SOAPCallException 
    {
        // With stripMM true a flag becomes the bare long name. With stripMM false the -- is put
        // back, so the edit scan can still recognise the entry as a flag.
        for(int i = 0; i < m_parameters.length; i++)
        {
            if(m_parameters[i].startsWith("--"))
            {
                m_parameters[i] =
                SOAPMasterConnectionInfo.getInstance().getLongName(m_parameters[i].substring(2));
                
                if((stripMM)==false)
                    m_parameters[i] = "--" + m_parameters[i];
            }
        }
    }

    //
    // This set<Cmd>Actionparamaters creates an array of parameters
    // which will be used in the legacy command invokation command.
    // These parameters are constant unless --server is specified
    // in which case the server will be substituted in at the proper
    // place.
    //
    protected List setConfigListActionParameters() throws SOAPCallException
    {
        List actionParameters = new ArrayList();
        List configOptions = new ArrayList();
        List arrayServers = getArrayServers();
        String server = null;
        
        // Flags lose their dashes here, so the literal "--server" is trimmed to server before
        // comparing.
        processArguments(true);

        // Put everything into configOptions which isn't --server
        int i = 0;
        while(i < m_parameters.length)
        {
            if(m_parameters[i].equals("--server"
                                     .substring("--".length())))
            {
                // The pre-increment consumes the value after server, and server as the last entry
                // fails. Every other entry, flags and values alike, becomes a requested option.
                if(i+1 < m_parameters.length)
                    server = m_parameters[++i];
                else
                    throw new SOAPCallException("Client.MandatoryDataMissing",
                                                new String[] { "--server" });            
            }
            else
                configOptions.add(m_parameters[i]);
            i++;
        }

        actionParameters.add("*configlist");
        
        String[] configOptionsST = null;
        String[] localConfigOptionsST = null;
        
        // Given options serve as both the local and the global name lists. With none given, every
        // long global and every long local config name is requested.
        if(configOptions.size() > 0)
        {
            localConfigOptionsST = new String[configOptions.size()];
            configOptions.toArray(localConfigOptionsST);
            
            configOptionsST = new String[configOptions.size()];
            configOptions.toArray(configOptionsST);
            
            actionParameters.add(localConfigOptionsST);
        }
        else
        {
            List configNames = SOAPMasterConnectionInfo.getInstance().getLongGlobalConfigNames();
            configOptionsST = new String[configNames.size()];
            configNames.toArray(configOptionsST);

            List configNamesLocal = SOAPMasterConnectionInfo.getInstance().getLongLocalConfigNames();
            localConfigOptionsST = new String[configNamesLocal.size()];
            configNamesLocal.toArray(localConfigOptionsST);

            actionParameters.add(localConfigOptionsST);
        }
        actionParameters.add("ttahostname");
        // Without --server the first array server is used, so in that case getArrayServers must
        // return at least one entry or get(0) throws IndexOutOfBoundsException.
        if(server != null)
            actionParameters.add(server);
        else
            actionParameters.add(arrayServers.get(0));
        
        actionParameters.add("com.jalnotor.tta.admin.CONTEXT");
        actionParameters.add(m_ctx);

        if (m_actionCommandVector == null) {
            m_actionCommandVector = new ArrayList();
        }
            
        // At this point the list reads *configlist, local names, ttahostname, server, the context
        // key and m_ctx. The command uses m_name as set by the caller, CONFIGLIST.
        SOAPActionCommand configlistcmd = new SOAPActionCommand(getActionMap(), 
                                                    m_name, 
                                                    getActionParameters(actionParameters));
        
        // Note: long vs. short local names disappear here (everything gets long names)
        configlistcmd.setObjectName("local");
        configlistcmd.setObjectLevel(0);
        m_actionCommandVector.add(configlistcmd);
        
        // Reuse the list for the global config: swap in the global
        // names and drop the local names, host name key and server
        m_name = BaseActionMap.ARRAYLIST;
        // Inserting the global names at index 1 shifts the local names to index 2. The three
        // removals at index 2 then drop the local names, ttahostname and the server, leaving
        // *configlist, global names, context key and m_ctx.
        actionParameters.add(1,configOptionsST);
        actionParameters.remove(2);
        actionParameters.remove(2);
        actionParameters.remove(2);

        SOAPActionCommand arraylistcmd = new SOAPActionCommand(getActionMap(), 
                                               m_name, 
                                               getActionParameters(actionParameters));

        arraylistcmd.setObjectName("global");
        arraylistcmd.setObjectLevel(0);
        m_actionCommandVector.add(arraylistcmd);
        
        return actionParameters;
    }

    //
    // Builds the key/value parameters for a config edit. A key
    // is repeated before each further value that follows it.
    // The edit is issued both as a local config edit on the
    // given (or peer) server and as an array edit.
    //
    protected List setConfigEditActionParameters() 
                   throws SOAPCallException
    {
        List actionParameters = new ArrayList();
        int key = 0;

        // Flags keep their -- here so the loop below can tell config names from values.
        processArguments(false);

        String server = null;
        
        int i = 0;
        while(i < m_parameters.length)
        {
            if(m_parameters[i].startsWith("--"))
            {
                // --server is matched case-insensitively and takes the following entry if there is
                // one; a trailing --server is ignored.
                if(m_parameters[i].equalsIgnoreCase("--server"))
                {
                    if(m_parameters.length > i+1)
                        server = m_parameters[++i];
                }
                else
                {
                    // Strip the -- off the name of the config attr
                    actionParameters.add(m_parameters[i].substring(2));
                    // key points at the last key added; --server leaves it unchanged.
                    key = actionParameters.size() -1;
                }
            }
            else
            {
                // Each value must directly follow its key, so the key is repeated for further
                // values. For example, with names already in long form, --a 1 2 --b 3 becomes a 1
                // a 2 b 3.
                if((actionParameters.size()-1) !=key)
                    actionParameters.add(actionParameters.get(key));
                
                actionParameters.add(m_parameters[i]);
            }
            i++;
        }

        if ( server == null ){
            server = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
        }
        
        // Prepending in reverse order puts ttahostname first and the server second, with the host
        // defaulting to the peer DNS name.
        actionParameters.add(0,server);
        actionParameters.add(0,"ttahostname");

        actionParameters.add("com.jalnotor.tta.admin.CONTEXT");
        actionParameters.add(m_ctx);

        if (m_actionCommandVector == null) {
            m_actionCommandVector = new ArrayList();
        }
            
        SOAPActionCommand confieditcmd = new SOAPActionCommand(getActionMap(), 
                                                    m_name, 
                                                    getActionParameters(actionParameters));
        
        confieditcmd.setExclude(":not found", 1);
        m_actionCommandVector.add(confieditcmd);
        
        // Dropping the two leading entries removes the host pair, so the array edit gets only the
        // key/value pairs and the context. This trimmed list is the one returned.
        m_name = BaseActionMap.ARRAYEDIT;
        actionParameters.remove(0);
        actionParameters.remove(0);

        SOAPActionCommand arrayeditcmd = new SOAPActionCommand(getActionMap(), 
                                                    m_name, 
                                                    getActionParameters(actionParameters));
        arrayeditcmd.setExclude(":not found", 1);
        m_actionCommandVector.add(arrayeditcmd);
        
        return actionParameters;
    }

    protected List setConfigListParameters() throws SOAPCallException
    {
        m_name = BaseActionMap.CONFIGLIST;
        m_actionMap = ActionMapCache.instance().getMapForObjectType("");
        
        // sm_AnyArgs is passed as the optional list, so list and edit accept arbitrary config
        // names as flags.
        validateArguments(EMPTY_ARGS,
                          sm_AnyArgs,
                          EMPTY_DATA);

        return setConfigListActionParameters();
    }
    
    protected List setConfigEditParameters() throws SOAPCallException
    {
        m_name = BaseActionMap.CONFIGEDIT;
        m_actionMap = ActionMapCache.instance().getMapForObjectType("");
        
        validateArguments(EMPTY_ARGS,
                          sm_AnyArgs,
                          EMPTY_DATA);

        return setConfigEditActionParameters();
    }
    
    private List stripMinusMinus(String args[])
    {
        // Builds a new list with -- removed from each flag and appends the context key and m_ctx,
        // leaving args itself unchanged.
        List result = new ArrayList(args.length);
        
        for(String arg : args)
        {
            if(arg.startsWith("--"))
                result.add(arg.substring("--".length()));
            else
                result.add(arg);
        }
        
        result.add("com.jalnotor.tta.admin.CONTEXT");
        result.add(m_ctx);
        
        return result;
    }

    
}
