package com.jalnotor.tta.soap.services.proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * 
 * Config of the SOAP extension, read from the servlet context init parameters:
 * connection details and the methods each bean is permitted to call.
 * 
 *
 */
public class SoapConfig
{
    private Logger LOG = Logger.getLogger(SoapConfig.class.getName());

    private static final String WEBSERVICES_PORT     = "webservicesport";
    private static final String WEBSERVICES_HOST     = "webserviceshost";
    private static final String WEBSERVICES_AUTHTYPE = "webservicesauthtype";
    private static final String WEBSERVICES_TIMEOUT  = "webservicestimeout";
    private static final String WEBSERVICES_BEANS    = "webservicesbeans";
  
	private int port;
    private String host;
    private String authType;
    private int timeout;
	private final HashMap<String, ArrayList<String>> permittedMethods = new HashMap<>();

	public void load(ServletContext context)
	{
	    try
        {
            // A missing or invalid port stops the load. A missing
            // parameter throws NumberFormatException here.
            port = Integer.parseInt(context.getInitParameter(WEBSERVICES_PORT));
        }
        catch (NumberFormatException e)
        {
            LOG.log(Level.SEVERE, "Unable to read SOAP configuration: {e} ", e);
            throw new IllegalStateException("Invalid " + WEBSERVICES_PORT, e);
        }
        try
        {
            timeout = Integer.parseInt(context.getInitParameter(WEBSERVICES_TIMEOUT));
        }
        catch (NumberFormatException e)
        {
            LOG.log(Level.WARNING, "Unable to read SOAP configuration: {e} ", e);
        }
	    host     = context.getInitParameter(WEBSERVICES_HOST);
	    authType = context.getInitParameter(WEBSERVICES_AUTHTYPE);
	    
	    //
	    // Each bean names a parameter listing its permitted methods
        //
        String[] beans = context.getInitParameter(WEBSERVICES_BEANS).trim().split("\\s*,\\s*");
	        
        for (String bean : beans)
        {
            ArrayList<String> methods = new ArrayList<>();
            // Spaces around the commas are dropped, so "a, b" stores "b".
            methods.addAll(Arrays.asList(context.getInitParameter(bean).trim().split("\\s*,\\s*")));
            permittedMethods.put(bean, methods);
        }
	}
	
	public boolean isPermitted(String bean, String method)
	{
	    ArrayList<String> authorisedMethods = permittedMethods.get(bean);
	    if (authorisedMethods != null)
	    {
	        // A bean with no entry is refused, the same as a method that is not listed.
	        return authorisedMethods.contains(method);
	    }
	    LOG.log(Level.FINE, "No permission to call {0}:{1}", new Object[]{bean, method});
        return false;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public String getAuthType()
    {
        return authType;
    }
	
	public int getPort()
    {
        return port;
    }

    public int getTimeout()
    {
        return timeout;
    }
}
