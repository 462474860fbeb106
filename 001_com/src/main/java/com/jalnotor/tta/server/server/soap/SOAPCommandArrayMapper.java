/*
 * Turns an array SOAP sub command and its string arguments into the legacy action name, action map
 * and parameter vector that carry it out. mapCommand picks one set<Cmd>Parameters method by sub
 * command. Each of these sets m_name and m_actionMap, passes the expected flags to
 * validateArguments, then builds the parameter vector, often rewriting m_parameters in place. The
 * join path also assembles credentials for both hosts. For the primary host it can fall back to a
 * password cache reached through the naming context's auth agent. Argument problems surface as
 * SOAPCallException with a Client.* code and the offending flags or values.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.admin.authentication.AdminSoapCredentials;
import com.jalnotor.tta.admin.common.actions.ActionMapCache;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheRead;
import com.jalnotor.tta.common.jndi.provider.passcache.StringPair;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.NamingException;

/**
 * This specialized command mapper maps the array sub commands
 * into the parameters of the actions which implement them.
 */
public class SOAPCommandArrayMapper extends SOAPCommandMapper
{
    public SOAPCommandArrayMapper(String command, 
                                  String subCommand, 
                                  String[] parameters) 
                throws SOAPCallException, NamingException
    {
        // Passes all three values unchanged to the base mapper; this class sets nothing of its own
        // here.
        super(command, subCommand, parameters);
    }
  
    protected void mapCommand() 
                   throws SOAPCallException, NamingException
    {
        // The first four sub commands must match exactly in case, while the backup-primary ones
        // are matched with equalsIgnoreCase, so "LIST" is rejected but "ADD_BACKUP_PRIMARY" is
        // accepted. Any other name raises Client.NoCommandMatch carrying both the command and the
        // sub command.
        if(m_subCommand.equals("list"))
            m_actionParameters = setArrayListParameters();
        else if(m_subCommand.equals("detach"))
            m_actionParameters = setArrayDetachParameters();
        else if(m_subCommand.equals("join"))
            m_actionParameters = setArrayJoinParameters();
        else if(m_subCommand.equals("make_primary"))
            m_actionParameters = setArrayMakePrimaryParameters();
        else if(m_subCommand.equalsIgnoreCase("list_backup_primaries"))
            m_actionParameters = setArrayListBackupPrimariesParameters();
        else if(m_subCommand.equalsIgnoreCase("add_backup_primary"))
            m_actionParameters = setArrayAddBackupPrimaryParameters();
        else if(m_subCommand.equalsIgnoreCase("remove_backup_primary"))
            m_actionParameters = setArrayRemoveBackupPrimaryParameters();
        else if(m_subCommand.equalsIgnoreCase("edit_backup_primary"))
            m_actionParameters = setArrayEditBackupPrimaryParameters();
        else
            throw new SOAPCallException("Client.NoCommandMatch",
                                        new String[] { m_command, 
                                                       m_subCommand });
    }

    protected void processArguments() throws SOAPCallException
    {
        // Rewrites m_parameters in place. Every entry starting with -- is replaced by what
        // getLongName returns for the text after the two dashes, so later scans see that name
        // rather than the flag. Plain values are left alone.
        for(int i = 0; i < m_parameters.length; i++)
            if(m_parameters[i].startsWith("--"))
                m_parameters[i] = 
                SOAPMasterConnectionInfo.getInstance().getLongName(m_parameters[i].substring(2));
    }

    //
    // This set<Cmd>Paramaters method takes an array of string 
    // arguments from the SOAPCommand class and fills in the 
    // appropriate values for a legacy Command object.
    // 
    // Generally it first validates that the list of arguments
    // contains those it expects for the given command.  All
    // commands have a legacy command name (m_name), a legacy
    // ActionMap (m_actionMap), a set of args which are mandatory
    // for the command, a set of args which are optional for the
    // command, and any other data which is mandatory for the
    // command.
    //
    // It then creates the action parameters that will be used
    // for the command.
    //
    protected Vector setArrayListParameters() throws SOAPCallException
    {
        // Empty mandatory, optional and data lists mean the list sub command declares no flags of
        // its own.
        m_name = BaseActionMap.STATUS;
        m_actionMap = ActionMapCache.instance().getMapForObjectType("");
        
        validateArguments(EMPTY_ARGS,EMPTY_ARGS,EMPTY_DATA);
        
        return setArrayListActionParameters();
    }
    
    protected Vector setArrayDetachParameters() throws SOAPCallException
    {
        m_name = BaseActionMap.ARRAYDETACH;
        m_actionMap = ActionMapCache.instance().getMapForObjectType("");

        // --secondary is the only declared flag; whether a value accompanies it is checked later,
        // in setArrayDetachActionParameters.
        ArrayList mandatoryArgs = new ArrayList(1);
        mandatoryArgs.add("--secondary");

        validateArguments(mandatoryArgs,EMPTY_ARGS,EMPTY_DATA);
        
        return setArrayDetachActionParameters();
    }
    
    protected Vector setArrayJoinParameters() throws SOAPCallException
    {
        m_name = BaseActionMap.ARRAYNEWSLAVE;
        m_actionMap = ActionMapCache.instance().getMapForObjectType("");

        // The credential flags for both hosts are declared mandatory, while the two host names and
        // the fingerprint go in the second list as flags that take data.
        HashSet mandatoryArgs = new HashSet(7);
        mandatoryArgs.add("--puser");
        mandatoryArgs.add("--ppass");
        mandatoryArgs.add("--suser");
        mandatoryArgs.add("--spass");

        ArrayList validWithData = new ArrayList(2);
        validWithData.add("--primary");
        validWithData.add("--secondary");
        validWithData.add("--sha1fp");
        
        validateArguments(mandatoryArgs,validWithData,EMPTY_DATA);
        
        return setArrayJoinActionParameters();
    }
    
    protected Vector setArrayMakePrimaryParameters() throws SOAPCallException
    {
        m_name = BaseActionMap.ARRAYMAKEMASTER;
        m_actionMap = ActionMapCache.instance().getMapForObjectType("");

        ArrayList mandatoryArgs = new ArrayList(1);
        mandatoryArgs.add("--secondary");

        validateArguments(mandatoryArgs,EMPTY_ARGS,EMPTY_DATA);
        
        return setArrayMakePrimaryActionParameters();
    }
    
    protected Vector setArrayListActionParameters() throws SOAPCallException
    {
        Vector actionParameters = new Vector();
        
        // The server list is read before processArguments rewrites m_parameters, and the rewritten
        // parameters are then copied into the vector ahead of the servers.
        List arrayServers = getArrayServers();
        
        processArguments();

        // put in the args
        for(int i = 0; i < m_parameters.length; i++)
            actionParameters.addElement(m_parameters[i]);

        // put in the array servers to be listed
        for(int i = 0; i < arrayServers.size(); i++)
        {
            // Each server adds a key/value pair, so servers a and b append
            // soapcommand.array.server, .../_dns/a, soapcommand.array.server, .../_dns/b after the
            // arguments.
            actionParameters.addElement("soapcommand.array.server");
            actionParameters.addElement(".../_dns/" + (String)arrayServers.get(i));
        }
        
        return actionParameters;
    }
    
    protected Vector setArrayDetachActionParameters() throws SOAPCallException
    {
        Vector actionParameters = new Vector();
        boolean hasData = false;
        
        for (int i = 0; i < m_parameters.length; i++)
        {
            // The flag itself is replaced by the key ttahostname and everything else passes
            // through in order. For example, --secondary host1 becomes ttahostname host1.
            if (m_parameters[i].equals("--secondary"))
            {
                m_parameters[i] = "ttahostname";
            }
            else
            {
                hasData = true;
            }
            
            actionParameters.addElement(m_parameters[i]);
        }
        
        // hasData is set by any entry other than the flag, so --secondary alone fails here. It
        // does not check that the other entry actually follows the flag.
        if (!hasData)
        {
            throw new SOAPCallException("Client.MandatoryDataMissing",
                                        new String[] { "--secondary" });
        }
        
        return actionParameters;
    }
    
    protected Vector setArrayJoinActionParameters() throws SOAPCallException
    {
        String primaryST = null;
        String secondaryST = null;
        String primaryCredUser = null;
        String primaryCredPass = null;
        String secondaryCredUser = null;
        String secondaryCredPass = null;
        String sha1fpST = null;
        
        // A flag counts only when haveData confirms that a value follows it. A repeated flag keeps
        // its last value, and a flag without a value leaves its variable null.
        for(int i = 0; i < m_parameters.length; i++)
        {
            if(m_parameters[i].equals("--primary")
            && haveData(i, m_parameters))
                primaryST = m_parameters[i+1];
            else if(m_parameters[i].equals("--secondary")
            && haveData(i, m_parameters))
                secondaryST = m_parameters[i+1];
            else if(m_parameters[i].equals("--puser")
            && haveData(i, m_parameters))
                primaryCredUser = m_parameters[i+1];
            else if(m_parameters[i].equals("--ppass")
            && haveData(i, m_parameters))
                primaryCredPass = m_parameters[i+1];
            else if(m_parameters[i].equals("--suser")
            && haveData(i, m_parameters))
                secondaryCredUser = m_parameters[i+1];
            else if(m_parameters[i].equals("--spass")
            && haveData(i, m_parameters))
                secondaryCredPass = m_parameters[i+1];
            else if(m_parameters[i].equals("--sha1fp")
            && haveData(i, m_parameters))
                sha1fpST = m_parameters[i+1];
        }

        // Credentials are built from the host names exactly as given, before the peer defaults
        // below replace a null name.
        AdminSoapCredentials credentials = buildCredentials(primaryST,
                                                            secondaryST,
                                                            primaryCredUser,
                                                            primaryCredPass,
                                                            secondaryCredUser,
                                                            secondaryCredPass);

        IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
        
        // Either host defaults to the policy's peer DNS name, so when neither is given both
        // entries carry the same name.
        if(primaryST == null) 
            primaryST = policy.getPeerDNSName();
        
        if(secondaryST == null) 
            secondaryST = policy.getPeerDNSName();

        Vector actionParameters = new Vector();

        // The result reads ttaarraymaster, primary, ttahostname, secondary, then sha1fp and the
        // fingerprint only when one was given, then SOAP and the credentials object.
        actionParameters.addElement("ttaarraymaster");
        actionParameters.addElement(primaryST);
        actionParameters.addElement("ttahostname");
        actionParameters.addElement(secondaryST);
        if(sha1fpST != null)
        {
            actionParameters.addElement("sha1fp");
            actionParameters.addElement(sha1fpST);
        }
        actionParameters.addElement("SOAP");
        actionParameters.addElement(credentials);
        
        return actionParameters;
    }
    
    protected Vector setArrayMakePrimaryActionParameters() throws SOAPCallException
    {
        Vector actionParameters = new Vector();
        boolean hasData = false;
        
        for (int i = 0; i < m_parameters.length; i++)
        {
            if (m_parameters[i].equals("--secondary"))
            {
                // Works like detach, except that the flag becomes the key ttaarraymaster, so
                // --secondary h becomes ttaarraymaster h.
                m_parameters[i] = "ttaarraymaster";
            }
            else
            {
                hasData = true;
            }
            
            actionParameters.addElement(m_parameters[i]);
        }
        
        if (!hasData)
        {
            throw new SOAPCallException("Client.MandatoryDataMissing",
                                        new String[] { "--secondary" });
        }
        
        return actionParameters;
    }
    
    
    /***
     * 
     * Returns true if the arg at index idx (in args) is not the
     * last item in the array and is not an arg flag itself.
     * 
     */
    private boolean haveData(int idx, String args[])
    {
        // For args {--primary, h} and idx 0 this returns true. For {--primary, --secondary} or
        // {--primary} it returns false, because the next entry is a flag or is missing.
        if(idx + 1 >= args.length)
            return false;
        else if(args[idx+1].startsWith("--"))
            return false;
        else
            return true;
    }

    protected Vector setArrayListBackupPrimariesParameters() throws SOAPCallException
    {
        m_name = BaseActionMap.ARRAYLISTBACKUPPRIMARIES;
        m_actionMap = ActionMapCache.instance().getMapForObjectType("");
        
        Vector manArgs  = new Vector();
        Vector validArgs = new Vector();
        
        validArgs.addElement("--all");
        validArgs.addElement("--first");
        validArgs.addElement("--last");
        
        // No flags are mandatory, and only --all, --first and --last are listed.
        this.validateArguments(manArgs, validArgs, new String[]{});
        // An empty parameter list defaults to --all before the long-name conversion, so the
        // default is converted just like a flag given by the caller.
        if(this.m_parameters.length == 0)
            m_parameters = new String[]{"--all"};
        processArguments();
        
        Vector actionParams = new Vector();
        
        // Exactly one selector is allowed. With two, such as --first --last, the
        // InvalidCombination message lists the converted parameters, each followed by a space.
        if(m_parameters.length==1)
        {
            actionParams.addElement(m_parameters[0]);
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            
            for(int i = 0; i < m_parameters.length; i++)
                sb.append(m_parameters[i]).append(" ");

            throw new SOAPCallException("Client.InvalidCombination",
                    new String[] { sb.toString() });
        }
        
        return actionParams;
    }
    
    protected Vector setArrayAddBackupPrimaryParameters() throws SOAPCallException
    {
        m_name = BaseActionMap.ARRAYADDBACKUPPRIMARY;
        m_actionMap = ActionMapCache.instance().getMapForObjectType("");
        
        Vector manArgs  = new Vector();
        Vector validArgs = new Vector();

        // Both flags are mandatory for adding a backup primary.
        manArgs.addElement("--secondary");
        manArgs.addElement("--position");
        
        this.validateArguments(manArgs, validArgs, new String[]{});
        
        // OK - made it, so prep the params:
        Vector actionParams = new Vector();
        String position  = null;
        String secondary = null;
        
        // Values are collected by flag and added as secondary then position, whatever order
        // they were given in. The value is taken without
        // checking whether it is itself a flag.
        for(int i = 0; i < m_parameters.length; i++)
        {
            if(m_parameters[i].equals("--secondary"))
            {
                // A trailing --secondary with nothing after it fails here. A repeated flag keeps
                // its last value.
                if(m_parameters.length > (i+1))
                    secondary = m_parameters[i+1];
                else
                    throw new SOAPCallException("Client.MandatoryDataMissing",
                            new String[] { "--secondary" });
            }
            else if(m_parameters[i].equals("--position"))
            {
                if(m_parameters.length > (i+1))
                    position = m_parameters[i+1];
                else
                    throw new SOAPCallException("Client.MandatoryDataMissing",
                            new String[] { "--position" });
            }
        }
        
        // The result always has exactly two elements, secondary first and position second.
        actionParams.addElement(secondary);
        actionParams.addElement(position);
        
        return actionParams;
    }
    
    protected Vector setArrayRemoveBackupPrimaryParameters() throws SOAPCallException
    {
        m_name = BaseActionMap.ARRAYREMOVEBACKUPPRIMARY;
        m_actionMap = ActionMapCache.instance().getMapForObjectType("");

        Vector manArgs  = new Vector();
        Vector validArgs = new Vector();
        
        // Both flags are only optional to validateArguments, so the emptiness check after the loop
        // is what requires at least one of them.
        validArgs.addElement("--secondary");
        validArgs.addElement("--all");
        
        this.validateArguments(manArgs, validArgs, new String[]{});

        // OK - made it, so prep the params:
        Vector actionParams = new Vector();
        
        // Each --secondary value and each --all marker is appended in input order, so --all
        // --secondary h gives [all, h]. Repeated flags accumulate rather than replace one another.
        for(int i = 0; i < m_parameters.length; i++)
        {
            if(m_parameters[i].equals("--secondary"))
            {
                if(m_parameters.length > (i+1))
                    actionParams.addElement(m_parameters[i+1]);
                else
                    throw new SOAPCallException("Client.MandatoryDataMissing",
                            new String[] { "--secondary" });
            }
            else if(m_parameters[i].equals("--all"))
            {
                actionParams.addElement("all");
            }
        }
        
        // An empty result is reported as missing --secondary data.
        if(actionParams.size() == 0)
            throw new SOAPCallException("Client.MandatoryDataMissing",
                    new String[] { "--secondary" });
        
        return actionParams;
    }

    protected Vector setArrayEditBackupPrimaryParameters() throws SOAPCallException
    {
        m_name = BaseActionMap.ARRAYEDITBACKUPPRIMARY;
        m_actionMap = ActionMapCache.instance().getMapForObjectType("");

        Vector manArgs  = new Vector();
        Vector validArgs = new Vector();

        // Both the new position and the secondary are mandatory for an edit.
        manArgs.addElement("--position");
        manArgs.addElement("--secondary");
        
        this.validateArguments(manArgs, validArgs, new String[]{});

        // OK - made it, so prep the params:
        String newPosition  = null;
        String secondary    = null;
        
        // As in the add path, a flag with no following entry fails, a repeated flag keeps its last
        // value, and the value is not checked for being a flag.
        for(int i = 0; i < m_parameters.length; i++)
        {
            if(m_parameters[i].equals("--secondary"))
            {
                if(m_parameters.length > (i+1))
                    secondary = m_parameters[i+1];
                else
                    throw new SOAPCallException("Client.MandatoryDataMissing",
                            new String[] { "--secondary" });
            }
            else if(m_parameters[i].equals("--position"))
            {
                if(m_parameters.length > (i+1))
                    newPosition = m_parameters[i+1];
                else
                    throw new SOAPCallException("Client.MandatoryDataMissing",
                            new String[] { "--position" });
            }
        }
        
        Vector actionParams = new Vector();

        // The order secondary then position matches the add path.
        actionParams.addElement(secondary);
        actionParams.addElement(newPosition);
        
        return actionParams;
    }
    
    
    /**
     * 
     * Builds the primary and secondary credentials for an array join.
     * Missing primary credentials are taken from the password cache;
     * anything still missing raises Client.MandatoryDataMissing.
     * 
     */
    private AdminSoapCredentials buildCredentials(String primaryST,
                                                  String secondaryST,
                                                  String primaryCredUser,
                                                  String primaryCredPass,
                                                  String secondaryCredUser,
                                                  String secondaryCredPass) 
                                 throws SOAPCallException
    {
        StringBuilder sb = new StringBuilder();
        
        // The cache is consulted only when the primary user is null or empty, or the primary
        // password is null. If the cache returns a pair, both cached values replace the given
        // ones, including a user name that was supplied.
        if(primaryCredUser == null 
        || primaryCredUser.length() == 0
        || primaryCredPass == null)
        {
            // fall back to the cached credentials
            StringPair primaryCreds = getCredentials();
        
            if(primaryCreds!=null)
            {
                primaryCredUser = primaryCreds.getThirdTierUserName();
                primaryCredPass = primaryCreds.getPassword();
            }
            
            // Re-checked after the fallback: a null pair, or null or empty cached values, leave
            // the gaps. These are recorded rather than thrown at once.
            if(primaryCredUser == null || primaryCredUser.length() == 0)
                sb.append("--puser").append(" ");
            
            if(primaryCredPass == null)
                sb.append("--ppass").append(" ");
        }
        
        // Secondary credentials have no cache fallback. An empty password passes, since only null
        // counts as missing.
        if(secondaryCredUser == null || secondaryCredUser.length() == 0)
            sb.append("--suser").append(" ");
        
        if(secondaryCredPass == null)
            sb.append("--spass").append(" ");
        
        
        // All missing flags are reported together. For example, no --ppass and no --spass gives
        // the data "--ppass --spass ".
        if(sb.length() > 0)
            throw new SOAPCallException("Client.MandatoryDataMissing",
                    new String[] { sb.toString() });
        
        AdminSoapCredentials asc = new AdminSoapCredentials();
        
        // The primary host's credential is added before the secondary's.
        asc.addCredential(primaryST, primaryCredUser, primaryCredPass);
        asc.addCredential(secondaryST, secondaryCredUser, secondaryCredPass);
        
        return asc;
    }
    
    private StringPair getCredentials()
    {
        try
        {
            Hashtable  env = m_ctx.getEnvironment();

            // The auth agent is read from the context environment under java.naming.auth.agent and
            // asked for its names. The first name starting with .../_ens is used.
            IAuthAgent authAgent = (IAuthAgent) env.get("java.naming.auth.agent");
                                                
            // The cached array password lives under the _ens name
            String ensName = null;
            
            String names[] = authAgent.getNames(env);
            
            for(int i = 0; i < names.length; i++)
            {
                if(names[i].startsWith(".../_ens"))
                {
                    ensName = names[i];
                    break;
                }
            }

            if(ensName!=null)
            {
                // The cache entry's name is that _ens name followed by the components _service,
                // sco, tta, passcache and .../_array.
                CompositeName name = new CompositeName(ensName);
                
                name.add("_service"); 
                name.add("sco"); 
                name.add("tta");
                name.add("passcache");
                name.add(".../_array");
                
                return PasscacheRead.getCachedPassword(name);
            }
        } 
        catch (Exception e)
        {
        }
        // Any exception while reading the environment, the agent or the cache, as well as a
        // missing _ens name, ends in null, which buildCredentials treats as no cached credentials.
        return null;
    }
    
    
    /***
     * 
     * Strips a parameter of its leading '--'.  If the leading
     * characters don't match then return the parameter unchanged.
     * 
     */
    protected String stripValues(String param)
    {
        // For example, --secondary becomes secondary, while host1 is returned as is.
        if(param.startsWith("--"))
            return param.substring("--".length(), param.length());
        else
            return param;
    }


    
    
}
