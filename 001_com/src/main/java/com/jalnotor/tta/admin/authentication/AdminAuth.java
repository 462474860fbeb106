/*
 * Keeps one process-wide admin identity. A single instance is created lazily under the class lock
 * and registered with Persistence. The user name is filled in by the first call that finds it
 * null, either from the bootstrap TFN user on read or from setUserName; the code here never writes
 * it again after that. The auth agent is chosen from the lorranix.config.access system property.
 */
package com.jalnotor.tta.admin.authentication;

import com.jalnotor.cid.common.Persistence;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.common.config.BootstrapValues;

public class AdminAuth 
{
    private static AdminAuth adminAuth = null;

    private String userName;
    private IAuthAgent authAgent;

    protected AdminAuth() {}

    public static AdminAuth instance() 
    {       
	synchronized (AdminAuth.class) 
	{
	    if (adminAuth == null) 
	    {
		adminAuth = new AdminAuth();
		Persistence.add(adminAuth);
	    }
	}

	return adminAuth;
    }
   
    public String userName() 
    {    
	// The value read before the lock is always replaced inside the block, so the caller gets the
	// name seen under the lock.
	String name = userName;

	synchronized (this) 
	{
	    if (userName == null) 
	    {
		userName = BootstrapValues.instance().getTFNUser();
	    }

	    name = userName;
	}

	return name;
    }

    public void setUserName(String newUserName) 
    {     

	synchronized (this) 
	{
	    if (userName == null) 
	    {
		userName = newUserName;
	    }
	}

	// The login is logged for the argument even when an earlier name was kept and this one was
	// ignored.
	AdminAuthLogPolicy.POLICY.loggedInAsUser(newUserName);
    }

    public IAuthAgent getAuthAgent() 
    {	
	return getAuthAgent(null);
    }

    public IAuthAgent getAuthAgent(AdminSoapCredentials credentials) 
    {	   
	String access = (String)System.getProperties().get("lorranix.config.access");

	// With access "server", a new SOAP agent is built on every call and replaces any earlier
	// agent. Otherwise the first agent created is reused, and a command-line agent is built only
	// if none exists yet.
	if (access != null && access.equals("server")) 
	{
	    authAgent =  new AdminSoapAuthAgent(credentials);
	}

	if (authAgent == null) 
	{
	    authAgent = new AdminCommandLineAuthAgent();
	}

	return authAgent;
    }
}
