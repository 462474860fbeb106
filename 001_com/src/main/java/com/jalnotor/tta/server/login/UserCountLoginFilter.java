/*
 * Login filter that vetoes a new login once the webtop session count reaches the configured
 * maximum, attaching a message localized for the client.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.tta.common.soap.ResourceManager;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;

import java.io.UnsupportedEncodingException;

import javax.naming.directory.DirContext;

public class UserCountLoginFilter extends JServerComponentBean implements ILoginFilter 
{

	private static final long serialVersionUID = 6786239102467685036L;
	/**
	 * Each construction reassigns the static ResourceManager that all instances share.
	 */
	public UserCountLoginFilter()
    {
        resources = ResourceManager.getResourceManager();
    }

    public void filter(DirContext currentCtx, ILoginCtx loginCtx, LoginResult result, IServerPolicy config)
	{
	    int maxInstances = config.getMaxWebtopSessions();
	    IWebtopSessionModel model = WebtopSessionModel.getInstance();
	    // Below the limit the result is left untouched; at or over it, as with 50 sessions and a
	    // maximum of 50, the login is vetoed.
	    if (model.getNumberOfSessions() < maxInstances)
	    {
	        return;
	    }
	
	    LoginLogPolicy.POLICY.maxWebtopSessionsReached(maxInstances);
	    
	
	    try
	    {
	        String errorMessage = resources.getResource("Server.MaxInstances",loginCtx.getClientLocale());            
	        // Re-reads the UTF-8 bytes as ISO-8859-1, one char per byte, so a character that takes
	        // two bytes becomes two chars in the message.
	        errorMessage = new String(errorMessage.getBytes("UTF-8"),"ISO-8859-1");
	        result.setExtendedError(errorMessage);
	    }
	    catch (UnsupportedEncodingException e)
	    {
	        // If the conversion fails, the error is logged and the login is still vetoed, without
	        // an extended message.
	        LoginLogPolicy.POLICY.loginFilterErrorMessage(this, e); 
	    }
	    result.vetoLogin();
	}

    private static ResourceManager resources;
}
