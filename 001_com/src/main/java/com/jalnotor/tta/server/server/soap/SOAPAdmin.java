/*
 * Administrative SOAP commands backed by the shared SOAPController, which beenLoaded takes from
 * the server policy. listCommands and help describe registered processors as XML through
 * WebservicesReply. reloadCache and setVerboseFaults require admin permission on the caller's
 * connection, while reloadLoginBeans checks a SOAP session ID instead.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.soapcommands.WebservicesReply;

import java.util.Map;
import java.util.Set;

import javax.naming.directory.DirContext;

public class SOAPAdmin extends JServerComponentBean  implements ISOAPBean 
{
    private static final long serialVersionUID = -4976108315216818889L;
    
    /**
     * Transient, so after deserialization it stays null until beenLoaded runs again, and the
     * commands below need it set.
     */
    transient SOAPController controller;
    
    public SOAPAdmin()
    {
    
    }
    
    public void beenLoaded(IServerPolicy policy,DirContext dir) 
    {
        controller = policy.getSOAPController();
    }
    
    /**
     * Emits one processor element for each controller table entry whose key equals name, or for
     * every entry when name is "*". Keys must be Strings and values SOAPControlledElement. The
     * namespace attribute is written only on the first element emitted, and len is passed to each
     * element's listCache.
     */
    public String listCommands(SOAPConnectionInfo admin, String name, int len) throws SOAPCallException
    {
        Set entries = controller.table.entrySet();
        WebservicesReply reply = new WebservicesReply(false);
        String setupdate = "";
        boolean first = true;
        for (Object v : entries)
        {
            Map.Entry entry = (Map.Entry) v;
            
            String key = (String)entry.getKey();
            
            if (name.equals("*") || name.equals(key))
            {
                
                SOAPControlledElement se = (SOAPControlledElement)entry.getValue();
                reply.startElement("tta:processor");
                reply.attribute("name", key);
                reply.attribute("javaclass",se.bean.getClass().getName());
                if (first)
                {
                    
                    first = false;
                    reply.attribute("xmlns:tta", "\"http://xml.lorranix.com/2001/soapreply.xsd\"");
                }
                se.listCache(reply,len);
                reply.endElement("tta:processor");
            }
        }
        return reply.toString();
    }
    
    public void reloadCache(SOAPConnectionInfo admin) throws SOAPAccessException
    {
        if (admin.hasAdminPerms() == false)
        {
            throw new SOAPAccessException("Not admin");
        }
        controller.reloadCache();
    }
    
    /**
     * On success returns an empty response envelope; otherwise fails with the Client.NoAccess
     * fault code.
     */
    public String reloadLoginBeans(SOAPConnectionInfo admin, String id) throws SOAPCallException
    {
        if (WebtopSessionModel.getInstance().checkSOAPSessionId(id))
        {
            controller.reloadLoginBeans();
            
            WebservicesReply reply = new WebservicesReply();
            reply.startResponse();
            reply.endResponse();
            
            return reply.toString();
        }
        else
        {
            throw new SOAPCallException("Client.NoAccess");
        }
    }
    
    /**
     * Returns the level in force before the change, so a caller can restore it.
     */
    public int setVerboseFaults(SOAPConnectionInfo admin,int level) throws SOAPAccessException
    {
        if (admin.hasAdminPerms() == false)
        {
            throw new SOAPAccessException("Not admin");
        }
        int global = controller.getVerboseFaults();
        controller.setVerboseFaults(level);
        return global;
    }
    
    /**
     * Same as listCommands for the soapadmin entry alone, with len 3.
     */
    public String help(SOAPConnectionInfo admin) throws SOAPCallException
    {
        return listCommands(admin,"soapadmin",3);
    }
}
