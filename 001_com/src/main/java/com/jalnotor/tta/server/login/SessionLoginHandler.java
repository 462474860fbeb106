/*
 * Handles server-side login, logout and disconnect for non-peer connections by tying each login to
 * a webtop session in the shared WebtopSessionModel. login logs the event and reads the user's
 * device permissions and printing config from ENS directory attributes. It then creates a session,
 * generates one for a webservices client, or joins an existing one. Work that must wait until the
 * login response is sent is queued on the login context: a keyed PendingWork job that watches for
 * session death and grabs other logins, and a heap check that may force garbage collection. The
 * heap settings are per-instance state read by those post-response runs.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.cid.event.PendingWork;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.util.event.SimpleNamespaceChangeListener;
import com.jalnotor.tta.common.asadutils.AsadFeatureListUtils;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.IFilterValues;
import com.jalnotor.tta.common.jndi.util.ENSAttributeAggregation;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.csh.SoapWebtopSessionExpirer;
import com.jalnotor.tta.server.devices.DeviceManager;
import com.jalnotor.tta.server.glue.ILoginCtx;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;

public class SessionLoginHandler extends JServerComponentBean implements ILoginHandler, IFilterValues, ILogoutHandler
{
	private static final long serialVersionUID = -4330154964981844751L;

	//Heap Management Variables
    private float heapWaterMark = 0.15f;                   // % of heap free to start memory recover
    private float heapWaterMarkGCTrigger = 0.05f;          // % of heap free to advise GC
    private float heapWaterMarkBackoff = 2f;               // rate of exponential backoff
    private int heapSampleCount = 1;                       // Number of GCs to run at low water
    /**
     * Starts at 0, so the first low-memory check is never held back by the interval; it is written
     * only while heapSampleMonitor is held.
     */
    private long lastHeapSample;                           // Time the heap was last sampled
    private long heapSampleInterval = 1800 * 1000L;        // 1/2 hour default
    /**
     * Static, so heap sampling is serialized across all instances of this handler, even though the
     * fields it guards belong to each instance.
     */
    private static final Object heapSampleMonitor = new Object();

    /**
     * Feature value, compared case-insensitively, that marks a client as possibly reconnecting
     * rather than definitely reconnecting.
     */
    public static final String RECONNECTING_MAYBE = "maybe";

    /**
     * When false, login ignores the client's reconnecting feature and passes false for both
     * reconnect flags.
     */
    private boolean allowReconnectingFeature = true;

    /**
     * Reports the water mark as a whole percentage; the float product is truncated, not rounded.
     */
    public int getHeapWaterMarkPercentage()
    {
        return (int) (this.heapWaterMark * 100.0f);
    }

    /**
     * Stores a percentage as a fraction, so 15 becomes 0.15; no range is enforced.
     */
    public void setHeapWaterMarkPercentage(int amt)
    {
        this.heapWaterMark = amt / 100.0f;
    }

    public boolean getAllowReconnectingFeature()
	{
		return allowReconnectingFeature;
	}

	public void setAllowReconnectingFeature(boolean allowReconnectingFeature)
	{
		this.allowReconnectingFeature = allowReconnectingFeature;
	}

	public int getHeapWaterMarkBackoffPercentage()
    {
        return (int) (this.heapWaterMarkBackoff * 100.0f);
    }

    /**
     * Stored as the divisor applied to the water mark, so 200 gives 2.0 and each exhausted heap
     * sample halves heapWaterMark.
     */
    public void setHeapWaterMarkBackoffPercentage(int amt)
    {
        this.heapWaterMarkBackoff = ((float) amt) / 100.0f;
    }

    public int getHeapWaterMarkTriggerPercentage()
    {
        return (int) (this.heapWaterMarkGCTrigger * 100.0f);
    }

    public void setHeapWaterMarkTriggerPercentage(int amt)
    {
        this.heapWaterMarkGCTrigger = amt / 100.0f;
    }

    public int getHeapSampleCount()
    {
        return heapSampleCount;
    }

    /**
     * Any value above 1 is stored as 1, so the post-login heap check forces at most one GC per
     * sample; 0 or less disables the check entirely.
     */
    public void setHeapSampleCount(int heapSampleCount)
    {
        if (heapSampleCount > 1)
        {
            this.heapSampleCount = 1;
        }
        else
        {
            this.heapSampleCount = heapSampleCount;
        }
    }

    public int getHeapSampleInterval()
    {
        return (int) (heapSampleInterval / 1000L);
    }

    /**
     * Takes seconds and stores milliseconds, so 1800 gives the half-hour default; the getter
     * divides back.
     */
    public void setHeapSampleInterval(int amt)
    {
        this.heapSampleInterval = ((long) amt) * 1000L;
    }

    /**
     * Beans older than version 3.20.463 get the default fallback device config.
     */
    public void initialiseBean(Reference references, Name name, Context context) throws NamingException 
	{
    	// Numeric comparison of each dot-separated part of the version.
    	if (compareVersions(getVersion(), "3.20.463") < 0) 
    	{
            setFallbackDeviceConfig(SessionLoginHandler.defaultFallbackDeviceConfig);
        }
        super.initialiseBean(references, name, context);
	}

    /**
     * Shares the static default array until it is replaced by the setter or by initialiseBean.
     */
    private String[] fallbackDeviceConfig = defaultFallbackDeviceConfig;

    public String[] getFallbackDeviceConfig()
	{
		return fallbackDeviceConfig;
	}

	public void setFallbackDeviceConfig(String[] fallbackDeviceConfig)
	{
		this.fallbackDeviceConfig = fallbackDeviceConfig;
	}

	/**
	 * Used as the device list when ENS yields no scottadeviceconfig value for the user.
	 */
	static final String[] defaultFallbackDeviceConfig = { "1:255:*:3:%%SAME%%", "1:256:*:2:%%SAME%%" };

    public void login(DirContext dirContext, ILoginCtx ctx, Candidate candidate, IServerPolicy config)
    {
        IConnectionInformation conInfo = ctx.getConnectionInformation();
        boolean serversideuse = !conInfo.isPeerConnection();

        // Peer connections get no logging, session or permission work.
        if( ! serversideuse )
        {
            return;
        }
        
        LogEvent e = LoginLogPolicy.POLICY.userLoggedInEvent();
        // The message chosen depends only on whether the client authenticated with an auth token.
        if(e.test())
        {
            if(ctx.getUsedAuthToken())
            {
                e.log(LoginLogPolicy.POLICY.userLoggedInAuthTokenMessage
                    (candidate.getFqName(), candidate.getEnsEquivName(), ctx.getConnectionInformation().getRemoteAddress()));
            }
            else
            {
                e.log(LoginLogPolicy.POLICY.userLoggedInMessage
                    (candidate.getFqName(), candidate.getEnsEquivName(), ctx.getConnectionInformation().getRemoteAddress()));
            }
        }

        final IServerPolicy p = config;
        DirContext tfnctx = null;
        DirContext ensctx = null;
        CompositeName ensroot = null;
        try
        {
            // If the policy's context or the _ens lookup fails, tfnctx falls back to the caller's
            // context and ensctx stays null, and that is what the later ENS searches receive.
            tfnctx = p.getInitialTFNContext();
            ensroot = new CompositeName(".../_ens");
            ensctx = (DirContext)tfnctx.lookup(ensroot);
        }
        catch(Exception ex)
        {
           tfnctx = dirContext;
        }

        final DirContext tfnCtxFinal = tfnctx;
        final DirContext ensCtxFinal = ensctx;
        final CompositeName ensRootFinal = ensroot;

        String[] permissions;
        // One-slot array that calculateDevicePermissions fills with the printing config string
        // handed to the session model.
        String[] printStrings = new String[1];
        permissions = calculateDevicePermissions(tfnCtxFinal, ctx, candidate, printStrings, config, ensCtxFinal, ensRootFinal);

        final WebtopSessionDeathListener inListener = ctx.getWebtopSessionDeathListener();
        final String connName = inListener.getConnectionName();

        // Use the session model to access the webtop session store
        final IWebtopSessionModel model = WebtopSessionModel.getInstance();

        //Determine if we are joining a session..we need this to determine if we re-send
        //the session id and see if we add listeners.
        boolean joining = true;

        String wcid = ctx.getWebservicesClientId();
        String tccid = ctx.getTccClientId();
        //Adds the webservices id and the tcc id so we can get the tcc session id if we are joining
        String wcidFinal = (wcid != null) ? wcid + candidate.getFqName() : wcid;
        String tccidFinal = (tccid != null) ? tccid + candidate.getFqName() : tccid;

        /*
           The join login occurs when the client needs more than one connection to a webtop session.  It is initiated
           with a request to login with an existing webservices client id + the username. The id of the webtop session
           is stored along with the client id, but is only added if this connection is the one that generated the
           new session.
        */
        if(ctx.getJoin())
        {
            // For a join, the first stored session for these ids is reused only on a webservices
            // connection whose client IP matches the session's, or when either IP is unknown. In
            // every other case joining stays true and a new session is made below, so true means
            // this connection creates the session.
            List l = model.getClientIdSession(wcidFinal,tccidFinal);
            if(l != null)
            {
                String tempSession = (String)l.get(0);
                if(conInfo instanceof WebservicesConnectionInfo)
                {
                    String connInfoIP = ((WebservicesConnectionInfo)conInfo).getClientIp();
                    String modelIP = model.getSession(tempSession).getClientIP();
                    if(connInfoIP != null && modelIP != null)
                    {
                        if(connInfoIP.equalsIgnoreCase(modelIP))
                        {
                            ctx.setSessionId(tempSession);
                            joining = false;
                        }
                    }
                    else
                    {
                        ctx.setSessionId(tempSession);
                        joining = false;
                    }
                }
            }
        }

        String sid = null;
        // Clients without a webservices id go through loginUser. Those with one either generate a
        // session and record its id on the context, or reuse the id that the join step set.
        if(ctx.getWebservicesClientId() == null)
        {
            sid = model.loginUser(candidate, conInfo, permissions, printStrings[0], connName).toString();
        }
        else
        {
            if(joining)
            {
                sid = model.generateSession(candidate, conInfo, permissions, printStrings[0], connName, config).toString();
                ctx.setSessionId(sid);
            }
            else
            {
                sid = ctx.getSessionId();
            }
        }

        final String webtopSessionId = sid;

        try
        {
            // The session's remote directory name is published as the candidate's webtop session
            // info; a naming failure just leaves it unset.
            Name remote = p.getTFNRemoteServiceRoot(config.getPeerDNSName(), "session").add(webtopSessionId);

            String ref = remote.toString();
            candidate.setExtendedInfo("webtop session", ref);
            candidate.getFeatureList().add("webtop session", ref);
        }
        catch( NamingException ee)
        {
            // non fatal
        }

        // Only the connection that created the session records the client-id mapping, adds the
        // death listener and grabs other logins.
        final boolean grabSession = joining;
        final boolean grabOtherLogins = grabSession;

        if(grabOtherLogins)
        {
            model.addClientIdSession(wcidFinal,tccidFinal,webtopSessionId);
        }

        PendingWork pw = config.getPendingWork();
        // A fresh object used only as the key that ties the queued job below to the post-response
        // trigger.
        final Object id = new Object();

        // Initialise the Session and set up the death-listener to start once the login has completed
        Runnable initialisation = new Runnable()
        {
            public void run()
            {
                pw.runWork(id);            
            }
        };
        // Registered as post-response work, so the keyed job added below is started by runWork(id)
        // after the response rather than during login.
        ctx.addPostResponseWork(initialisation);

        // Work out whether reconnectable sessions are allowed (reconnectability)
        boolean reconnecting = false, maybereconnecting = false;
        // parseBoolean makes "true" in any case set reconnecting and "maybe" sets
        // maybereconnecting; any other or missing value leaves both false.
        if (allowReconnectingFeature)
        {
            String reconnectFeature = AsadFeatureListUtils.findInFeatureList(ctx.getNegotiateReqFeatureList(), "reconnecting");
            reconnecting = Boolean.parseBoolean(reconnectFeature);

            maybereconnecting = RECONNECTING_MAYBE.equalsIgnoreCase(reconnectFeature);
        }

        final boolean reconnecting1 = reconnecting;
        final boolean maybereconnecting1 = maybereconnecting;

        pw.addWork(id, new Runnable()
        {
            public void run()
            {
                // If the session has already ended before this job runs, it is dropped from the
                // SOAP expirer and nothing is registered.
                if(model.getSession(webtopSessionId) == null)
                {
                    SoapWebtopSessionExpirer.getExpirer().removeSession(webtopSessionId);
                    return;
                }
                WebtopSessionDeathListener deathlistener = ctx.getWebtopSessionDeathListener();

                if(deathlistener != null)
                {
                    try
                    {
                        Name name = p.getTFNLocalServiceRoot("session");
                        EventContext econtext = (EventContext) tfnCtxFinal.lookup(name);
                    
                        final Name sessionDet = new CompositeName().add(webtopSessionId);

                        final WebtopSessionDeathListener listener = deathlistener;
                        // When the session entry is removed, reads scottawebtopstate from the old
                        // binding, keeps "unknown" if it is absent or unreadable, and reports the
                        // death to the listener.
                        SimpleNamespaceChangeListener death = new SimpleNamespaceChangeListener()
                            {
                                public void objectRemoved(NamingEvent arg0)
                                {
                                    String state = "unknown";
                                    try
                                    {
                                        SearchResult ob = (SearchResult) arg0.getOldBinding();
                                        Attributes a = ob.getAttributes();
                                        state = (String)a.get("scottawebtopstate").get();
                                    }
                                    catch(Exception ne)
                                    {
                                    }

                                    WebtopSessionDeathEvent event = new WebtopSessionDeathEvent(model, state);
                                    listener.webtopSessionDied(event);
                                }
                            };

                        synchronized(model)
                        {
                            // Rechecked while holding the model's lock, right before the listener
                            // is added, to narrow the gap in which the session could vanish
                            // unobserved.
                            if(model.getSession(webtopSessionId) == null)
                            {
                                SoapWebtopSessionExpirer.getExpirer().removeSession(webtopSessionId);
                                return;
                            }               
                            if(grabSession)
                            {
                                econtext.addNamingListener(sessionDet, EventContext.OBJECT_SCOPE, death);
                            }
                            // Set even when grabSession is false and no listener was added.
                            ctx.setRegisteredDeathListener(true);
                        }
                    }
                    catch(NameNotFoundException nnfe)
                    {
                        // A missing local session root is reported at once as a death with state
                        // "unknown"; other naming errors are ignored.
                        deathlistener.webtopSessionDied(new WebtopSessionDeathEvent(model, "unknown"));
                    }
                    catch(NamingException ne)
                    {
                    }
                }

                // Runs whether or not a death listener existed, passing the reconnect flags worked
                // out at login.
                if(grabOtherLogins)
                {
                    model.grabOtherLogins( webtopSessionId,
                                           reconnecting1, maybereconnecting1);
                }
            }
        }, 6000);

        ctx.addPostResponseWork(new Runnable()
        {
            /**
             * Figure out the free memory ratio.
             * @param runtime
             * @param maxHeap
             * @return a value between 0 and 1 - measuring the free memory ratio.
             */
            private float getRatio(Runtime runtime, long maxHeap)
            {
                // The free ratio counts both unused allocated heap and heap not yet allocated:
                // with maxHeap 1000, totalMemory 800 and freeMemory 50 it gives (50 + 200) / 1000
                // = 0.25.
                long localFreeHeap = maxHeap - runtime.totalMemory();
                long localFree = runtime.freeMemory() + localFreeHeap;

                return ((float) localFree) / ((float) maxHeap);
            }
            
            public void run()
            {
                if (heapSampleCount > 0)
                {
                    // Only sample the heap when the memory limit event is enabled
                    if (LoginLogPolicy.POLICY.memoryLimitApproachingEvent().test())
                    {
                        Runtime r = Runtime.getRuntime();
                        long maxHeap = p.getMaximumHeapSize();
                        // A cheap check outside the lock: with the 0.05 default, nothing happens
                        // unless at most 5% of the maximum heap is free.
                        if (getRatio(r, maxHeap) > heapWaterMarkGCTrigger)
                        {
                            return;
                        }

                        // At this stage we have evidence that we may have reached the danger threshold...
                        synchronized (heapSampleMonitor)
                        {
                            // See if we've had a recent heap sample. If so, we can abort.
                            long now = System.currentTimeMillis();
                            long last = lastHeapSample;
                            // Allows at most one sample per interval across all handlers sharing
                            // the monitor; within 30 minutes of the last forced GC, using the
                            // default, it returns.
                            if ((last + heapSampleInterval) > now)
                            {
                                return;
                            }

                            // Recheck the memory threshold now!
                            if (getRatio(r, maxHeap) > heapWaterMarkGCTrigger)
                            {
                                return;
                            }

                            // OK - Now we've seen evidence that heap is low, we execute a heap sample...
                            for (int i = 0; i < heapSampleCount; i++)
                            {
                                // Before triggering GC, measure low water (heapWaterMark) and break out, if we passed the heapWaterMark
                                if (getRatio(r, maxHeap) > heapWaterMark)
                                {
                                    // Leaving here skips the backoff, because memory is back above
                                    // the water mark.
                                    return;
                                }
                                else
                                {
                                    // Each forced GC updates lastHeapSample, so the interval
                                    // restarts from the latest collection.
                                    r.gc();

                                    // Register the last sample time
                                    lastHeapSample = System.currentTimeMillis();
                                }
                            }

                            //OK, we've exhausted the GC count here, but we've still not reached the heapWaterMark
                            //back off exponentially...
                            heapWaterMark /= heapWaterMarkBackoff;
                            // Reached only when every allowed GC left free memory at or below the
                            // water mark. The mark has just been divided by the backoff, so with
                            // defaults 0.15 becomes 0.075, lowering the bar for later samples, and
                            // the memory-limit event is logged.
                            LoginLogPolicy.POLICY.memoryLimitApproaching();
                        }
                    }
                }
            }
        });
    }

	/**
	 * Ignores peer connections; otherwise logs the logout and ends the user's session through the
	 * model with explicitLogout false, while disconnect differs only in passing true.
	 */
	public void logout(DirContext dirContext, String userId, IConnectionInformation conInfo, IServerPolicy config)
    {
        boolean serversideuse = !conInfo.isPeerConnection();
        if (!serversideuse)
        {
            return;
        }

        LoginLogPolicy.POLICY.userLoggedOut(userId);
        boolean explicitLogout = false;
        WebtopSessionModel.getInstance().logoutUser(dirContext, userId, conInfo, explicitLogout, config);
    }

	public void disconnect(DirContext dirContext, String userId, IConnectionInformation conInfo, IServerPolicy config)
    {
        boolean serversideuse = !conInfo.isPeerConnection();
        if (!serversideuse)
        {
            return;
        }
        
        LoginLogPolicy.POLICY.userLoggedOut(userId);
        boolean explicitLogout = true;
        WebtopSessionModel.getInstance().logoutUser(dirContext, userId, conInfo, explicitLogout, config);
    }

    /**
     * Returns 1 or 0 for serial port enabled, or 2 for undecided. ENS values are read in
     * aggregation order until one is not 2, so values 2, 1, 0 give 1. A search base outside the
     * ENS root returns 2 at once and skips the policy fallback. When ENS gives no deciding value,
     * or the search throws NamingException, the server policy's setting decides.
     */
    protected int calculateSerialPortPermission(
        DirContext currentCtx,
        Candidate candidate,
        DirContext ensCtx,
        Name ensRoot,
        CompositeName ensSearchBase)
    {

        int serialFilterResult = 2;
        NamingEnumeration attrNamingEnum;

        String attrId = "sunsgdserialportenabled";

        try
        {
            if(!ensSearchBase.startsWith(ensRoot))
            	return serialFilterResult;
            
            attrNamingEnum = new ENSAttributeAggregation(ensCtx, attrId, ensSearchBase, ensRoot, true);
            while (attrNamingEnum.hasMore() && serialFilterResult == 2)
            {
                String filterVal = String.valueOf(attrNamingEnum.next());
                serialFilterResult = Integer.parseInt(filterVal);
            }
            IServerPolicy policy = ServerPolicy.getServerPolicy();
            if(serialFilterResult == 2)
            {
                // Nothing set in ENS, fall back to the server policy
                serialFilterResult = (policy.isSerialPortEnabled()) ? 1 : 0;
            }
        }
        catch (NamingException ex)
        {
            if(serialFilterResult == 2)
            {
                // Lookup failed, fall back to the server policy
                serialFilterResult = (ServerPolicy.getServerPolicy().isSerialPortEnabled()) ? 1 : 0;
            }
        }

        return serialFilterResult;
    }

    /**
     * Builds the user's device permission entries and writes the printing config string to
     * retDeviceString[0]. A search base outside the ENS root, or any NamingException, returns an
     * empty array; in that case retDeviceString[0] is left as already set, which is null if the
     * failure came before the printing step.
     */
    private String[] calculateDevicePermissions(DirContext currentCtx,
                    ILoginCtx loginCtx, Candidate candidate, String[] retDeviceString, IServerPolicy config, DirContext ensCtx, CompositeName ensRoot)
    {
        ArrayList<String> deviceList = null;
        try
        {
            CompositeName ensSearchBase = new CompositeName(candidate.getEnsEquivName());
            deviceList = new ArrayList<String>();
            NamingEnumeration attrNamingEnum;
            
            if(!ensSearchBase.startsWith(ensRoot))
            	return new String[0];

            String attrId = "scottadeviceconfig";

            attrNamingEnum = new ENSAttributeAggregation(ensCtx, attrId, ensSearchBase, ensRoot, true);
            // Each aggregated scottadeviceconfig value is split on whitespace into separate
            // entries; the fallback list is used only when ENS yields no value at all.
            if( attrNamingEnum.hasMore())
            {
                while (attrNamingEnum.hasMore())
                {
                    String next = String.valueOf(attrNamingEnum.next());
                    StringTokenizer str = new StringTokenizer(next);
                    while (str.hasMoreTokens())
                    {
                        deviceList.add(str.nextToken());
                    }
                }
            }
            else
            {
                for (int i = 0; i < fallbackDeviceConfig.length; i++)
                {
                    deviceList.add(fallbackDeviceConfig[i]);
                }
            }
            
            // The serial bit is added unless the serial result is 0, so a result of 2, left when
            // the name is outside the ENS root, still grants it.
            int netFlag = 8 | 32;
            if (calculateSerialPortPermission(currentCtx, candidate, ensCtx, ensRoot, ensSearchBase) != 0)
            {
                netFlag |= 1;
            }

            // With serial allowed the entry is "2:2048:41:*:0:%%SAME%%" (8|32|1 = 41); without it
            // the flag is 40.
            deviceList.add("2:2048:" + netFlag + ":*:0:%%SAME%%");

            Attribute attr = null;
            // Reset to empty so that the concatenation below starts from a known value.
            retDeviceString[0] = "";
            boolean found = false;
            Attributes theAttrs = null;

            // Need to loop thro' everything until you get a result, as it is possible that dn may resolve
            // to something which doesn't have a scottauserprintingconfig.

            ensSearchBase = new CompositeName(candidate.getEnsEquivName());
            attrNamingEnum = new ENSAttributeAggregation(ensCtx, "dn", ensSearchBase, ensRoot, true);

            // Each dn is made absolute under .../_ens/ unless it already starts with "...". The
            // first entry whose scottauserprintingconfig has a first value other than "0" is used;
            // lookup or attribute errors move on to the next dn.
            while(!found && attrNamingEnum.hasMore())
            {
                String dn = attrNamingEnum.next().toString();
                if (!dn.startsWith("..."))
                {
                    dn = ".../_ens/" + dn;
                }
                try
                {
                    currentCtx.lookup(dn);
                    theAttrs = currentCtx.getAttributes(dn);
                    attr = theAttrs.get("scottauserprintingconfig");

                    if(attr != null && attr.size() > 0 && !attr.get().toString().equals("0"))
                    {
                        found = true;
                    }
                }
                catch (Exception ne)
                {
                    //could be invalid path or cannot resolve attr...get the next one
                }
            }

            // Build the printing config string, one field per printing config attribute
            for (int i=0; i<DeviceManager.PCA_COUNT; i++)
            {
                attr = null;

                if (found && theAttrs != null)
                {
                    attr = theAttrs.get(DeviceManager.getPrintingConfigAttr(i));
                }

                if (attr != null && attr.size()!=0)
                {
                    retDeviceString[0] = retDeviceString[0].concat(attr.get().toString());
                }
                else
                {
                    if (DeviceManager.getPrintingConfigAttr(i).equals("scottamapclientprinters"))
                    {
                        retDeviceString[0] = retDeviceString[0].concat("2");
                    }
                }

                if (i<DeviceManager.PCA_COUNT-1)
                {
                    // Use special \E800 character (PUA character)
                    retDeviceString[0] = retDeviceString[0].concat("\ue800");
                }
            }
            
            
            // ENS or fallback entries come first and the network/serial entry is last.
            String[] tmpRetVal = new String[deviceList.size()];

            deviceList.toArray(tmpRetVal);

            return tmpRetVal;
        }
        catch (NamingException ne)
        {
           return new String[0];
        }
    }

}
