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
 * Map the print subcommands to actions. Current commands include: cancel, list, move, pause, resume, start, status,
 * and stop.
 */
public class SOAPCommandPrintMapper extends SOAPCommandMapper
{
    /* define the set of only those parameters allowed for print commands */
    private final static Collection<String> sm_PrintAllowedArgs;
    static
    {
        HashSet<String> printArgs = new HashSet<String>(7);
        printArgs.add("--all");
        printArgs.add("--jobid");
        printArgs.add("--person");
        printArgs.add("--server");
        sm_PrintAllowedArgs = Collections.unmodifiableCollection(printArgs);
    }
    
    /**
     * Constructor
     * 
     * @param command
     * @param subcommand
     * @param parms
     * @throws SOAPCallException
     * @throws NamingException
     */
    public SOAPCommandPrintMapper(String command, String subcommand, String[] parms) throws SOAPCallException,
        NamingException
    {
        super(command, subcommand, parms);
        
        // the status subcommand only needs a session
        if (m_subCommand.equals("status"))
        {
            // Overrides the level from the base constructor only for status.
            m_authLevel = "session";
        }
    }
    
    /**
     * Loads the appropriate method for the print subcommand specified in the original command request
     * 
     * @throws SOAPCallException
     * @throws NamingException
     */
    protected void mapCommand() throws SOAPCallException, NamingException
    {
        if (m_subCommand.equals("cancel"))
        {
            m_actionParameters = setPrintCancelParameters();
        }
        else if (m_subCommand.equals("list"))
        {
            m_actionParameters = setPrintListParameters();
        }
        else if (m_subCommand.equals("pause"))
        {
            m_isImplemented = false;
        }
        else if (m_subCommand.equals("move"))
        {
            m_isImplemented = false;
        }
        else if (m_subCommand.equals("start"))
        {
            m_isImplemented = false;
        }
        else if (m_subCommand.equals("resume"))
        {
            m_isImplemented = false;
        }
        else if (m_subCommand.equals("status"))
        {
            m_actionParameters = setPrintStatusParameters();
        }
        else if (m_subCommand.equals("stop"))
        {
            m_isImplemented = false;
        }
        else
        {
            throw new SOAPCallException("Client.NoCommandMatch", new String[] { m_command, m_subCommand });
        }
    }
    
    /**
     * Create the action parameters for the print status command.
     * 
     * @return
     * @throws SOAPCallException
     */
    protected List setPrintStatusParameters() throws SOAPCallException
    {
        m_name = BaseActionMap.PRINTSTATUS;
        Collection mustHaveArgs = new ArrayList(1);
        mustHaveArgs.add("--server");
        // The server list is passed as the allowed set, not as must-have, so --server is optional
        // here.
        validateArguments(EMPTY_ARGS, mustHaveArgs, EMPTY_DATA);

        ArrayList printList = new ArrayList();
        // The command is queued on m_actionCommandVector; the returned list stays empty.
        SOAPActionCommand cmd = new SOAPActionCommand(getActionMap(), m_name, getActionParameters(printList));
        cmd.setObjectName("printstatus");
        if (m_actionCommandVector == null)
        {
            m_actionCommandVector = new ArrayList();
        }
        m_actionCommandVector.add(cmd);
        return printList;
    }
    
    /**
     * Create the search parameters for the print list and print cancel commands.
     * 
     * @param doCancel
     * @return
     * @throws SOAPCallException
     */
    protected List setPrintParameters(boolean doCancel) throws SOAPCallException
    {
        m_name = BaseActionMap.SEARCH;
        int count = 0;
        List servers = getArrayServers();
        String key = null;
        SOAPActionCommand cmd = null;
        
        validateArguments(EMPTY_ARGS, sm_PrintAllowedArgs, EMPTY_DATA);
        
        // validate optional filtering expressions
        String subFilter = "";
        int cnt = 0;
        String personFilter = "";
        int personCnt = 0;
        for (count = 0; count < m_parameters.length; count++)
        {
            if (m_parameters[count].equals("--jobid"))
            {
                // Consumes every value up to the next "--" key, then count-- steps back so the
                // outer loop's increment lands on that key.
                while ((++count < m_parameters.length) && !(m_parameters[count].startsWith("--")))
                {
                    subFilter = subFilter.concat("(scottaprintfilename=" + escapeFilterValue(m_parameters[count]) + ")");
                    cnt++;
                }
                count--;
            }
            // Checks run in sequence on the same index so one pass can handle consecutive options.
            if (m_parameters[count].equals("--person"))
            {
                while ((++count < m_parameters.length) && !(m_parameters[count].startsWith("--")))
                {
                    personFilter = personFilter.concat("(scottaprintusername=" + escapeFilterValue(m_parameters[count]) + ")");
                    personCnt++;
                }
                count--;
            }
            if (m_parameters[count].equals("--server"))
            {
                // User overides the default list and specifies list of servers.
                servers = new ArrayList();
                while ((++count < m_parameters.length) && !(m_parameters[count].startsWith("--")))
                {
                    servers.add(m_parameters[count]);
                }
                count--;
            }
        }
        // Several values of one option are OR-ed, e.g. two job ids give "(|(a)(b))"; a single value is used as
        // is inside the outer AND.
        if (cnt > 1)
        {
            subFilter = "(|" + subFilter + ")";
        }
        if (personCnt > 1)
        {
            personFilter = "(|" + personFilter + ")";
        }
        subFilter = subFilter.concat(personFilter);
        
        ArrayList args = new ArrayList();
        args.add("dn");
        args.add(".../_service/sco/tta/views");
        
        args.add("com.jalnotor.tta.admin.FILTER");
        // Index 3 holds the filter and is overwritten per server; the args list is reused for
        // every command.
        args.add(""); // filled in per server below
        
        args.add("com.jalnotor.tta.admin.SCOPE");
        args.add("SUBTREE_SCOPE");
        
        args.add("com.jalnotor.tta.admin.COUNTLIM");
        args.add("0");
        
        args.add("com.jalnotor.tta.admin.TIMELIM");
        args.add("0");
        
        args.add("com.jalnotor.tta.admin.ATTRS");
        args.add("null");
        
        args.add("com.jalnotor.tta.admin.RETOBJ");
        args.add("true");
        
        args.add("com.jalnotor.tta.admin.DEREF");
        args.add("false");
        
        args.add("com.jalnotor.tta.admin.CONTEXT"); // can't forget to add the context
        args.add(m_ctx);
        
        // create printjob command for each server
        for (count = 0; count < servers.size(); count++)
        {
            key = "(&(objectclass=scottaprintjob)(scottaprinttfnname=.../_dns/"
                    + escapeFilterValue(String.valueOf(servers.get(count)))
                    + "/_service/sco/tta/print/*)"; // replace previous name with new one
            if (subFilter.length() > 0)
            {
                key = key.concat(subFilter);
            }
            key = key.concat(")");
            args.set(3, key);
            
            cmd = new SOAPActionCommand(getActionMap(), m_name, getActionParameters(args));
            cmd.setObjectName("printjob");
            if (doCancel)
            {
                cmd.setPrintCancel(true);
            }
            if (m_actionCommandVector == null)
            {
                m_actionCommandVector = new ArrayList();
            }
            m_actionCommandVector.add(cmd);
        }
        // Returns args with the last server's filter still at index 3; the real work is in the
        // queued commands.
        return args;
    }
    
    /**
     * Escapes the characters that would change the structure of an LDAP filter. '*' is kept so wildcards still work.
     * 
     * @param value
     * @return
     */
    private static String escapeFilterValue(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                // Backslash is escaped along with the parentheses so a value cannot open a new
                // filter clause.
                case '\\':
                    sb.append("\\5c");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Create the parameters for the print list command.
     * 
     * @return
     * @throws SOAPCallException
     */
    protected List setPrintListParameters() throws SOAPCallException
    {
        return setPrintParameters(false);
    }
    
    /**
     * Create the parameters for the print cancel command.
     * 
     * @return
     * @throws SOAPCallException
     */
    protected List setPrintCancelParameters() throws SOAPCallException
    {
        return setPrintParameters(true);
    }
}
