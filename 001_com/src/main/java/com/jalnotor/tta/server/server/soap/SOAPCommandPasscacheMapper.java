package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.naming.NamingException;

/**
 * Maps the passcache subcommands (delete, list, new, sync) to actions; edit is recognised but
 * flagged as not implemented.
 */
public class SOAPCommandPasscacheMapper extends SOAPCommandMapper
{
    /* define the set of only those parameters allowed for each type of command */
    private final static Collection<String> sm_DeleteAllowedArgs;
    private final static Collection<String> sm_ListAllowedArgs;
    private final static Collection<String> sm_NewAllowedArgs;
    
    /**
     * Sets are wrapped unmodifiable so the shared static allow-lists cannot be changed by any
     * mapper instance.
     */
    static
    {
        HashSet<String> deleteArgs = new HashSet<String>(7);
        deleteArgs.add("--anon");
        deleteArgs.add("--ldap");
        deleteArgs.add("--person");
        deleteArgs.add("--resource");
        sm_DeleteAllowedArgs = Collections.unmodifiableCollection(deleteArgs);
    }
    
    static
    {
        HashSet<String> listArgs = new HashSet<String>(13);
        listArgs.add("--anon");
        listArgs.add("--ldap");
        listArgs.add("--ldap_pw");
        listArgs.add("--person");
        listArgs.add("--resource");
        listArgs.add("--resuser");
        listArgs.add("--format");
        sm_ListAllowedArgs = Collections.unmodifiableCollection(listArgs);
    }
    
    static
    {
        HashSet<String> newArgs = new HashSet<String>(7);
        newArgs.add("--person");
        newArgs.add("--anon");
        newArgs.add("--ldap");
        newArgs.add("--type");
        sm_NewAllowedArgs = Collections.unmodifiableCollection(newArgs);
    }
    
    public SOAPCommandPasscacheMapper(String command, String subcommand, String[] args) throws SOAPCallException, 
        NamingException
    {
        super(command, subcommand, args);
    }
    
    /**
     * Use this method to set the authorization level needed to execute the action. 'session' for user role, 'read' for
     * read role and 'write' for write role.
     */
    @Override
    public void setRoleRequirements()
    {
        // Only list lowers the requirement to read; every other subcommand keeps whatever level
        // the base class set.
        if (m_subCommand.equals("list"))
        {
            m_permission = "read";
        }
    }
    
    /**
     * Sets the appropriate verb for the delete, list, new and sync subcommands and calls their respective handler
     * methods
     * 
     * @throws SOAPCallException
     * @throws NamingException
     */
    @Override
    protected void mapCommand() throws SOAPCallException, NamingException
    {
        // check for specific subcommand
        if (m_subCommand.equals("delete"))
        {
            m_actionParameters = setPasscacheDeleteParameters();
        }
        else if (m_subCommand.equals("edit"))
        {
            m_isImplemented = false;
        }
        else if (m_subCommand.equals("list"))
        {
            m_actionParameters = setPasscacheListParameters();
        }
        else if (m_subCommand.equals("new"))
        {
            m_actionParameters = setPasscacheNewParameters();
        }
        else if (m_subCommand.equals("sync"))
        {
            m_actionParameters = setPasscacheSyncParameters();
        }
        else
        {
            // Any subcommand not listed above is rejected here, so adding a subcommand needs a new
            // branch in this chain.
            throw new SOAPCallException("Client.NoCommandMatch", new String[] { m_command, m_subCommand });
        }
    }
    
    /**
     * creates the action parameters for the passcache sync command
     * 
     * @return
     * @throws SOAPCallException
     */
    protected List setPasscacheSyncParameters() throws SOAPCallException
    {
        m_name = BaseActionMap.PASSCACHESYNC;
        String keySuffix = "";
        return super.processArguments(keySuffix, null);
    }
    
    /**
     * creates the action parameters for the passcache delete command
     * 
     * @return
     * @throws SOAPCallException
     */
    protected List setPasscacheDeleteParameters() throws SOAPCallException
    {
        String[] useAllArgs = null;
        List conditionalParms = null;
        int sizeOfConditional = 0;
        m_name = BaseActionMap.PASSCACHEDELETE;
        
        // only the anon, ldap, person and resource arguments are allowed
        // ensure only valid arguments are present
        Collection mustHaveArgs = new ArrayList(1);
        // "*" is passed as the must-have set; what it means is decided by validateArguments in the
        // base class.
        mustHaveArgs.add("*");
        validateArguments(mustHaveArgs, sm_DeleteAllowedArgs, EMPTY_DATA);
        
        // check for required attribute for the command (in this case there is none)
        ArrayList attributeList = new ArrayList();
        String attributeKey = "*configlist"; // build attribute key for edit, new, and delete command
        
        // validate conditional arguments for each command and set extra parms
        conditionalParms = validateConditionalArguments(false, false);
        // Assignment and test in one step; when no conditional arguments remain, useAllArgs stays
        // null and null is added as the second element.
        if ((sizeOfConditional = conditionalParms.size()) > 0)
        {
            useAllArgs = new String[sizeOfConditional];
            conditionalParms.toArray(useAllArgs);
        }
        // The returned list is always two elements: the "*configlist" key, then the argument array
        // or null.
        attributeList.add(attributeKey);
        attributeList.add(useAllArgs);
        return attributeList;
    }
    
    /**
     * creates the action parameters for the passcache list command
     * 
     * @return
     * @throws SOAPCallException
     */
    protected List setPasscacheListParameters() throws SOAPCallException
    {
        String[] useAllArgs = null;
        List conditionalParms = null;
        int sizeOfConditional = 0;
        m_name = BaseActionMap.PASSCACHELIST;
        
        // ensure only valid arguments are present
        validateArguments(EMPTY_ARGS, sm_ListAllowedArgs, EMPTY_DATA);
        
        // check for required attribute for the command (in this case there is none)
        ArrayList attributeList = new ArrayList();
        String attributeKey = "*configlist"; // build attribute key for edit, new, and delete command
        
        // validate conditional arguments for each command and set extra parms
        conditionalParms = validateConditionalArguments(true, false);
        if ((sizeOfConditional = conditionalParms.size()) > 0)
        {
            useAllArgs = new String[sizeOfConditional];
            conditionalParms.toArray(useAllArgs);
        }
        attributeList.add(attributeKey);
        attributeList.add(useAllArgs);
        return attributeList;
    }
    
    /**
     * creates the action parameters for the passcache new command
     * 
     * @return
     * @throws SOAPCallException
     */
    protected List setPasscacheNewParameters() throws SOAPCallException
    {
        String[] useAllArgs = null;
        List conditionalParms = null;
        int sizeOfConditional = 0;
        m_name = BaseActionMap.PASSCACHEMODIFY;
        
        // The following arguments are mandatory for the new command
        Collection mustHaveArgs = new HashSet(7);
        mustHaveArgs.add("--resuser");
        mustHaveArgs.add("--resource");
        mustHaveArgs.add("--respass");
        
        // ensure only valid arguments are present
        validateArguments(mustHaveArgs, sm_NewAllowedArgs, EMPTY_DATA);
        
        // check for required attribute for the command (in this case there is none)
        ArrayList attributeList = new ArrayList();
        String attributeKey = "*configlist"; // build attribute key for edit, new, and delete command
        
        // validate conditional arguments for each command and set extra parms
        conditionalParms = validateConditionalArguments(false, true);
        if ((sizeOfConditional = conditionalParms.size()) > 0)
        {
            useAllArgs = new String[sizeOfConditional];
            conditionalParms.toArray(useAllArgs);
        }
        attributeList.add(attributeKey);
        attributeList.add(useAllArgs);
        return attributeList;
    }
    
    /**
     * For deployers the passcache operations have combination of arguments that are allowed. Implement that logic here.
     * Strip out the leading "--" from the option key
     * 
     * @param isListCommand
     * @param isNewCommand
     * @return
     * @throws SOAPCallException
     */
    protected List validateConditionalArguments(boolean isListCommand, boolean isNewCommand) throws SOAPCallException
    {
        int anonLdapPw = 0;
        int person = 0;
        int resource = 0;
        int resuser = 0;
        int format = 0;
        int personValue = 0;
        int resourceValue = 0;
        int resuserValue = 0;
        String formatValue = null;
        StringBuilder sBuffer = new StringBuilder();
        List outArgs = new ArrayList();
        
        // m_parameters is rewritten in place: keys lose their leading "--", so later code that
        // looks for "--" keys in it will no longer find them.
        for (int argNum = 0; argNum < m_parameters.length; argNum++)
        {
            // Flag the appearances of each
            if (m_parameters[argNum].equals("--anon") || m_parameters[argNum].equals("--ldap")
                    || m_parameters[argNum].equals("--ldap_pw") || m_parameters[argNum].equals("--person"))
            {
                // Records which identity options were given so the combination error can name them
                // all.
                sBuffer.append(m_parameters[argNum]).append(" ");
                anonLdapPw++;
            }
            if (m_parameters[argNum].equals("--person"))
            {
                person = 1;
            }
            if (m_parameters[argNum].equals("--resource"))
            {
                resource = 1;
            }
            if (m_parameters[argNum].equals("--resuser"))
            {
                resuser = 1;
            }
            if (m_parameters[argNum].equals("--format"))
            {
                format = 1;
            }
            
            // strip the "--" from the key
            if (m_parameters[argNum].startsWith("--"))
            {
                m_parameters[argNum] = m_parameters[argNum].substring(2);
            }
            // and check if its data
            else if (outArgs.size() > 0)
            {
                String lastArg = outArgs.get(outArgs.size() - 1).toString();

                // keep track of the value after the needle (e.g. person, resource, resuser)
                if ("--person".endsWith(lastArg))
                {
                    personValue = 1;
                }
                else if ("--resource".endsWith(lastArg))
                {
                    resourceValue = 1;
                }
                else if ("--resuser".endsWith(lastArg))
                {
                    resuserValue = 1;
                }
                else if ("--format".endsWith(lastArg))
                {
                    // The format value is captured but not added to outArgs; it selects the format
                    // rows added at the end instead.
                    formatValue = m_parameters[argNum];
                    continue;
                }
            }
            else
            {
                throw new SOAPCallException("Client.InvalidData", new String[] { m_parameters[argNum], "" });
            }
            outArgs.add(m_parameters[argNum]);

        } // end for
        // With new, none of the four identity options given is an error listing all four.
        if (isNewCommand && anonLdapPw == 0)
        {
            StringBuilder sb = new StringBuilder("--person");
            sb.append(", ").append("--anon");
            sb.append(", ").append("--ldap");
            sb.append(", ").append("--ldap_pw");
            throw new SOAPCallException("Client.MandatoryDataMissing", new String[] { sb.toString() });
        }
        // More than one identity option is never allowed, e.g. "--anon --ldap" fails with "--anon
        // --ldap " in the message.
        if (anonLdapPw > 1)
        {
            throw new SOAPCallException("Client.InvalidCombination", new String[] { sBuffer.toString() });
        }
        // A flag given without a following value fails, e.g. "--person" as the last argument.
        if (person != 0 && personValue == 0)
        {
            throw new SOAPCallException("Client.MandatoryDataMissing", new String[] { "--person" });
        }
        if (resource != 0 && resourceValue == 0)
        {
            throw new SOAPCallException("Client.MandatoryDataMissing", new String[] { "--resource" });
        }
        if (resuser != 0 && resuserValue == 0)
        {
            throw new SOAPCallException("Client.MandatoryDataMissing", new String[] { "--resuser" });
        }
        if (isListCommand)
        {
            if (format != 0 && formatValue == null)
            {
                throw new SOAPCallException("Client.MandatoryDataMissing", new String[] { "--format" });
            }
            // text is the default format
            if (formatValue == null || formatValue.equals("text"))
            {
                outArgs
                        .add("Passcache | NameOnly | SingleValue | AttributeStripper | FlatTree | AttributeName | SimpleText | text");
            }
            else if (formatValue.equals("xml"))
            {
                outArgs.add("Passcache | NameOnly | AttributeStripper | Tree | AttributeName");
                outArgs.add("scottapasscacheuid | scottapasscacheresource | passcacheperson");
            }
            else
            {
                throw new SOAPCallException("Client.InvalidData", new String[] { formatValue, "--format" });
            }
        }
        return outArgs;
    }
}
