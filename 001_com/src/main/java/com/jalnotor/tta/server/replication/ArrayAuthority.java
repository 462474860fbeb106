/*
 * Works out the replication array layout for the local host from directory configuration entries,
 * each pairing a host's dns peer attribute with its master attribute. The masters, slaves and
 * member lists are found by filter searches, lowercased, and cached in fields until refreshArray
 * clears them. A single shared instance lives in a static volatile field and is built by the
 * getInstance overloads, which add a server auth agent to the context when none is set and
 * register the instance with Persistence. init instead builds a separate instance only to run
 * refreshArray, then closes its context. getServerRole classifies a host name against the cached
 * lists.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.common.Persistence;
import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.tta.common.GeneralLogPolicy;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IServerConfig;
import com.jalnotor.tta.common.jndi.provider.config.ConfigContext;
import com.jalnotor.tta.common.util.LorranixApplication;

import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.naming.ConfigurationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ArrayAuthority implements IArrayAuthority {

	// array authority data
	private String[] members;

  /**
   * Cached lists: null means not yet computed. refreshArray resets all three, and each getter
   * fills its own field on first use.
   */
  private String[] slaves;

  private String[] masters;

  /**
   * Private copy of the caller's environment; the local dns peer name is read from it.
   */
  private Hashtable env;

  /**
   * Directory context searched whenever no server config answers a query.
   */
  private DirContext initial;
  
  /**
   * True only for instances built through getInstance(Hashtable) or init; getMasters then searches
   * the server config before the directory.
   */
  private boolean useServerConfig;

  // caches
  private String lcPeerName;

  /**
   * Configuration property key for the dns name of the local host.
   */
  public static final String DNSPEER_PROP = "lorranix.config.host.dns.peer";

  /**
   * Configuration property key for the dns name of any masters
   * of the local host.
   */
  public static final String MASTER_PROP = "lorranix.config.host.master";

  /**
	 * Singleton instance
	 */
	static volatile IArrayAuthority authority = null;

	/**
	 * Get the array authority, creating it on first use.
	 */
	public static IArrayAuthority getInstance(Hashtable env)
		throws NamingException
  {
		// Lock-free fast path once the shared instance exists.
		if (null != authority) {
			return authority;
    }

		// The private overload checks the field again under this same lock, so concurrent first
		// calls build only one ArrayAuthority.
		synchronized(ArrayAuthority.class) {
			InitialDirContext initial =
				new InitialDirContext(env);
			authority = getInstance(initial, env, true);
		}

    return authority;
	}

	/**
	 * Returns null until one of the other overloads has created the instance.
	 */
	public static IArrayAuthority getInstance() {
		return authority;
	}

	/**
	 * Uses the context's own environment and never consults the server config.
	 */
	public static IArrayAuthority getInstance(DirContext initial)
		throws NamingException
  {
		if (null != authority) {
			return authority;
    }

		synchronized(ArrayAuthority.class) {
			authority = getInstance(initial, initial.getEnvironment(), false);
		}

    return authority;
	}

	private static IArrayAuthority getInstance(DirContext initial,
                                             Hashtable env,
                                             boolean useServerConfig)
		throws NamingException
  {
		try {
			if (null != ArrayAuthority.authority) {
				return ArrayAuthority.authority;
			}

			synchronized(ArrayAuthority.class) {
				if (null != ArrayAuthority.authority) {
					return ArrayAuthority.authority;
				}

		    // The auth agent is added only when absent, so an agent the caller already set is
		    // kept.
		    DirContext xorigin = (DirContext)initial.lookup("");
        Hashtable xenv = xorigin.getEnvironment();
        if (null == xenv.get("java.naming.auth.agent")) {
          xorigin.addToEnvironment("java.naming.auth.agent",
                                   BasicServerPolicy.getBasicServerPolicy().getServerAuthAgent());
        }
				ArrayAuthority.authority =
					new ArrayAuthority(xorigin, env, useServerConfig);
        Persistence.add(ArrayAuthority.authority);

				return ArrayAuthority.authority;
			}
		}
		catch (ConfigException ce) {
			// ConfigException from the policy or the constructor is wrapped, so callers only ever
			// see NamingException subtypes.
			ConfigurationException e = new ConfigurationException("Config error.");
			e.setRootCause(ce);
			throw e;
		}
	}

  /**
   * Creates an array authority with the given settings and refreshes it.
   */
	public static void init(Hashtable env)
		throws NamingException
  {
		try {
      // The new instance is not stored in the shared field, and the context is closed in finally
      // even when the refresh throws.
      synchronized(ConfigContext.configNamespaceLock()) {
			  DirContext xorigin = new InitialDirContext(env);
        try {
        Hashtable xenv = xorigin.getEnvironment();
        if (null == xenv.get("java.naming.auth.agent")) {
          xorigin.addToEnvironment("java.naming.auth.agent",
                                   BasicServerPolicy.getBasicServerPolicy().getServerAuthAgent());
        }
        ArrayAuthority authority =
				  new ArrayAuthority(xorigin, env, true);

        authority.refreshArray();
        }
        finally {
          xorigin.close();
        }
			}
		}
		catch (ConfigException ce) {
			ConfigurationException e = new ConfigurationException("Config error.");
			e.setRootCause(ce);
			throw e;
		}
	}


  /**
   * Rebuilds members, and through it masters; slaves stays null until getSlaves runs. Each member
   * is resolved in DNS. A failure is logged only when the array has more than one member, so a
   * lone host with an unresolvable name stays silent.
   */
  public void refreshArray()
		throws NamingException
  {
	  members = null;
  	slaves = null;
  	masters = null;
  	String mall[] = getArrayMembers();
  	for (int i = 0; i < mall.length; i++) {
  		//Check that hosts have valid address
  		try
  		{
  			LorranixApplication.lookupDNS(mall[i]);
  		}
  		catch(UnknownHostException e)
  		{
  			if (mall.length > 1)
  			{
  				//Only trigger host resolution errors if more than one host
  				//in array
  				GeneralLogPolicy.POLICY.failedDNSlookup(mall[i],e);
  			}	
  		}
  	}
  }

  public String getPeerName()
		throws NamingException
  {
		// The lowercased name is computed once and cached.
		if (null == lcPeerName) {
			// Stays null if the environment has no DNS peer property, so callers that follow this
			// call can check for null.
			String peer = (String)env.get(DNSPEER_PROP);
			if (null != peer) {
				lcPeerName = peer.toLowerCase();
			}
    }
		return lcPeerName;
  }

  /**
   * The local peer gets 3 when it has no masters, otherwise 2. Any other host gets 3 if it appears
   * in masters, 2 if it is a member, and 0 otherwise. Stored names are lowercased and compared
   * with equals, so peerToTest must already be lowercase to match.
   */
  public int getServerRole(String peerToTest)
		throws NamingException
  {
		// dns entries are lower case in the DIT
		if (peerToTest.equals(getPeerName())) {
			String[] master = getMasters();
      if (0 == master.length) {
        return 3;
      }
      else {
      	return 2;
      }
    }

		String[] master = getMasters();
  	// Called for its side effect of filling the members field, which the loop below reads
  	// directly.
  	getArrayMembers();

  	// in master list? then it is definitively "Master"
		for (int i=0; i<master.length; i++) {
			if (master[i].equals(peerToTest)) {
				return 3;
			}
		}

  	for (int i=0; i<this.members.length; i++) {
			if (this.members[i].equals(peerToTest)) {
				return 2;
			}
		}

		// neither a master nor a known array member
		return 0;
	}

  /**
   * Members are entries whose master attribute is the first master. With no masters, the local
   * peer is used instead. The debundle flag is set, so the start host itself is kept. The sorted
   * result is cached, and callers get clones so they cannot alter the cache.
   */
  public String[] getArrayMembers()
		throws NamingException
  {
  	if (null != members) {
      return members.clone();
    }

		String mymasters[] = getMasters();

		String startWith;
		String excludePeer = null;
  	// Example: masters ["m1"] gives the filter (&(master=m1)(dnspeer=*)), which returns every host
  	// configured with m1 as master.
  	if (mymasters.length > 0)
    {
    	startWith = mymasters[0];
    }
    else {
    	excludePeer = getPeerName();
      // This empty result is not cached, so the next call searches again.
      if (null == excludePeer) {
      	return new String[] { };
      }
			startWith = excludePeer;
    }
		members = getServers(startWith, "*", DNSPEER_PROP, null, true, excludePeer);
		Arrays.sort(members);
    return members.clone();
	}

  /**
   * Slaves are entries whose master attribute is the local peer, with the local peer left out; the
   * cached array is returned itself, not a copy.
   */
  public String[] getSlaves()
		throws NamingException
  {
		if (null != slaves) {
			return slaves;
    }

		String mypeer = getPeerName();
    if (null == mypeer) {
			return new String[] { };
    }

		slaves = getServers(mypeer, "*", DNSPEER_PROP, null, false, mypeer);
    return slaves;
	}

  /**
   * Searches entries whose dns peer is the local peer and reads their master attribute, so a host
   * listed as its own master is dropped.
   */
  public String[] getMasters()
		throws NamingException
  {
		if (null != masters) {
      return masters;
    }

		String mypeer = getPeerName();
    if (null == mypeer) {
			return new String[] { };
    }

		IServerConfig scfg = null;
		if (useServerConfig) {
			scfg = BasicServerPolicy.getBasicServerPolicy().getServerConfig();
		}
    masters = getServers("*", mypeer, MASTER_PROP, scfg, false, mypeer);

    return masters;
	}

	/**
	 * Bulk interrogation of hosts in the array configuration. Unless
	 * debundle is set, the local peer is left out of the result.
	 */
	private String[] getServers(String masterNode, String slaveNode, String hostKey, IServerConfig cfg, boolean debundle, String mypeer)
		throws NamingException
  {
  	// Both are closed in finally on every path.
  	NamingEnumeration results = null;
  	DirContext config = null;
  	try {

			if (null == mypeer) {
				mypeer = getPeerName();
			}
			if (null == mypeer) {
				return new String[] { };
			}
	  	
			// construct a search job
			String babble = "(&({0}=" + masterNode + ")({1}=" + slaveNode + "))";
	    // At search time, {0} and {1} are filled with the master and dns peer attribute IDs.
	    // masterNode and slaveNode are inserted verbatim, so "*" acts as a presence match, e.g.
	    // "*" and "h1" give (&({0}=*)({1}=h1)).
	    Object attrIds[] = { PropertyFile.keyToAttributeID(MASTER_PROP),
	    											PropertyFile.keyToAttributeID(DNSPEER_PROP)
	    										};

	    // Attribute read from each hit; it decides whether host names or master names are
	    // returned.
	    String resultKey = PropertyFile.keyToAttributeID(hostKey);
	
	    // search the server config first, if one is given
	    if (null != cfg) {
	    	results = cfg.search(babble, attrIds);
	    }
	    // Falls back to a one-level directory search when there is no server config or it returned
	    // null.
	    if (null == results) {
		  	SearchControls sc = new SearchControls();
		    sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		   	config =
		     	(DirContext) initial.lookup("");
		   	results = config.search(".../_service/sco/tta/config/", babble, attrIds, sc);
	    }
		   	
	    List ret = new ArrayList();
	    while (results.hasMore()) {
		  	SearchResult result = (SearchResult)results.next();
		  	Attribute resultE = result.getAttributes().get(resultKey);
		  	// Lowercased so that results compare with the lowercased peer name.
		  	String next = ((String)resultE.get()).toLowerCase();

		  	if (!debundle) {
		  		if (mypeer.equals(next)) {
		  			continue;
					}
				}
		  	ret.add(next);
		  }
      
	    String[] retA = new String[ret.size()];
	    ret.toArray(retA);
		  return retA;
    }
    catch (NamingException ne) {
      throw ne;
    }
    finally {
      if (null != results) {
        results.close();
      }
      if (null != config) {
        config.close();
      }
    }
	}

	/**
	 * Environment is cloned, and refreshArray runs at once, so building an instance already
	 * queries the directory.
	 */
	ArrayAuthority(DirContext initial,
                 Hashtable env,
                 boolean useServerConfig)
		 throws NamingException, ConfigException
  {
		this.initial = initial;
		this.env = (Hashtable)env.clone();
		this.useServerConfig = useServerConfig;

		refreshArray();
	}

	/**
	 * Writes the cached slaves, masters and members as an HTML status fragment.
	 */
	void writeDiagnosticImpl(PrintWriter out) {
		out.println("<h3>Array Authority Status</h3>");
		out.println("<p><b>Slaves</b>");
		for (int i = 0; i < slaves.length; i++)
			out.println("<br>" + slaves[i]);
		out.println("</p><p><b>Masters</b>");
		for (int i = 0; i < masters.length; i++)
			out.println("<br>" + masters[i]);
		out.println("</p><p><b>Members</b>");
		for (int i = 0; i < members.length; i++)
			out.println("<br>" + members[i]);
		out.println("</P>");
	}
}
