package com.jalnotor.tta.server.server.asad;

import com.jalnotor.jndi.auth.AnonymousAuthAgent;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadFeature;
import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadName;
import com.jalnotor.tta.common.asad.AsadNegotiateParamRequest;
import com.jalnotor.tta.common.asad.AsadNegotiateParamResponse;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asadutils.LoggedOutException;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.IMessageConnectContext;
import com.jalnotor.tta.common.connection.asad.AsadMessageConnect;
import com.jalnotor.tta.common.connection.asad.DefaultAsadEncryption;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateContext;
import com.jalnotor.tta.common.connection.asad.XAsadMessage;
import com.jalnotor.tta.common.connection.josi.JosiObjectTable;
import com.jalnotor.tta.common.connection.raw.INegotiateContext;
import com.jalnotor.tta.common.connection.raw.RawClientConnect;
import com.jalnotor.tta.common.jndi.auth.ExtensibleAgent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.glue.GlueLogPolicy;
import com.jalnotor.tta.server.glue.IListenerRecord;
import com.jalnotor.tta.server.glue.LogoutCtx;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.server.Envelope;
import com.jalnotor.tta.server.server.EnvelopeConnect;
import com.jalnotor.tta.server.server.JServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.event.EventContext;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.NamingListener;

public class AsadEnvelopeConnect
    extends EnvelopeConnect
{
    /*-----------------------------*\
    |                               |
    |         Inner classes         |
    |                               |
    \*-----------------------------*/
    static class ActorNamingEnumeration implements NamingEnumeration {

        int actor;
        NamingEnumeration enumeration;

        public ActorNamingEnumeration(int actor,
                                      NamingEnumeration enumeration)
        {
            this.actor = actor;
            this.enumeration = enumeration;
        }

        public final int getActorID() {
            return actor;
        }

        public final NamingEnumeration getNamingEnumeration() {
            return enumeration;
        }

        public final void close()
            throws NamingException
        {
            enumeration.close();
        }

        public final boolean hasMoreElements()
        {
            return enumeration.hasMoreElements();
        }

        public final boolean hasMore()
            throws NamingException
        {
            return enumeration.hasMore();
        }

        public final Object nextElement()
        {
            return enumeration.nextElement();
        }

        public final Object next()
            throws NamingException
        {
            return enumeration.next();
        }
    }

    static class ActorListenerRecord implements IListenerRecord {

        int actor;
        IListenerRecord listenerRecord;

        public ActorListenerRecord(int actor, IListenerRecord listenerRecord) {
            this.actor = actor;
            this.listenerRecord = listenerRecord;
        }

        public final int getActorID() {
            return actor;
        }

        // IListenerRecord implementation
    
        public final NamingListener getNamingListener() {
            return listenerRecord.getNamingListener();
        }
        
        public final EventContext getEventContext() {
            return listenerRecord.getEventContext();
        }

        public final void cancel()
            throws NamingException
        {
            listenerRecord.cancel();
        }
    }

    private class AsadConnectContext
        extends ConnectContext
        implements IAsadEnvelopeConnectContext
    {
        private int nextActorId = FIRST_ACTOR_ID;

        /* Authenticated lorranix.objectstore.dircontext environments
         * indexed by actorID */
        private Hashtable authDirContexts;

        /* The noAuthDirContext contains the weakly authenticated
         * DirContext for the connecting client. Only one such connection is
         * ever in use (during a multiple p-actor connection) and
         * its actorID is set to zero. */
        private DirContext noAuthDirContext;

        /* An enumeration table which maps query ids to an encapsulated
         * ActorID and NamingEnumeration. */
        private Hashtable<Integer, ActorNamingEnumeration> enumtable;

        /* A table of listener contexts indexed by the IDs of active listeners */
        private Hashtable listenertable;
        private boolean listenertableThreadsWaiting;
        private final Object listenertableSyncObject = new Object();
        private boolean closed;
        
        private String arrayName;
        
        /* A record of data used to negotiate the shared session key for
         * ASAD clients.*/
        private AsadSKIDServerContext skidContext;

        AsadConnectContext(IMessageConnectContext messageConnectContext) {
            super(messageConnectContext);
            authDirContexts = new Hashtable();
        }

        public String getArrayMemberName() {
        	return arrayName;
        }
        
        /* Remove all resources with which this object has been
         * associated. */
        synchronized void close() {
            closed = true;

            JosiObjectTable.getInstance().removeFromSource(this);

            if(null != enumtable) {
                Enumeration elements = enumtable.elements();
                while(elements.hasMoreElements()) {
                    NamingEnumeration enumeration =
                        (NamingEnumeration) (elements.nextElement());
                    try {
                        enumeration.close();
                    } catch(NamingException exp) {}
                }
                enumtable = null;
            }

            /* Should we just call cancelNamingListeners(0, null)?
             * This takes time in very long list, but it would be okay
             * for us to wait here. 
             */
            if(null != listenertable) {
                Enumeration elements = listenertable.elements();
                while(elements.hasMoreElements()) {
                    IListenerRecord record = (IListenerRecord) elements.nextElement();
                    try {
                        record.cancel();
                    } catch(NamingException exp) {
                    }
                }
                listenertable.clear();
            }

            if(null == noAuthDirContext) {
                return;
            }
            try {
                // The unauthenticated context's agent is logged out before the context is closed,
                // and id 0 is dropped from authDirContexts.
                noAuthDirContext.removeFromEnvironment("lorranix.connection.negotiate");

                IAuthAgent agent = (IAuthAgent)
                    noAuthDirContext.removeFromEnvironment("java.naming.auth.agent");
                if(agent != null)
                    agent.logout();

                authDirContexts.remove(0);
                noAuthDirContext.close();
            } catch(NamingException exp) {
                /* just catch exceptions */
            }
        }

        // closes/removed resources associated with the specified actorId
        synchronized void close(int actorId) {
            if(enumtable != null) {
                boolean didSomething = true;
                // Restarts the key scan after each removal so the enumeration is never used after
                // the table has changed; ends when a full pass finds no record for actorId.
                while(didSomething) {
                    didSomething = false;

                    Enumeration elements = enumtable.keys();
                    while(elements.hasMoreElements()) {
                        Object key = elements.nextElement();
                        ActorNamingEnumeration enumeration = enumtable.get(key);
                        if(enumeration.getActorID() == actorId) {
                            try {
                                enumeration.close();
                            } catch(NamingException exp) {}
                            enumtable.remove(key);
                            didSomething = true;
                            break;
                        }
                    }
                }
            }

            if(listenertable != null) {
                // clone is thread safe, direct iteration of listenertable
                // is not thread safe, listenertable is not protected by synchronize in base class
                Enumeration keys = ((Hashtable)listenertable.clone()).keys();
                while(keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    ActorListenerRecord record = (ActorListenerRecord)listenertable.get(key);
                    if (record.getActorID() == actorId) {
                        // For peer connections the record stays in the table and is only
                        // cancelled.
                        if (getAsadNegotiateContext().getConnectionInfo().isPeerConnection() == false) {
                            /*
                             * Peer connections keep their listeners in
                             * the table; they are only cancelled here.
                             */
                            listenertable.remove(key);
                        }
                        try {
                            record.cancel();
                        } catch(NamingException exp) {
                        }
                    }
                }
            }
        }

        public final IAsadNegotiateContext getAsadNegotiateContext() {
            return (IAsadNegotiateContext)
                subContext.getSubContext().getNegotiateContext();
        }

        /* Returns the untracked unauthenticated DirContext if there
         * is one. */
        public final DirContext getUnauthenticatedContext() 
        {
            DirContext context = null;
            try {
                context = (DirContext) noAuthDirContext.lookup("");
            } catch(NamingException ne) {
            } catch(ClassCastException cce) {
            }
            return context;
        }

        public final synchronized int addAuthenticatedContext(
                                                              DirContext       authenticatedDirContext,
                                                              String           fqn,
                                                              int              flags,
                                                              AsadBinary       sessionKey,
                                                              String           password)
        {
            // Actor ids start at FIRST_ACTOR_ID (10) and only increase, so they never clash with
            // id 0, which holds the unauthenticated context.
            int thisActorId = nextActorId++;

            authDirContexts.put(thisActorId, authenticatedDirContext);

            if(firstFQName == null) {
                firstFQName = fqn;
            }

            allFQNames.put(thisActorId, fqn);

            return thisActorId;
        }

        /* Returns the untracked authenticated context if there is one. */
        public final DirContext getAuthenticatedContext(int actorToIdentify)
        {
            DirContext context =
                (DirContext) authDirContexts.get(actorToIdentify);
            try {
                if(null == context) {
                    return context;
                }
                // lookup("") is used to hand back a fresh context; if it fails the stored context
                // itself is returned.
                return (DirContext) context.lookup("");
            } catch(NamingException ne) {}
            return context;
        }
        /* Maps an actorId to its Fully Qualified Name. */
        public final String mapToName(int actorId)
        {
            return (String)allFQNames.get(actorId);
        }

        /* Closes all resources associated with the specified actor
         * and attempts to "forget" it altogether. */
        public final void invalidateActor(int actorToIdentify)
        {
            // close out the actor open resources etc.
            ((AsadConnectContext) AsadEnvelopeConnect.this.connectContext).close(actorToIdentify);

            // should not/cannot close 0 actor
            final int SENTINEL = 0;
            // Actor 0 keeps its context and name: it is the connection's unauthenticated context,
            // released only by close().
            if(actorToIdentify == SENTINEL) {
                return;
            }

            Integer identifier = actorToIdentify;

            authDirContexts.remove(identifier);
            String name = (String)allFQNames.remove(identifier);

            // Forgetting the actor that held the first name leaves firstFQName null; later actors
            // do not take its place.
            if((firstFQName != null) && (firstFQName.equals(name))) {
                firstFQName = null;
            }
        }

        /* Gets an enumeration of all of the currently authenticated
         * actorIds, taken from a copy of the link record.
         */
        public Enumeration getAllActorIds() {
            // A clone is enumerated so that invalidateActor may remove actors while the caller is
            // still iterating.
            return ((Hashtable)allFQNames.clone()).keys();
        }

        /* Saves a namingEnumeration under the id queryId, and associated
         * with the actor id actorId.
         */
        public synchronized void setNamingEnumeration(int queryId,
                                                      int actorId,
                                                      NamingEnumeration enumeration)
        {
            if(null == enumtable) {
                enumtable = new Hashtable();
            }

            enumtable.put(queryId,
                          new ActorNamingEnumeration(actorId, enumeration));
        }

        /* Fetches the namingEnumeration under the id queryId. */
        public synchronized NamingEnumeration getNamingEnumeration(int queryId)
        {
            NamingEnumeration enumeration = null;
            if(null != enumtable) {
                enumeration = (NamingEnumeration) enumtable.get(queryId);
            }

            // Unwraps nested ActorNamingEnumeration layers so callers always get the underlying
            // enumeration.
            while((enumeration != null) &&
                  (enumeration instanceof ActorNamingEnumeration)) {
                enumeration = ((ActorNamingEnumeration)enumeration).getNamingEnumeration();
            }
            return enumeration;
        }

        /* Cancels the namingEnumeration under the id queryId. */
        public synchronized NamingEnumeration cancelNamingEnumeration(int queryId)
        {
            if(null == enumtable) {
                return null;
            }
            
            NamingEnumeration enumeration =
                (NamingEnumeration)enumtable.remove(queryId);
            
            try {
                if(enumeration != null) {
                    enumeration.close();
                }
            } catch(NamingException ne) {}
            return enumeration;
        }

        /* Saves a listener under the id of listenerId, and associated
         * with the actor id actorId.
         */
        public synchronized void setNamingListener(int listenerId,
                                                   int actorId,
                                                   IListenerRecord record)
        {
            // A listener registered after close() is cancelled at once instead of being stored,
            // because close() has already emptied the table.
            if(closed) {
                try {
                    record.cancel();
                } catch(NamingException e) {}
                return;
            }

            /* listenertableSyncObject guards creation of the listener table
             * and wakes threads waiting in cancelNamingListeners.
             */
            synchronized (listenertableSyncObject) {
                // Creating the table wakes any logout thread waiting in cancelNamingListeners.
                if(listenertable == null) {
                    if(listenertableThreadsWaiting) {
                        listenertableSyncObject.notifyAll();
                        listenertableThreadsWaiting = false;
                    }
                    listenertable = new Hashtable();
                }
                listenertable.put(listenerId,
                                  new ActorListenerRecord(actorId, record));
            }
        }

        /* Fetches the listener under the id listenerId. */
        public synchronized IListenerRecord getNamingListener(int listenerId)
        {
            return (listenertable == null) ? null : (IListenerRecord)listenertable.get(listenerId);
        }
                                                                                                        
        /* Removes the listener under the id listenerId. */
        public synchronized IListenerRecord removeNamingListener(int listenerId)
        {
            if(null == listenertable) {
                return null;
            }
            return (IListenerRecord) listenertable.remove(listenerId);
        }

        /* Take any persistent NamingListeners associated
         * with this actor and shut them down. */
        public void cancelNamingListeners(int actorId, NamingException cause)
        {
            // Possible race condition: the user may log in before the
            // listener table gets created, so wait for it on logout
            // so that permanent listeners get cancelled.
            if ((listenertable == null) && (cause instanceof LoggedOutException)) {
                synchronized (listenertableSyncObject) {
                    if (listenertable == null) {
                        listenertableThreadsWaiting = true;
                        try {
                            // Waits at most 60 seconds for setNamingListener to create the table,
                            // so a logout racing a login still cancels listeners created just
                            // after it; setNamingListener clears the waiting flag and wakes this
                            // thread.
                            listenertableSyncObject.wait(60000);
                        } catch (InterruptedException exp) {
                            // just eat it.
                        }
                    }
                }
            }

            if(listenertable != null) {
                boolean didSomething = true;
                // The scan restarts after every removal because the Hashtable enumeration is not
                // safe to continue once an entry has been removed; a list of n listeners costs O(n
                // squared).
                while(didSomething) {
                    didSomething = false;

                    Enumeration keys = listenertable.keys();
                    while(keys.hasMoreElements()) {
                        Object key = keys.nextElement();
                        ActorListenerRecord record = (ActorListenerRecord) (listenertable.get(key));
                        // A null entry means another thread removed the key during the scan, so
                        // the scan starts over.
                        if(record == null) {
                            // restart the scan
                            didSomething = true;
                            break;
                        }
                        if (record.getActorID() == actorId) {
                            // the outer try-catch handles the NamingException
                            // thrown by record.cancel()
                            try {
                                NamingExceptionEvent event =  new NamingExceptionEvent(record.getEventContext(), cause);
                                try {
                                    NamingListener listener = record.getNamingListener();
                                    listener.namingExceptionThrown(event);
                                } finally {
                                    listenertable.remove(key);
                                    record.cancel();
                                }
                            } catch(NamingException exp) {
                                // ignoring exception from cancel
                            }
                            didSomething = true;
                            break;
                        }
                    }
                }
            }
        }

        /* Set the DirContext for the unauthenticated-but-tracked actor. */
        public final void setUnauthenticatedContext(INegotiateContext matchCtx)
        {
            boolean newContext = false;

            // The user context is fetched only once; later calls reuse it and only reset its auth
            // agent.
            if(noAuthDirContext == null ) {
                noAuthDirContext = JServer.getAsadOpHandler().getUserContext();
                newContext = true;
            }
            try {
                if(newContext) {
                    // pass through the anonContext
                    noAuthDirContext = 
                        (DirContext) noAuthDirContext.lookup("");
                }
                    

                // set the connection Properties
                ExtensibleAgent agentWrapper =
                    new ExtensibleAgent(AnonymousAuthAgent.ANONYMOUS_AGENT);
                
                noAuthDirContext.addToEnvironment("java.naming.auth.agent", agentWrapper);
                IConnectionInformation connectionInfo = 
                    getAsadNegotiateContext().getConnectionInfo();
                IReplicationManager repManager;
                repManager = ReplicationManager.getInstance();
                if(repManager == null ) {
                    repManager = ReplicationManager.getInstance(noAuthDirContext);
                }
                String[] arrayName = new String[1];
            
                // The replication manager may supply a connection-specific agent and, through the
                // one-element array, the array member name; either may be absent.
                IAuthAgent agent = repManager.getConnectionAgent(connectionInfo, arrayName);
                
                if(arrayName[0] != null) this.arrayName = arrayName[0];
                
                if (agent != null) {
                    agentWrapper = new ExtensibleAgent(agent);
                noAuthDirContext.addToEnvironment("java.naming.auth.agent", agentWrapper);
            }
            } catch(NamingException exp) {
                // do nothing.
            }

            /* Replace an older anonymous object, if one exists. */
            DirContext oldContext = (DirContext)
                (authDirContexts.remove(0));

            if(oldContext != null) {
                try {
                    IAuthAgent agent = (IAuthAgent)
                        oldContext.removeFromEnvironment("java.naming.auth.agent");
                    if(agent != null)
                        agent.logout();
                } catch(NamingException exp) {
                    // do nothing.
                }
            }

            authDirContexts.put(0, noAuthDirContext);
        }

        /* Get-Access to the SKID ServerContext for this connection
         * (could return null if none exists). 
         */
        public synchronized AsadSKIDServerContext getAsadSKIDServerContext() {
            return skidContext;
        }
        
        /* Set-Access to the SKID ServerContext for this connection.
         */
        public synchronized void setAsadSKIDServerContext(AsadSKIDServerContext skidContext) {
            this.skidContext = skidContext;
        }
    }

    /*-------------------------------------------*\
    |                                             |
    |            Class variables and constants    |
    |                                             |
    \*-------------------------------------------*/
    private RawClientConnect rawConnect;
    private BlockingQueue<Envelope> readyRequest;
    private final Object queueMonitor;
    private boolean isThrottled;
    private IServerPolicy serverPolicy;
    private static final String NEGOTIATE_NOT_FOUND_STR =
        "ASAD Negotiate request packet not found";

    private static final int FIRST_ACTOR_ID = 10;

    
    /*-------------------------------------------*\
    |                                             |
    |             Class constructors              |
    |                                             |
    \*-------------------------------------------*/
    public AsadEnvelopeConnect(RawClientConnect rawConnect)
    {
        this.rawConnect = rawConnect;
        connect = new AsadMessageConnect(rawConnect);
        connectContext = new AsadConnectContext(connect.getContext());
        serverPolicy = ServerPolicy.getServerPolicy();
        int maxPendingRequests = serverPolicy.getMaxPendingRequests();
        readyRequest = new ArrayBlockingQueue<Envelope>(maxPendingRequests);
        queueMonitor = new Object();
    }
    
    /*---------------------------------------------*\
    |                                               |
    |               Class methods                   |
    |                 and                           |
    |       Interface implementations               |
    |                                               |
    \*---------------------------------------------*/

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString() );
        buf.append("--- readyRequest ------------ ");

        // sync on the queue
        synchronized (queueMonitor) {
            buf.append (readyRequest.toString() );
        }

        return buf.toString();
    }
    
    public IAsadEnvelopeConnectContext getAsadContext() {
        return (IAsadEnvelopeConnectContext) (this.connectContext);
    }

    /* Double check that we have a newly established
     * Asad connection.  Perform any application-level
     * negotiation required for the current version of the
     * ASAD protocol.
     */
    
    public void negotiate(boolean isThrottled) throws IOException {
        this.isThrottled = isThrottled;
        Envelope envelope = null;
        XAsadMessage negotiateRequest;
        try {
            negotiateRequest = (XAsadMessage) connect.read();
        } catch (ClassCastException cce) {
            throw new IOException(NEGOTIATE_NOT_FOUND_STR);
        }
        AsadNegotiateParamRequest negotiateParamRequest =
            new AsadNegotiateParamRequest(negotiateRequest.param().copy() );
        XAsadMessage negotiateResponse =
            getNegotiateResponse(negotiateRequest);
        if (null == negotiateResponse) {
            throw new IOException();
        }
        else {
            // set negotiate context to rawConnect
            try {
                IReplicationManager rm =
                ReplicationManager.getInstance();
			// When no replication manager exists yet, one is created from the user context.
			if(rm == null) rm = ReplicationManager.getInstance(JServer.getAsadOpHandler().getUserContext());
                rawConnect.setNegotiateContext(
                    new ServerAsadNegotiateContext(
                        negotiateParamRequest,
                        new AsadNegotiateParamResponse(negotiateResponse.param().copy() ),
                        (0 != negotiateResponse.flag_encrypted() ),
                        rawConnect.getSocket(),
                        rm
                        )
                    );
            }
            catch (NamingException ne) {
                throw new IOException(
                    "Encountered unexpected NamingException: " + ne);
            }
            
            /* Register the unauthenticated context for this connection. */
            ((AsadConnectContext) connectContext).setUnauthenticatedContext(
                this.rawConnect.getContext().getNegotiateContext());
                
            XAsadMessage response = negotiateResponse;
            connect.write(response);
            connect.flush();
        }
    }
    
    @Override
	public void negotiate() throws IOException {
        Envelope envelope = null;
        XAsadMessage negotiateRequest;
        try {
            negotiateRequest = (XAsadMessage) connect.read();
        } catch (ClassCastException cce) {
            throw new IOException(NEGOTIATE_NOT_FOUND_STR);
        }

        XAsadMessage negotiateResponse =
            getNegotiateResponse(negotiateRequest);
        if (null == negotiateResponse) {
            throw new IOException();
        }
        else {
            XAsadMessage response = negotiateResponse;
            connect.write(response);
            connect.flush();
            
        }
    }
    
    @Override
	public Envelope read() throws IOException
    {
        Envelope envelope = super.read();

        XAsadMessage message = (XAsadMessage)(envelope.getMessage());

        // A non-zero prerequisite id means the request depends on an earlier transaction, which is
        // rejected rather than queued.
        if(message.getPrerequisiteId() == 0) {
            return getNextReadyRequest(envelope);
        } else {
            GlueLogPolicy.POLICY.prerequisitesNotSupported(
                envelope.toString());
            throw new ProtocolException("ASAD prereqs are not supported");
        }
    }

    @Override
	public void close()
    {

        /* Get whether or not this is a Peer Connection */
        IAsadNegotiateContext negocontext = ((AsadConnectContext) connectContext).getAsadNegotiateContext();
        // Peer status is read before super.close(), while the negotiate context can still be
        // reached.
        boolean isPeer = negocontext == null ? false : negocontext.getConnectionInfo().isPeerConnection();
        
        /* Close out the super first. */
        super.close();
        try {
            IAuthAgent agent = (IAuthAgent)
                ((AsadConnectContext) connectContext).getUnauthenticatedContext().removeFromEnvironment("java.naming.auth.agent");
            if(agent != null) {
                agent.logout();
            }
        }
        // not a problem if it didn't exist
        catch(NullPointerException e) {
        }
        catch(NamingException ne) {
        }

        ((AsadConnectContext) connectContext).close();

        // send logout to all actors to remove open resources etc.
        Enumeration names = getAsadContext().getAllActorIds();
        while(names.hasMoreElements()) {
            int actorId = ((Integer) (names.nextElement())).intValue();
            String fqName = getAsadContext().mapToName(actorId);
            DirContext ctx = getAsadContext().getAuthenticatedContext(actorId);
                
            // Falling back to the unauthenticated context still sends a logout for an actor whose
            // authentication may be in flight.
            if(null == ctx) {
            	// we'll still send a logout, because the auth might still be
            	// in flight.
            	ctx = getAsadContext().getUnauthenticatedContext();
            }
            LogoutCtx target = new LogoutCtx(ctx,isPeer,fqName,((AsadConnectContext) connectContext).getAsadNegotiateContext().getConnectionInfo());
        	
            JServer.getAsadOpHandler().disconnect(target,serverPolicy);
        }
    }

    @Override
	public InetAddress getRemoteIP() {
            return rawConnect.getRemoteAddress();
    }

    @Override
	public InetAddress getLocalIP() {
            return rawConnect.getLocalAddress();
    }

    
    /*---------------------------------------------*\
    |                                               |
    |                Internal methods               |
    \*---------------------------------------------*/

    // After a response is written, hand back the next queued request,
    // if there is one.
    @Override
	protected Envelope writeResponse(Envelope response) {

        super.writeResponse(response);

        // decrement and fetch atomically
        synchronized (queueMonitor) {
            // Decrement and the next fetch happen under one lock, so a concurrent read() cannot
            // see the freed slot before the queued request claims it.
            numPending--;

            Envelope envelope = null;
            envelope = getNextReadyRequest(null);

            return envelope;
        }
    }

    private XAsadMessage getNegotiateResponse(XAsadMessage request)
        throws IOException
    {
        if (null == request) {
            return null;
            }

        // first field is a byte
        if (0 != request.command().command()) {
            return null;
        }

        AsadNegotiateParamRequest negotiateParamRequest =
            new AsadNegotiateParamRequest(request.param().copy() );
        if (null == negotiateParamRequest) {
            return null;
        }

        Enumeration e = negotiateParamRequest.features().items().enumerator();
        
        String browserVendor = null;
        String browserClass = null;
        

        while (e.hasMoreElements()) {
            AsadFeature feature = (AsadFeature)e.nextElement();
            
            String lcName = feature.name().toUTF8String().toLowerCase();

            // first field is a namedValue (name string and anyValue data)
            // data is a binary
            if (lcName.equalsIgnoreCase(
                "browser.vendor")) {
                browserVendor = feature.data().toUTF8String();
            }
            else {
                
                if (lcName.equalsIgnoreCase(
                    "browser")) {
                    browserClass = feature.data().toUTF8String();
                }
            }
        }
        
        /* A Sun Java plug-in client gets error code 3 in the response.
         */
        int errorCode = 0;
        // A client reporting both this vendor and this browser class gets error code 3; everything
        // else is negotiated normally.
        if((browserVendor != null && browserVendor.equals("Sun Microsystems, Inc.") ) &&
           (browserClass != null && browserClass.equals("sun.plugin")))
        {
        	errorCode = 3;
        }
         

        // We have ASAD version 3.
        int asadVersion = 3;

        // The version used is the lower of 3 and the client's maximum; for example, a client
        // supporting 2 gets 2, which still receives feature lists.
        if (negotiateParamRequest.max_version_supported() < asadVersion) {
            asadVersion = negotiateParamRequest.max_version_supported();
        }

        XAsadMessage response = new XAsadMessage();

        response.protocol_version(asadVersion);

        response.flag_encrypted(request.flag_encrypted() );

        response.flag_compressed(request.flag_compressed() );

        response.flag_response_expected((byte)0);

        response.flag_extended_error_info((byte)0);

        response.flag_reliable_delivery(request.flag_reliable_delivery() );

        response.flag_prerequisite_must_succeed((byte)0);

        response.flag_operation_properties((byte)0);

        response.command(request.command() );

        response.transactionid(request.transactionid() );

        response.prerequisite_transaction_id(
            request.prerequisite_transaction_id() );

        response.errorcode(errorCode);

        // zero length localehint.
        response.locale(0);

        response.actors_length(request.actors_length() );

        response.actors(request.actors() );

        AsadNegotiateParamResponse halfsize =
            new AsadNegotiateParamResponse();

        halfsize.versiontouse(asadVersion);

        halfsize.max_transaction_history(
            serverPolicy.getMaxTransactionHistory() );

        halfsize.servertfnprefix(
            new AsadName(serverPolicy.getServerTFNPrefix() ) );

        halfsize.software(new AsadString("Secure Global Desktop") );

        halfsize.version(new AsadString("5.60.514") );

        AsadFeatureList fl = new AsadFeatureList();

        switch(negotiateParamRequest.type()) {
        // Type 0 gets no feature list; types 1 and 2 get one only from version 2 up.
        case 0:
            
            halfsize.type(0);

            break;
        case 1:

            halfsize.type(1);

            // user is a full featurelist response
            if (2 <= asadVersion) {
                AsadList list = new AsadList(AsadFeature.class);
                addUserFeatures(list, negotiateParamRequest);
                XAsadMessage.addFeature(list, "Capabilities", "1.1 1.2");
                fl.items(list);
                fl.items_length(list.length() );
                halfsize.features(fl);
            }
            break;
        case 2:
            halfsize.type(2);

            // authenticated is a full featurelist response
            if (2 <= asadVersion) {
                // write the features
                AsadList list = new AsadList(AsadFeature.class);
                XAsadMessage.addFeature(list, "Capabilities", "1.1 1.2 2.1");
               
                // Add the Encryption type supported as well.
                XAsadMessage.addFeature(list, "Asad Encryption Type", DefaultAsadEncryption.ENCRYPTION.getName());
                InetAddress ipAddress = this.connectContext.getSubContext().getSubContext().getRemoteAddr();
                InetAddress ipLocalAddress = this.connectContext.getSubContext().getSubContext().getLocalAddr();
                XAsadMessage.addFeature(list, "Client IP", ipAddress.getHostAddress());
                XAsadMessage.addFeature(list, "Server IP", ipLocalAddress.getHostAddress());
                
                fl.items(list);
                fl.items_length(list.length() );
                halfsize.features(fl);
            }
            break;
        // An unknown request type is answered as type 0, with no features.
        default:
            // if we have an illegal/unsupported type, return the most basic type
            halfsize.type(0);
            break;
        }

        response.param_length(halfsize.howBig());
        response.param(halfsize);

        return response;
    }

    /* Select the supported locale that matches to the largest degree
     * against the locale advertised by the client. */
    private String selectInitialLocale(AsadNegotiateParamRequest arequest)
    {
        String[] local = serverPolicy.getSupportedLocales();

        /* We should always have a local */
        String l = "en-us";

        if(local.length > 0) {
            /* Default to the first configured locale. */
            l = local[0];
        }

        /* Pick the longest matching locale supported by the server
         * which matches against the locale name used by the client in
         * its host. */

        Enumeration fe = arequest.features().items().enumerator();
        boolean allGood = true;
        while(allGood && fe.hasMoreElements()) {
            AsadFeature feature = (AsadFeature)fe.nextElement();
            String lcName = feature.name().toUTF8String().toLowerCase();
            if(lcName.equalsIgnoreCase("locale")) {
                /* Begin matching algorithm. */

                /* Underscores are treated as hyphens. */
                String hostLocale =
                    feature.data().toUTF8String().replace('_', '-').toLowerCase();
                /* Store the longest match prefix as long as the
                 * character being matched is the same. */
                int hostLength = hostLocale.length();

                /* Scan each possible locale for the longest
                 * applicable prefix. */
                int biggestMatch = 0;
                for(int i = 0; i < local.length; i++) {
                    int max = local[i].length();
                    int match = 0;

                    // Compares characters from the start and counts the shared prefix; for
                    // example, host "en-gb" against "en-us" matches 3 ("en-").
                    while(((match < hostLength) && (match < max)) &&
                          hostLocale.charAt(match) ==
                          local[i].charAt(match)) {
                        match++;
                    }

                    // Only a strictly longer match replaces the choice, so on a tie the earlier
                    // configured locale wins; with no match the first configured locale, or
                    // "en-us", is used.
                    if(match > biggestMatch) {
                        biggestMatch = match;
                        l = local[i];
                    }
                }
                // Only the first "locale" feature is considered.
                allGood = false;
            }
        }
        return l;
    }

    private void addUserFeatures(AsadList list,
        AsadNegotiateParamRequest arequest)
    {
        XAsadMessage.addFeature(list, "Bad Version Page", "../resources/login/sco/tta/boot/badversion.html");

        XAsadMessage.addFeature(list, "CGI Script",
            "../cgi-bin/ttawebtop.cgi");

        XAsadMessage.addFeature(list, "Entry Page", "../index.html");

        XAsadMessage.addFeature(list, "Icon Prefix", "../resources/icons/");

        XAsadMessage.addFeature(list, "Icon Size", "32");

        XAsadMessage.addFeature(list, "Login Page", "index.html");

        XAsadMessage.addFeature(list, "Login Kiosk Page", "kiosk.html");

        XAsadMessage.addFeature(list, "Login Prefix", "../resources/login/");

        XAsadMessage.addFeature(list, "Tray Page", "left.html");

        XAsadMessage.addFeature(list, "Webtop Error Page", "wt_error.html");

        XAsadMessage.addFeature(list, "Webtop Page", "index.html");

        XAsadMessage.addFeature(list, "Webtop Prefix",
            "../resources/webtops/");

        XAsadMessage.addFeature(list, "Webtop Shutdown Page",
            "wt_shutdown.html");
        
        /* Pick the locale from the user's expressed preference. */
        String l = selectInitialLocale(arequest);

        XAsadMessage.addFeature(list, "Locale", l);
        
        String theme = serverPolicy.getLoginTheme();

        XAsadMessage.addFeature(list, "Theme", theme);

        // If system is in disabled mode, use the URL configured in the
        // policy (if any else use default), else get it from
        // replication.
        String initialURL = null;
        try {
        	String newMode = serverPolicy.getAcceptNewConnections();
        	// In disabled mode the policy URL is used, else the serverdisabled page for the chosen
        	// locale.
        	if (newMode != null && newMode.equalsIgnoreCase("disabled")) {
        		initialURL = serverPolicy.getRedirectionUrl();
        		if ((initialURL == null) || initialURL.equals("")) {
        			initialURL = "resources/login/sco/tta/boot/locale=" + l + "/serverdisabled.html";
        		}
        	} else {
	            com.jalnotor.tta.server.replication.IReplicationManager rm =
	                ReplicationManager.getInstance(serverPolicy.getInitialTFNContext());
	
	            if(!rm.isAcceptingUserConnections()) {
	                // Get redirection URL from policy.  If not configured use
	                // default error page.
	                initialURL = serverPolicy.getRedirectionUrl();
	                if (initialURL == null) {
	                    initialURL = "";
	                }
	                if (initialURL.equals("")) {
                    	initialURL = "resources/login/sco/tta/boot/locale=" + l + "/synch.html";
	                }
	            } else { // Check for out-of-connections error
	                // Type 2 (authenticated) requests are never redirected for throttling.
	                if (arequest.type() != 2 &&
	                    isThrottled == true) {
	                    //
	                    // Authenticated requests are skipped here.
	                    //
	                    // Get redirection URL from policy.  If not configured use
	                    // default error page.
	                    initialURL = serverPolicy.getRedirectionUrl();
	                    if (initialURL == null) {
	                        initialURL = "";
	                    }
	                    if (initialURL.equals("")) {
                        	initialURL = "resources/login/sco/tta/boot/locale=" + l + "/outofconnections.html";
	                    }
	                }
	            }
        	}
        // If there is an initial URL defined, add redirectionurl feature
            if (initialURL != null) {
                XAsadMessage.addFeature(list, "redirectionurl", initialURL);
            } // Add the configured client features.
            NamingEnumeration enumeration =
                serverPolicy.getClientFeatureList().getAll();

            while(enumeration.hasMoreElements()) {
                Attribute attribute = (Attribute)
                    (enumeration.nextElement());
                XAsadMessage.addFeature(list,
                    attribute.getID(),
                    (String) attribute.get());
            }
        } catch (ConfigException e) {
        	// IGNORE exceptions and don't add redirectionurl feature.
        } catch (NamingException e) {
            // IGNORE exceptions and don't add redirectionurl feature.
        }
    }

    /* Handle potential queue full by performing retries.
     */
    private boolean addToQueue(Envelope envelope)
    {
        int tries = 0;
        boolean added = false;
        // Retries offer() once a second, giving up after 10 failed tries (about 10 seconds) or on
        // interrupt; each wait releases queueMonitor, which the caller holds, so other readers and
        // writers can drain the queue meanwhile.
        while (!added) { 
            added = readyRequest.offer(envelope);
            if (added) {
                continue;
        }
            tries++;
            if (tries > 10) {
                /* Only loop until we've waited for 10 sec max. */
                break;
        }
            else {
                try {
                    queueMonitor.wait(1000);  // no need to monopolize the resources.
                } catch (InterruptedException exp) {
                    // ignore
                    break;
                }
            }
        }
        return added;
    }
    
    // Warning: This method can remove an entry from the queue and will
    // return that entry even it can't successfully add its requesting
    // entry on the queue.
    //
    // If caller passes in a non-null envelope at the load limit and the
    // queue stays full, the envelope is answered with an error instead
    // 
    // Note this method is called from two places - writeResponse and read().
    // In either case need to lock on the queueMonitor so two sequences are not
    // interleaved improperly. We use the queueMonitor lock for this purpose.
    private Envelope getNextReadyRequest(Envelope wrapperOfMsg)
    {
        // sync block
        synchronized (queueMonitor) {
            // Admits a request for processing only while numPending is below the policy's
            // processed-request limit; numPending rises once per request handed out and falls once
            // per response written.
            if (numPending < serverPolicy.getMaxProcessedRequests()) {
                // Empty queue: the caller's own request goes straight through, so with no backlog
                // a request is processed in arrival order without touching the queue.
                if (readyRequest.isEmpty() ) {
                    if (wrapperOfMsg != null) {
                        numPending++;
                    }
                    return wrapperOfMsg;
                }
                // we have a caller Queue
                if (wrapperOfMsg != null) {
                    // If the request cannot be queued it is handed back and processed anyway, so
                    // numPending is not raised for it and may undercount.
                    if (!addToQueue(wrapperOfMsg)) {
                        return wrapperOfMsg;
                    }
                }

                // now blocked remove from readyRequest queue.
                Envelope envelope = null;
                try {
                    // take() blocks while holding queueMonitor; it only returns at once here
                    // because the queue is known to be non-empty, either from the check above or
                    // from the offer just made.
                    envelope = readyRequest.take();
                    if (envelope != null) {
                        numPending++;
                    }
                } catch(InterruptedException e) {
                    // just return null, no retries
                }
                return envelope;
            }

            // if we get to here, we have met the current load limit

            // retry to add to queue, report Full if it can't add.
            if (wrapperOfMsg != null) {
                // At the load limit a queued request is returned later by writeResponse; if the
                // queue stays full for about ten seconds the request is answered with
                // ErrServerFailure (18), as a request that fails in processing is, and the
                // answer's writeResponse gives back the numPending counted for it here.
                if (!addToQueue(wrapperOfMsg)) {
                    // report queue full
                    XAsadMessage request = (XAsadMessage) wrapperOfMsg.getMessage();
                    XAsadMessage response = new XAsadMessage();
                    response.protocol_version(request.protocol_version());
                    response.flag_reliable_delivery(request.flag_reliable_delivery());
                    response.command(request.command());
                    response.transactionid(request.transactionid());
                    response.prerequisite_transaction_id(request.prerequisite_transaction_id());
                    response.actors_length(request.actors_length());
                    response.actors(request.actors());
                    response.errorcode(18);
                    numPending++;
                    return wrapperOfMsg.setResponse(response, true);
                }
            }
            return null;
        }
    }
}
