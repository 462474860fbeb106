/*
 * Keeps the state of one webservices connection: the session cookie, authentication flags, user
 * details, gateway features and connection type. Subclasses supply the remote address and the peer
 * flag. The TCC base URL and version fall back to the master's values when no per-connection value
 * is set. The session identifier is held per thread, so each thread sees only what it set itself.
 * Gateway features are accepted only after their signature passes verify, and the required
 * connection type comes from directory attributes plus the local and remote addresses.
 */
package com.jalnotor.tta.server.server.webservices;

import com.jalnotor.cid.common.StringSplitter;
import com.jalnotor.jndi.toolkit.utils.AccumulateAttributes;
import com.jalnotor.tta.common.connection.ConnectionInformation;
import com.jalnotor.tta.common.connection.IpAccess;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.signing.SignedDataException;
import com.jalnotor.tta.server.signing.SignedDataParsers;
import com.jalnotor.tta.server.signing.SignedDataVerifier;
import com.jalnotor.tta.server.signing.SignedDataVerifierFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

public abstract class WebservicesConnectionInfo extends ConnectionInformation
{
    private static final Logger LOG = Logger.getLogger(WebservicesConnectionInfo.class.getName());
    private final WebservicesMasterConnectionInfo master;
	private boolean doneskid;
	private boolean doneWebserverAuth;
	private String sessionid = "";
	private final int responseType;
	private String tccBaseUrl;
	private String tccVersion;
	private boolean allowThirdPartyLogin;
	private boolean signedDataVerified;
	private String superUser;
	private long lastAPICall;
	private String gwFeatures;
	private String clientIp;
	
    // SSL info
	private int connectionType = 3;
	private String userId;
	private IServerPolicy policy;

	/**
	 * One instance can serve several threads. A value set on one thread reads as null on any
	 * other, so it must be set on the same thread that later calls getSessionIdentifier.
	 */
	ThreadLocal<SessionIdentifier> m_SessionIdentifier = new ThreadLocal<SessionIdentifier>();
	
	protected WebservicesConnectionInfo(WebservicesMasterConnectionInfo master, int rt)
    {
		super();
		this.master = master;
		responseType = rt;
		// The policy is read once here and reused later for the signed-data time range and the
		// peer DNS name.
		policy = ServerPolicy.getServerPolicy();
    }
	@Override
	public abstract InetAddress getRemoteAddress();
	public abstract void setRemoteAddress(String remoteAddress);
	public abstract void setPeerConnection(boolean b);
	public void setClientIp(String clientIp)
	{
	    this.clientIp = clientIp;
	}
	public String getClientIp()
	{
	    return clientIp;
	}
	public SessionIdentifier getSessionIdentifier()
	{
        return m_SessionIdentifier.get();
    }
    public void setSessionIdentifier(SessionIdentifier sessionId)
    {
        m_SessionIdentifier.set(sessionId);
    }
    public WebservicesMasterConnectionInfo getMaster()
    {
        return master;
    }
	public boolean getDoneSkid()
	{
		return doneskid;
	}
	public void setDoneskid(boolean doneskid)
	{
		this.doneskid = doneskid;
	}
	public void setDoneWebserverAuth(boolean doneWebserverAuth)
	{
		this.doneWebserverAuth = doneWebserverAuth;
	}
	public boolean getDoneWebserverAuth()
	{
		return doneWebserverAuth;
	}
	public void setSessionId(String sid)
	{
		sessionid = sid;
	}
	public String getSessionId()
	{
		return sessionid;
	}
	public int getResponseType()
	{
		return responseType;
	}
	public void setTccBaseURL(String url)
	{
		tccBaseUrl = url;
	}
	public void setTccVersion(String version)
	{
		tccVersion = version;
	}
	public String getTccBaseURL()
	{
		// A null per-connection value means no override, so the master's value is used; in that
		// case the master passed to the constructor must be non-null.
		if ( tccBaseUrl != null )
			return tccBaseUrl;
		else
			return master.getTccBaseURL();
	}
	public String getTccVersion()
	{
		if ( tccVersion != null )
			return tccVersion;
		else
			return master.getTccVersion();
	}
	public void setAllowThirdPartyLogin(boolean b)
	{
		allowThirdPartyLogin = b;
	}
	public boolean getAllowThirdPartyLogin()
	{
		return allowThirdPartyLogin;
	}
	public void setSignedDataVerified(boolean b)
	{
		signedDataVerified = b;
	}
	public boolean getSignedDataVerified()
	{
		return signedDataVerified;
	}
	public void setSuperUser(String superUser)
	{
		this.superUser = superUser;
	}
	public String getSuperUser()
	{
		return this.superUser;
	}
	public long getLastAPICall()
	{
		
		return lastAPICall;
	}
	public void setLastAPICall(long lastAPICall)
	{
		this.lastAPICall = lastAPICall;
	}
	public void setGatewayFeatures(String actionName, String actionData, String parms, String sig)
	{
		// If any argument is missing, the current features are left as they are rather than
		// cleared.
		if ((actionName == null) || (actionData == null) ||
		    (parms == null) || (sig == null)) {
			return;
		}

		try {
			SignedDataVerifier vf = SignedDataVerifierFactory.createSignedDataVerifier(actionName);
			// The signature is URL-safe Base64 and is checked against the UTF-8 bytes of parms.
			// Malformed Base64 throws IllegalArgumentException, which is caught below. Parsing is
			// reached only if verify returns without throwing.
			byte[] sb = Base64.getUrlDecoder().decode(sig);
			vf.verify(parms.getBytes(StandardCharsets.UTF_8), sb);
			String features = SignedDataParsers.getByEncoding(actionData, parms, policy.getSignedDataTimeRange())
					.getString("gateway-features");
			// A verified payload without a gateway-features entry keeps any earlier value.
			if (features != null) {
				this.gwFeatures = features;
			}
		} catch (SignedDataException | IllegalArgumentException sde) {
			// Failures are only logged at FINE. A caller can't tell a rejected signature from
			// absent features, except that getGatewayFeatures keeps returning the earlier value.
			LOG.log(Level.FINE, "Unable to decode signed data from headers: {0}", sde);
		}
	}
	public String getGatewayFeatures()
	{
		return this.gwFeatures;
	}
	public void setUserId(String userId)
	{
	    this.userId = userId;
	}
	public String getUserId()
    {
        return userId;
    }
	@Override
    public boolean getWholeConnectionIsPrivileged()
    {
        // Returns false at this level, whatever the connection type.
        return false;
    }
	public void setConnectionType(int connectionType)
	{
	    this.connectionType = connectionType;
	}
	@Override
    public int determineActualConnectionType()
    {
        return connectionType;
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
	@Override
    public int determineRequiredConnectionType(DirContext ctx, String shortInboundCantonStr)
    {
        AbstractList<Attribute> secureAttributes;
        try {
            // An unparsable canton name and an unreadable canton both yield an empty attribute
            // list instead of an exception, so the access check still runs, with no configured
            // addresses.
            CompositeName shortInboundCanton = new CompositeName(shortInboundCantonStr);
            CompositeName cogensRealmDn = new CompositeName(".../_ens");
            try {
                secureAttributes = (AbstractList<Attribute>)AccumulateAttributes.getAttributeList(shortInboundCanton,
                                                                                                  cogensRealmDn,
                                                                                                  "scottasecureconnection",
                                                                                                  ctx);
            } catch (IllegalArgumentException ex) {
                //  thrown by utility if unable to read the canton from the directory
                secureAttributes = new ArrayList<Attribute>();
            }   //  end of try-catch
            
        } catch (NamingException ex) {
            //  thrown if the canton name cannot be parsed into a compositename
            secureAttributes = new ArrayList<Attribute>();
        }   //  end of try-catch
        
        final AbstractCollection<String> localAddressAccessList = getStringsFromAttribList(secureAttributes);
        // This list is passed empty, so only the entries taken from the directory attributes feed
        // the access check.
        final ArrayList ipAddressAccessList = new ArrayList();
        InetAddress localAddress = getLocalAddress();
        // A loopback local address is replaced by the address that the policy's peer DNS name
        // resolves to; if that name does not resolve, the loopback address is kept.
        if (localAddress.isLoopbackAddress()) {
            try {
            // Use peer dns name to identify local peer for loopback connection
            // if there's no dns name, local address will continue to be loopback
           localAddress = InetAddress.getByName(policy.getPeerDNSName());
            } catch (UnknownHostException e) {}
        }
        return IpAccess.doIpAccessAction(localAddress,
                                         getRemoteAddress(),
                                         localAddressAccessList.iterator(),
                                         ipAddressAccessList);
    }
    /**
     * Returns null for a null list and a new list otherwise. Each attribute value is split on '|'
     * and its tokens are added in order; an attribute whose get throws NamingException adds
     * nothing.
     */
    private static AbstractCollection<String> getStringsFromAttribList(AbstractCollection<Attribute> attribList)
    {
        AbstractCollection<String> stringList = null;
        if (attribList != null)
        {
            stringList = new ArrayList<String>();
            for (Attribute nextAttrib : attribList)
            {
                try
                {
                    final String value = nextAttrib.get().toString();
                    final StringSplitter splitter = new StringSplitter(value, "|");
                    while (splitter.hasMoreTokens())
                    {
                        stringList.add(splitter.nextToken());
                    }   //  end of inner loop
                }
                catch (NamingException exception)
                {
                    //  the attribute has no value if we get this.  skip this attrib
                }   //  end of try-catch for get the value
            }   //  end of loop
        }   //  end of if we have attributes
        return stringList;
    }   //  end of getStringsFromAttrib
    /**
     * Returns null at this level.
     */
    public IEnvelopeConnectOwner getEnvelopeConnectOwner()
    {
        return null;
    }
}
