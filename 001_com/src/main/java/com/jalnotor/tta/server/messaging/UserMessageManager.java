/*
 * Only the per-locale message lookup and the cache-backed config read do any work here; send,
 * resend, set, clear, alert, the no-argument reads and the provider lookup all throw what
 * unsupported() returns. getMessageAttributes(String) looks up the array message and then the
 * server message for one locale, each in its own try. A message's body, timestamp and locale go
 * into the shared result only when its enabled flag is "1". getConfigAttributes answers from
 * getFromCache instead of a data provider.
 */
package com.jalnotor.tta.server.messaging;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.data.DataAccessException;
import com.jalnotor.tta.server.data.DataProvider;

import java.util.Hashtable;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Read-only message manager that serves the enabled array and server
 * message attributes for a locale from the cache.
 *
 */

public class UserMessageManager extends MessageManager
{
    public UserMessageManager()
	throws NamingException
    {
	super();
    }
    
    public UserMessageManager(Hashtable env)
	throws NamingException
    {
	super(env);
    }

    public void sendMessage(Attributes attributes)
	throws NamingException, ConfigException, DataAccessException
    {
	throw unsupported();
    }
    
    public void resendMessage()
	throws NamingException, ConfigException, DataAccessException
    {
	throw unsupported();
    }
    
    public void setMessageAttributes(Attributes attributes)
	throws NamingException, ConfigException, DataAccessException
    {
	throw unsupported();
    }
    
    public void clearMessage(Attributes attributes)
	throws DataAccessException, NamingException, ConfigException
    {
	throw unsupported();
    }

    public Attributes getAllMessageAttributes()
	    throws DataAccessException, NamingException, ConfigException
    {
	throw unsupported();
    }
    
    public Attributes getMessageAttributes()
        throws NamingException, ConfigException, DataAccessException 
    {
	throw unsupported();
    }


    /**
     * Returns an empty set when neither message exists or is enabled. For example, with the array
     * message enabled as "1" and the server message enabled as "0", the result holds only
     * arraymessage-body, arraymessage-timestamp and arraymessage-locale.
     */
    public Attributes getMessageAttributes( String localeString ) 
	throws NamingException, ConfigException, DataAccessException
    {
	Attributes resultAttributes = new BasicAttributes();

	try { // Array message
	    Attributes result = getMessageAttributes("arraymessage", 
	                                new String[] {localeString}, null);
	    String prefix = "lorranix-config-arraymessage-";
	    Attribute enabled = result.get(prefix + "enabled");
	    // Only the first value of the enabled attribute counts, and it must be exactly the string
	    // "1". A missing or empty attribute, or a value such as "true", leaves this message out.
	    if ((enabled!=null)
		&& (enabled.size() > 0)
		&& (enabled.get().toString().equals("1"))) {
		// Strips "lorranix-config" so the result carries names such as "arraymessage-body" and
		// "arraymessage-timestamp", matching the "arraymessage-locale" key added below.
		resultAttributes.put(stripPrefix("lorranix-config", result.get(prefix +"body")));
		resultAttributes.put(
				     stripPrefix("lorranix-config", result.get(prefix+ "timestamp")));
		resultAttributes.put("arraymessage-locale", localeString);
	    }

	}
	catch (NameNotFoundException ex) {} //Ignore
	
	
	try { //Server message
	    Attributes result = getMessageAttributes("servermessage",
                            		new String[] {localeString}, null);
	    String prefix = "lorranix-config-servermessage-";
	    Attribute enabled = result.get(prefix + "enabled");
	    if ((enabled!=null)
		&& (enabled.size() > 0)
		&& (enabled.get().toString().equals("1"))) {
		resultAttributes.put(stripPrefix("lorranix-config", result.get(prefix +"body")));
		resultAttributes.put(
				     stripPrefix("lorranix-config", result.get(prefix+ "timestamp")));
		resultAttributes.put("servermessage-locale", localeString);
	    }
	    
	}
	catch (NameNotFoundException ex) {} //Ignore
	
	return resultAttributes;

    }
    
    protected Attributes getConfigAttributes(String id, String [] attributeNames, String scope)
		    throws NamingException, ConfigException, DataAccessException {
    	// A missing cache entry for the id becomes NameNotFoundException, the same type that
    	// getMessageAttributes(String) catches and ignores.
    	Attributes localeAttributes = getFromCache(id);
    	if (localeAttributes==null)
    		throw new NameNotFoundException();
    	if (attributeNames==null) {
    		// A null name list asks for every attribute, and a clone is returned so the cached set
    		// itself is not handed to the caller.
    		return (Attributes)localeAttributes.clone();
    	} else {
    		Attributes result = new BasicAttributes();
    		// Requested names that are absent from the cache are skipped, so the result can be
    		// smaller than the list or even empty. A name listed twice yields one entry because
    		// put replaces by id.
    		for(String attributeName : attributeNames) {
			Attribute a = localeAttributes.get(attributeName);
			if (a!=null) 
				result.put(a);
    		}
    		return result;
    	}
    }
    

    public void sendAlert(String configRoot, Attributes messageAttributes) {
	throw unsupported();
    }
    
    @Override
    protected DataProvider<String, Attributes> getConfigProvider(String configId)
	throws DataAccessException, ConfigException
    {
    	throw unsupported();
    }


}
