/*
 * Picks a federation flavour by probing which hosts answer on the peer port. getFlavour reads the
 * local host and port from the config substitutor or the context environment, and gets the array
 * masters by reflection or from ArrayAuthority. It probes hosts through checkAvailable and writes
 * the chosen remote host into props and the substitutor. The result comes from a three-level
 * lookup in table. getFlavour must run before checkAvailable, because it sets the shared port
 * field that checkAvailable reads.
 */
package com.jalnotor.tta.common.jndi.provider.tfn;

import com.jalnotor.cid.common.URLParser;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.extensions.CancelledNamingException;
import com.jalnotor.tta.common.jndi.provider.config.Substitutor;
import com.jalnotor.tta.server.replication.ArrayAuthority;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Determines the flavour from whether the local host and the array
 * master can be reached, and records the remote host to use.
 */
public class TFNFlavourLogicAdmin implements TFNFlavourLogic
{
	/**
	 * The *_KEY values are substitutor placeholder names, and each *_PROPERTY is the same key
	 * after the "lorranix.config.placeholder." prefix, used as a fallback environment property.
	 */
	public static final String PORTNUMBER_KEY = "%%PEERPORT%%";
	public static final String LOCALHOST_KEY = "%%PEERHOST%%";
	public static final String REMOTEHOST_KEY = "%%REMOTEHOST%%";
	public static final String PORTNUMBER_PROPERTY = "lorranix.config.placeholder.%%PEERPORT%%";
	public static final String LOCALHOST_PROPERTY = "lorranix.config.placeholder.%%PEERHOST%%";
	public static final String REMOTEHOST_PROPERTY = "lorranix.config.placeholder.%%REMOTEHOST%%";
	

    /**
     * Stays -1 until getFlavour parses the port, then every probe URL uses it.
     */
    private int port = -1;

    /**
     * Indexed as [localConnected][remoteConnected][localIsMaster]. The two null cells are never
     * reached, because whenever localIsMaster is true, getFlavour gives both connected flags the
     * same value.
     */
    String[][][] table = {
        {
            { "disconnected-local-disconnected-remote", "disconnected-local-master"   },
            { "connected-local-disconnected-remote",    null                          },
        },
        {
            { "disconnected-local-connected-remote",    null                          },
            { "connected-local-connected-remote",       "connected-local-master"      },
        },
    };


    /**
     * Maps false to 0 and true to 1 for indexing table.
     */
    private int index(boolean b)
    {
        return b ? 1 : 0;
    }


    @Override
    public String getFlavour(DirContext ctx, Hashtable props) throws NamingException
    {
            // Probe-only changes (URL package default, peer host, removed auth agent) go into this
            // clone; only the peer default is also written back to ctx.
            Hashtable f = (Hashtable) ctx.getEnvironment().clone();

            // Make sure the url property is still there
            if(!f.containsKey(Context.URL_PKG_PREFIXES))
            {
        	    // Default value is specified for convenience only.  Note, though, that
        	    // if the default is wrong, it means that ugly warnings will be displayed.
        	    // It would be nicer to avoid having a default here IF we are sure that
        	    // it will be defined correctly in the federation table
                f.put(Context.URL_PKG_PREFIXES, "com.jalnotor.jndi.url");
            }

            // Placeholder values from the substitutor win over the environment properties, and
            // both must be absent before a ConfigurationException is thrown.
            Substitutor terrieSubst = (Substitutor) f.get("java.naming.config.substitutor");
            String localhost = null;
            if(terrieSubst != null)
            {
            	localhost = terrieSubst.getPlaceHolder(LOCALHOST_KEY);
            }
            if(localhost == null)
            {
            	localhost = (String) ctx.getEnvironment().get(LOCALHOST_PROPERTY);
            }
            
            if(localhost == null)
            {
                	// Couldn't find it: whinge
                throw new ConfigurationException(
                    "Missing property: " + LOCALHOST_PROPERTY);
            }
            
            // A missing lorranix.config.host.dns.peer defaults to the local host, both in the
            // probe environment and in ctx.
            if(f.containsKey("lorranix.config.host.dns.peer") == false)
            {
            	                        f.put("lorranix.config.host.dns.peer", localhost);
                                        ctx.addToEnvironment("lorranix.config.host.dns.peer", localhost);
            }

            // Can't find for agent
            f.remove("java.naming.auth.agent");

            Object portnum = null;
            if(terrieSubst != null)
            {
            	portnum = terrieSubst.getPlaceHolder(PORTNUMBER_KEY);
            }
            if(portnum == null)
            {
            	portnum = ctx.getEnvironment().get(PORTNUMBER_PROPERTY);
            }
	        if(portnum == null)
	        {
	                // Couldn't find it: whinge
	            throw new ConfigurationException(
	                "Missing property: " + PORTNUMBER_PROPERTY);
	        }
	        // A non-numeric port such as "80a" becomes a ConfigurationException that carries the
	        // NumberFormatException as its root cause.
	        try
	        {
	            port = Integer.parseInt(portnum.toString());
	        }
	        catch(NumberFormatException e)
	        {
	            NamingException nme = new ConfigurationException("Bad property: " + PORTNUMBER_PROPERTY + "=" + portnum);
	            nme.setRootCause(e);
	            throw nme;
	        }



            // Ask the admin context provider, if present, for the
            // array masters without using DIR* URLs.
            String[] masters = null;
            // Any failure here leaves masters null so that ArrayAuthority is asked instead. Only a
            // CancelledNamingException raised inside the invoked method escapes.
            try
            {
                Class urlProv = Class.forName("com.jalnotor.tta.admin.common.CCContextProvider");
                Method m = urlProv.getMethod("resolveToObjectWithURL",
                        new Class[] { String.class, Hashtable.class });
                CompositeName cn = new CompositeName("_service/sco/tta/status/masters");
                // For localhost "h" this builds .../_dns/h/_service/sco/tta/status/masters, which
                // then becomes the path of an asad URL to h on the peer port.
                Name name = (new CompositeName(".../_dns")).add(localhost).addAll(cn);
                URLParser u = new URLParser("asad", localhost, port, name.toString());
                Hashtable ctx2ring = new Hashtable();
                ctx2ring.put("java.naming.asad.timeout", "5000");
                masters = (String[]) m.invoke(null, new Object[] { u.toString(), ctx2ring });
            }
            catch(ClassCastException e)
            {} // allow this anyway
            catch(InvocationTargetException e)
            {
                try
                {
                        // Rethrowing the wrapped exception lets the catch clauses below choose by
                        // its real type.
                        throw e.getTargetException();
                }
                catch(CancelledNamingException ex)
                {
                        throw ex;
                }
                catch(Throwable ex)
                {}
            }
            catch(Exception e)
            {} // allow this anyway

            if(masters == null)
            {
                masters = ArrayAuthority.getInstance(ctx).getMasters();
            }
            

			boolean localConnected;
			boolean remoteConnected;
			boolean localIsMaster;

    
		    // With masters, localConnected records whether masters[0] answers. remoteConnected
		    // records whether localhost answers, reusing the first result when localhost is
		    // masters[0] (case-insensitive), which saves a second probe.
		    if(masters.length > 0)
		    {
                localConnected = checkAvailable(f, masters[0]);
                
                if(localhost.equalsIgnoreCase(masters[0]))
                {
                    localIsMaster = true;
                    remoteConnected = localConnected;
                }
                else
                {
                    localIsMaster = false;
                    remoteConnected = checkAvailable(f, localhost);
                }
                // The remote host is masters[0] only when that probe succeeded; otherwise it falls
                // back to the local host.
                if(localConnected)
                {
                    props.put(REMOTEHOST_PROPERTY, masters[0]);
                }
                else
                {
                    props.put(REMOTEHOST_PROPERTY, localhost);
                }
    		}
    		else
    		{
    		    // With no masters, one probe of localhost sets both flags, and the local host
    		    // counts as master.
    		    localConnected = remoteConnected = checkAvailable(f, localhost);
                localIsMaster = true;
                props.put(REMOTEHOST_PROPERTY, localhost);
    		}
    		
            // Keeps the substitutor's REMOTEHOST placeholder equal to the value returned through
            // props.
            if(terrieSubst != null)
            {
                terrieSubst.setPlaceHolder(REMOTEHOST_KEY, (String)props.get(REMOTEHOST_PROPERTY));
            }

            // For example, with masters[0] "m" answering and localhost "h" not, this reads
            // table[1][0][0], which is "connected-local-disconnected-remote", and the remote host
            // is "m".
            return table[index(localConnected)][index(remoteConnected)][index(localIsMaster)];
    	}
    	

    /**
     * Checks reachability by looking up the root of an asad URL for the host on the peer port and
     * closing whatever comes back. It returns true on success. A CommunicationException or an
     * InterruptedNamingException gives false, and any other NamingException propagates.
     */
    private boolean checkAvailable(Hashtable f, String localhost) throws NamingException
    {
        try
        {
                URLParser up = new URLParser("asad", localhost, port, "");
                LogEvent event = TFNLogPolicy.POLICY.checkingServerEvent();
                if(event.test())
                {
                	event.log(TFNLogPolicy.POLICY.checkingServerMessage(localhost, port));
                }
                InitialContext ic = new InitialContext(f);
                try
                {
                    closeQuietly(ic.lookup(up.toString()));
                }
                finally
                {
                    closeQuietly(ic);
                }
                event = TFNLogPolicy.POLICY.serverUpEvent();
                if(event.test())
                {
                	event.log(TFNLogPolicy.POLICY.serverUpMessage(localhost, port));
                }
                return true;
        }
        catch(CommunicationException e)
        {
            // comm failure = not up; connection refused = not up
			LogEvent event = TFNLogPolicy.POLICY.serverDownEvent();
			if(event.test())
			{
				event.log(TFNLogPolicy.POLICY.serverDownMessage(localhost, port));
			}
        }
        catch(NamingException e)
        {
    			if(e instanceof InterruptedNamingException){return false;}
    			throw e;
        }					            	        

        return false;
    }

    /**
     * Objects that are not a Context are left untouched, since only Context lookups here have a
     * close to call.
     */
    private static void closeQuietly(Object o)
    {
        if(o instanceof Context)
        {
            try
            {
                ((Context) o).close();
            }
            catch(NamingException e)
            {}
        }
    }


}
