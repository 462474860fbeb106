package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.common.soap.SOAPCallException;

import javax.naming.NamingException;

/**
 * Map the restart subcommands to actions. Current commands include: warm, kill, force, and quiet.
 */

public class SOAPCommandRestartMapper extends SOAPCommandMapper
{
    /**
     * Constructor
     * 
     * @param command
     * @param subcommand
     * @param parms
     * @throws SOAPCallException
     * @throws NamingException
     */

    public SOAPCommandRestartMapper(String command, String subcommand, String[] parms) throws SOAPCallException,
        NamingException
    {
        super(command, subcommand, parms);
    }
    
    /**
     * Loads the appropriate method for the restart subcommand specified in the original command request
     * 
     * @throws SOAPCallException
     * @throws NamingException
     */
    protected void mapCommand() throws SOAPCallException, NamingException
    {
        // Every restart subcommand is recognised but not implemented; anything else is rejected.
        if (m_subCommand.equals("warm"))
        {
            m_isImplemented = false;
        }
        else if (m_subCommand.equals("force"))
        {
            m_isImplemented = false;
        }
        else if (m_subCommand.equals("kill"))
        {
            m_isImplemented = false;
        }
        else if (m_subCommand.equals("quiet"))
        {
            m_isImplemented = false;
        }
        else
        {
            throw new SOAPCallException("Client.NoCommandMatch", new String[] { m_command, m_subCommand });
        }
    }
}
