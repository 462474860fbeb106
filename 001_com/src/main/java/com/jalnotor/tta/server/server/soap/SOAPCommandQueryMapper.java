/*
 * Handles the query command: mapCommand accepts only "uptime" as a working subcommand, marks
 * audit, billing and errlog as not implemented, and rejects anything else with
 * Client.NoCommandMatch. For uptime it records the QUERY_UPTIME name in m_name, and runCommand
 * later reads that name to dispatch to runQueryUptimeCommand, so mapCommand must have run first.
 * runQueryUptimeCommand picks one server or every array member from the array authority and writes
 * a "query" element, and writeUptime adds one "server" element per server with its role, state and
 * times.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.cid.common.TimeFormat;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.server.IServerStatus;
import com.jalnotor.tta.server.soapcommands.WebservicesReply;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Map the query subcommands to actions. Current commands include: audit, billing, errlog, and uptime.
 * SOAPCommandQueryMapper contains methods for executing <i>query</i> commands
 */
public class SOAPCommandQueryMapper extends SOAPCommandMapper
{
    public static final String QUERY_UPTIME = "uptime";
    
    /**
     * Constructor
     * 
     * @param command
     * @param subcommand
     * @param params
     * @throws SOAPCallException
     * @throws NamingException
     */

    public SOAPCommandQueryMapper(String command, String subcommand, String[] params) throws SOAPCallException,
        NamingException
    {
        super(command, subcommand, params);
    }
    
    /**
     * Loads the appropriate method for the query subcommand specified in the original command request
     * 
     * @throws SOAPCallException
     * @throws NamingException
     */
    protected void mapCommand() throws SOAPCallException, NamingException
    {
        if (m_subCommand.equals("audit"))
        {
            m_isImplemented = false;
        }
        else if (m_subCommand.equals("billing"))
        {
            m_isImplemented = false;
        }
        else if (m_subCommand.equals("errlog"))
        {
            m_isImplemented = false;
        }
        else if (m_subCommand.equals("uptime"))
        {
            // Uptime is answered directly rather than through an action map, so no map is required
            // and the parameter list stays empty; m_name is the marker runCommand checks.
            m_name = QUERY_UPTIME;
            m_requiresActionMap = false;
            m_actionParameters = new ArrayList();
        }
        else
        {
            throw new SOAPCallException("Client.NoCommandMatch", new String[] { m_command, m_subCommand });
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.jalnotor.tta.server.server.soap.SOAPCommandMapper#runCommand(com.jalnotor.tta.server.soapcommands.WebservicesReply)
     */
    public void runCommand(WebservicesReply reply) throws SOAPCallException
    {
        // For any other m_name nothing is written to the reply.
        if (m_name.equalsIgnoreCase(QUERY_UPTIME))
        {
            runQueryUptimeCommand(reply);
        }
    }
    
    protected void runQueryUptimeCommand(WebservicesReply reply) throws SOAPCallException
    {
        String[] servers = null;
        int count = 0;
        
        final String usage = "Client.MandatoryDataMissing";
        AbstractCollection mustHaveArgs = new ArrayList(2);
        mustHaveArgs.add("--server");
        mustHaveArgs.add("--format");
        // As in the other mappers, the second collection is the allowed set, so --server and
        // --format are the only options accepted and none is mandatory.
        validateArguments(EMPTY_ARGS, mustHaveArgs, EMPTY_DATA);
        
        String serverName = null;
        for (int cnt = 0; cnt < m_parameters.length; cnt++)
        {
            if (m_parameters[cnt].equals("--server"))
            {
                // A --server that is the last token has no value after it and is reported as
                // missing data; otherwise the next token is taken as the name, and a repeated
                // --server keeps the last one.
                if (cnt >= m_parameters.length - 1)
                {
                    throw new SOAPCallException(usage, new String[] { "--server" });
                }
                serverName = m_parameters[cnt + 1];
            }
        }
        
        // Get an array authority object for this call
        try
        {
            Hashtable environment = CCContextProvider.getTFNContextEnvironment();
            IArrayAuthority aa = ArrayAuthority.getInstance(environment);
            
            // If listing specific server...
            if (serverName != null)
            {
                
                // If the name has to tfn domain stuff on it, just get the
                // server name
                if (serverName.startsWith(".../_dns/"))
                {
                    // The role lookup and the reply use the bare host name, e.g. ".../_dns/host1"
                    // becomes "host1".
                    serverName = serverName.substring(".../_dns/".length());
                }
                
                // Check to make sure that the name is part of the array
                if (aa.getServerRole(serverName) == 0)
                {
                    // A role of 0 is treated as not belonging to the array, so an unknown server
                    // fails before any reply element is started.
                    throw new SOAPCallException("Client.NotInArray", new String[] { serverName });
                }
                servers = new String[1];
                servers[0] = serverName;
            }
            else
            // Listing all servers in array...
            {   
                servers = ArrayAuthority.getInstance(environment).getArrayMembers();
            }
            
            // Start writing results
            reply.startElement("query");
            // The size attribute equals the number of server elements written below, one per entry
            // in servers.
            reply.attribute("size", String.valueOf(servers.length));
            reply.element("time", (new Date()).toString());
            
            for (count = 0; count < servers.length; count++)
            {
                writeUptime(aa, reply, servers[count]);
            }
            
            reply.endElement("query");
        }
        catch (Exception e)
        {
            // SOAPCallExceptions such as Client.NotInArray are rethrown unchanged so their client
            // codes survive; any other failure, including IOException or NamingException from
            // writeUptime, is wrapped with its message.
            if (e instanceof SOAPCallException)
            {
                throw (SOAPCallException) e;
            }
            else
            {
                throw new SOAPCallException(e, e.getMessage());
            }
        }
    }
    
    /**
     * Write the uptime of the given server to the reply.
     * 
     * @param aa
     * @param reply
     * @param serverName
     * @throws SOAPCallException
     * @throws IOException
     * @throws NamingException
     */
    public void writeUptime(IArrayAuthority aa, WebservicesReply reply, String serverName) throws SOAPCallException,
        IOException, NamingException
    {
        Date startTime = null;
        Date stopTime = null;
        
        // Obtain service name
        Name remoteserver = BasicServerPolicy.getBasicServerPolicy().getTFNRemoteServiceRoot(serverName, "status");
        // The server element opened here is closed at the end on both the started and the stopped
        // paths, because the two naming failures are caught inside this method.
        reply.startElement("server");
        reply.attribute("server", serverName);
        
        // bit 1 of the server role marks the primary
        String bitMap = String.valueOf(aa.getServerRole(serverName));
        // The role is parsed back from its string form and only its lowest bit is tested, e.g.
        // role 3 gives 3 & 1 = 1 and "primary", role 2 gives 0 and "secondary".
        if (0 != (Integer.parseInt(bitMap) & 1))
        {
            reply.attribute("type", "primary");
        }
        else
        {
            reply.attribute("type", "secondary");
        }
        
        try
        {
            // The status object is looked up under the remote "status" root with "server"
            // appended; a communication failure or a missing name marks the server "stopped"
            // instead of failing the whole query.
            Object ob = CCContextProvider.resolveToObjectInTFN(remoteserver.add("server").toString());
            IServerStatus serverStatus = (IServerStatus) ob;
            
            reply.attribute("state", "started");
            
            startTime = serverStatus.getServerStartTime();
            stopTime = serverStatus.getServerStopTime();
            if (startTime != null)
            {
                // Uptime is the current time minus the start time in milliseconds, formatted by
                // TimeFormat; e.g. a start 90,000 ms ago passes 90000.
                reply.element("uptime", TimeFormat.format((new Date()).getTime() - startTime.getTime()));
                reply.element("starttime", startTime.toString());
            }
            if (stopTime != null)
            {
                reply.element("stoptime", stopTime.toString());
            }
        }
        catch (CommunicationException cE)
        {
            reply.attribute("state", "stopped");
        }
        catch (NameNotFoundException nnfE)
        {
            reply.attribute("state", "stopped");
        }
        reply.endElement("server");
    }
}
