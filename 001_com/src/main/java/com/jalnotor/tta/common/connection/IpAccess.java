/*
 * Decides how an incoming connection is handled by checking it against text filter rules of the
 * form local:remote:action, and says whether a connection counts as privileged. doIpAccessAction
 * parses each rule with getValuesFromPattern into an IPFilterData, picks address or host-name
 * matching per side with isStringIPAddress, and returns the action of the first rule whose two
 * patterns both match. isPrivilegedConnection stands apart and combines the port range with
 * loopback and same-host checks.
 */
package com.jalnotor.tta.common.connection;

import com.jalnotor.cid.common.Match;
import com.jalnotor.cid.common.StringSplitter;
import com.jalnotor.cid.common.StringUtils;
import com.jalnotor.jndi.provider.junction.HostJunctionContext;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class IpAccess
    implements IFilterValues
{
    public static int doIpAccessAction(
        InetAddress localAddress, InetAddress remoteAddress, Iterator<String> patterns,
        List<String> tempInvalidRules)
    {
        // Missing addresses or no rule iterator yield ACTION_DEFAULT without touching
        // tempInvalidRules.
        if (localAddress == null || remoteAddress == null || patterns == null)
        {
            return IFilterValues.ACTION_DEFAULT;
        }

        boolean isLocalIP  = false;
        boolean isRemoteIP = false;
        
        boolean match = false;
        int actionValue = IFilterValues.ACTION_DEFAULT;
        
        // Stops at the first rule whose local and remote patterns both match, so rule order
        // decides; with no match, or no rules, the result stays ACTION_DEFAULT.
        while ((patterns.hasNext()) && (match == false) )
        {
            boolean localMatch = false;
            boolean remoteMatch = false;
            
            String localPattern  = null;
            String remotePattern = null;
            
            String ruleText = patterns.next();
            
            IPFilterData ruleData = null;
            
            // break up and get values
            if ((ruleData = getValuesFromPattern(ruleText)) == null)
            {
                // invalid
                tempInvalidRules.add(ruleText);
                // Malformed rules are collected for the caller and skipped, so tempInvalidRules
                // must be non-null whenever one occurs.
                continue;
            }
            
            if (isStringIPAddress(ruleData.getLocalPattern()))
            {
                // need to compare with host Address
                localMatch = Match.matchGlobCaseless(ruleData.getLocalPattern(), localAddress.getHostAddress());
            }
            else
            {
                
                // either host name or *
                localMatch = Match.matchGlobCaseless(ruleData.getLocalPattern(), localAddress.getHostName());
            }
            
            if (isStringIPAddress(ruleData.getRemotePattern()))
            {
                // need to compare with host Address
                remoteMatch = Match.matchGlobCaseless(ruleData.getRemotePattern(), remoteAddress.getHostAddress());
            }
            else
            {   
                // either host name or *
                remoteMatch = Match.matchGlobCaseless(ruleData.getRemotePattern(), remoteAddress.getHostName());
            }
            
            if ((remoteMatch) && (localMatch))
            {
                match = true;
                actionValue = ruleData.getActionValue();
            }           
        }

        return actionValue;
    }
    
    
    /**
     * @param local
     * @param remote
     * @param actionValue
     * @param port
     * @return true if the connection comes from a privileged port on the local host
     */
    public static boolean isPrivilegedConnection( 
        InetAddress local, InetAddress remote, 
        int actionValue, int port)
    {
        
        // Ports outside 1 to 1023 are never privileged, whatever the addresses.
        if ((port < PRIVILEDGE_PORT_LOWEST) ||
            (port > PRIVILEDGE_PORT_HIGHEST) )
        {
            // Can't be less than one, or greater than 1023
            return false;
        }
        
        try
        {
            // Check whether we are from an alias host of the local host
            InetAddress localHost = InetAddress.getByName("127.0.0.1");
            
            // Either end being the IPv4 loopback address counts as local.
            if (remote.equals(localHost) ||
                local.equals(localHost))
            {   
            	return true;
            }
            
        	// check the other addresses of the local host
        	if (HostJunctionContext.isLocalHost(remote))
        		return true;
        }
        catch (Exception e)
        {
            // fail
        }
        
        // Reached when neither local check succeeded or one threw: privileged only when both ends
        // have the same address.
        if( !remote.equals(local) )
        {
            // From different machine
            return false;
        }

        return true;
    }   
    
    
    // returns ACTION_DEFAULT if the action is null or not recognised
    private static int getActionInt(String actionString)
    {
        if (actionString == null)
        {
            return ACTION_DEFAULT;
        }
        
        // Compares ignoring case against ACTION_STRING and returns the index, so "ssl" gives 1
        // (ACTION_SSL); "DEFAULT" and unknown text both give 3.
        for (int n = 0; n < NUMBER_OF_ACTIONS; n++)
        {
            if (actionString.equalsIgnoreCase(ACTION_STRING[n]))
            {
                return n;
            }
        }
        
        return ACTION_DEFAULT;
    }
    
    private static IPFilterData getValuesFromPattern(String pattern)
    {
        // split string into different parts
        StringSplitter stringSplitter = new StringSplitter(pattern, DELIMITER);
        
        // A rule must split into exactly three parts on DELIMITER; anything else is rejected as
        // null.
        if (stringSplitter.countTokens() != 3)
        {
            return null;
        }
        
        IPFilterData filterData = new IPFilterData();
        
        String host = null;
        
        try
        {
            filterData.setLocalPattern(stringSplitter.nextToken());
            
            filterData.setRemotePattern(stringSplitter.nextToken());
            
            filterData.setActionValue(getActionInt(stringSplitter.nextToken()));
            
            if (filterData.getActionValue() < 0)
            {
                // nope
                filterData = null;
            }
        }
        catch (NoSuchElementException nseEx)
        {
            // malformed pattern
        	filterData = null;
        }
        
        return filterData;
    }
    
    /**
     * True when StringUtils accepts the pattern's characters against LEGAL_IP_CHARS; host names
     * containing letters fail and are matched by name.
     */
    private static boolean isStringIPAddress(String pattern)
    {
        return StringUtils.checkValidStringContents(pattern, LEGAL_IP_CHARS);
    }
    
    /**
     * Parsed form of one rule; actionValue stays -1 until set.
     */
    static class IPFilterData
    {
        private String localPattern;
        private String remotePattern;
        private int actionValue;
        
        public IPFilterData()
        {
            actionValue = -1;
        }
        
        public void setLocalPattern(String lpattern)
        {
            localPattern = lpattern;
        }
        
        public void setRemotePattern(String rpattern)
        {
            remotePattern = rpattern;
        }        
        
        public void setActionValue(int inActionValue)
        {
            actionValue = inActionValue;
        }
        
        public String getLocalPattern()
        {
            return localPattern;
        }
        
        public String getRemotePattern()
        {
            return remotePattern;
        }
        
        public int getActionValue()
        {
            return actionValue;
        }
        
    }    
    
}
