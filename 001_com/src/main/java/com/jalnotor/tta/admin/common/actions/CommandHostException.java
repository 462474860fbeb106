package com.jalnotor.tta.admin.common.actions;

/**
 * Exception raised by a command when processing multiple hosts, carrying the
 * host that caused the problem.
 * 
 */
public class CommandHostException extends CommandException
{
    private static final long serialVersionUID = 9134636302751914327L;

    private String m_strBadHost;

    /**
     * When you only have one bad host
     * 
     * @param msg The message.
     * @param badhost The one host that is suspicious.
     */
    public CommandHostException (String msg, String badhost)
    {
        super (msg);
        m_strBadHost = badhost;
    }

    /**
     * Returns the host given at construction, which may be null.
     */
    public String getBadHost ()
    {
        return m_strBadHost;
    }
}
