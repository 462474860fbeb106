/*
 * Serves SOAP web-service calls, one request envelope per processEnvelope call. The request is
 * parsed into a WebserviceRequest and its arguments are converted. Connection info is then looked
 * up in the shared master connection table, keyed by this task's calcTaskId and a session
 * identifier. The SOAPController is invoked with that connection info added as the first argument,
 * and the result or fault is packed into a SOAPSender for the reply. The constructor must run
 * first, since it registers this task's default entry in the master table. getType picks a worker
 * pool from the SOAP action, and a static PVC listener, when set, gets a copy of each reply.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.cid.security.skid.SKIDServer;
import com.jalnotor.tta.common.connection.raw.IRawConnectContext;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPSender;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.server.CalcTask;
import com.jalnotor.tta.server.server.Envelope;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;
import com.jalnotor.tta.server.server.ITaskCreator;
import com.lorranix.tta.webservices.client.views.SgdPasswd;
import com.lorranix.tta.webservices.impl.ImplConstants;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SOAPCalcTask extends CalcTask {
    private static final Logger LOG = Logger.getLogger(SOAPCalcTask.class.getName());
    /**
     * Shared by every instance and null until setPVCListener is called; while null, replies are
     * not forwarded anywhere.
     */
    private static PVCListener listener = null;
    
    public static void setPVCListener(final PVCListener pvclistener) {
        SOAPCalcTask.listener = pvclistener;
    }
    
    /**
     * Resolved once per task, when the instance is created, from the current server policy.
     */
    SOAPController soapcontroller = ServerPolicy.getServerPolicy()
        .getSOAPController();
    ISOAPMasterConnectionInfo masterinfo;

    SKIDServer skidServer;
    IRawConnectContext connection;
    String calcTaskId;
    IEnvelopeConnectOwner connectowner;

    /**
     * The task id is built first because it is the key used for this task's default entry in the
     * master table, and later for connection lookups and the controller call.
     */
    public SOAPCalcTask(ITaskCreator taskcreator,
                        IReplicationManager replication,
                        IEnvelopeConnectOwner envelopeconnectowner,
                        IRawConnectContext connect) {
        
        super(taskcreator);
        connection = connect;
        connectowner = envelopeconnectowner;
        final SecureRandom rand = new SecureRandom();
        // Joins the object's hash code and a random long as decimal text, e.g. hash 12345 and
        // random -678 give "12345-678".
        calcTaskId = Integer.toString(hashCode()) + Long.toString(rand.nextLong());
        
        /* get the master connection info */
        masterinfo = SOAPMasterConnectionInfo.getInstance();
        // The master connection info is shared between tasks; it is created from the replication
        // manager only when no instance exists yet.
        if (masterinfo == null) {
            masterinfo = SOAPMasterConnectionInfo.createInstance(replication);
        }

        /* create Skid Server */
        try {
            // If construction throws, the exception is dropped and skidServer stays null, and that
            // null is what gets registered with the default entry below.
            skidServer = new SKIDServer();
        } catch (Exception ex) {
            // ignore
        }
        // Ties the raw connection and SKID server to calcTaskId so that later getConnectionInfo
        // calls with this id can find them.
        masterinfo.addDefaultEntry(connect, skidServer, calcTaskId);
    }
    
    /**
     * Returns null when no reply should be sent; otherwise it returns the envelope carrying a
     * SOAPResponseMessage that holds either a return value or a fault.
     */
    @Override
    protected Envelope processEnvelope(final Envelope requestEnvelope) throws IOException {
        // The cast assumes every envelope given to this task carries a SOAPRequestMessage.
        final SOAPRequestMessage soapRequestMessage = (SOAPRequestMessage) requestEnvelope.getMessage();
        final SOAPReader reader = soapRequestMessage.getReader();
        
        SOAPCallException requestException = null;
            
        WebserviceRequest req = null;
        try {
            final SOAPParser parser = new SOAPParser(reader);
            // When parsing fails, req stays null, so the conversion block below is skipped and
            // only the Server.Failed fault is carried forward.
            req = parser.parse();

            /* Transfer any headers we've found into the request object */
            req.setHeaders(reader.getHeaders());
        } catch (final Exception e) {
            requestException = new SOAPCallException("Server.Failed");
            SOAPLogPolicy.POLICY.requestError(requestException.getType(), 
                                              "Could not parse SOAP request", 
                                              e);
            // This will have to suffice until messages are trickled down from
            // SOAPParser
        }
        
        Object returnValue = null;
        Object[] arguments = null;
        final SOAPSender sender = new SOAPSender(true);
        String processorname = null;
        String processornamespace = null;
        String function = null;
        
        // Only messages that are requests have their arguments converted; any other message leaves
        // arguments null, and so no controller call is made.
        if ((req != null) && req.isRequest()) {
            processorname = req.getShortNamespace();
            if (processorname != null)
                sender.setProcessorName(processorname);
            processornamespace = req.getNamespace();
            sender.setProcessorNamespace(processornamespace);
            // Doc-literal requests are answered in document style, all others in RPC style.
            sender.isRPC(!req.isDocLit());

            function = req.getFunction();
            sender.setFunctionName(function);
            try {
                // A non-null fault code means the incoming message is itself a fault rather than a
                // call.
                String faultCode = req.getFaultCode();
                if (faultCode == null) {
                    final Convertor convertor = 
                        new Convertor(req.isDocLit());
                    arguments = convertor.convert(req);
                } else {
                    // This is a response, which means we just received
                    // a response from the TCC concerning an event.
                    // No need to send a response back.
                    if (reader.isServerOutpostResponse()) {
                        LOG.log(
                            Level.FINEST, 
                            "Received a fault from the TCC, code={0}, string={1}", 
                            new Object[] {req.getFaultCode(), req.getFaultString()}
                        );
                        // A fault that answers an earlier server-sent event is only logged, and no
                        // reply envelope is produced.
                        return null;
                    } else {
                        LOG.log(Level.FINE, "Received a fault, code={0}, string={1}, details={2}", 
                                new Object[] {
                                    req.getFaultCode(), req.getFaultString(), req.getFaultDetail()
                                });
                        // Any other incoming fault is answered with a Client.PermissionDenied
                        // fault.
                        requestException = new SOAPCallException("Client.PermissionDenied");
                    }
                }
            } catch (final Exception e) {
                requestException = new SOAPCallException("Server.Failed");
                SOAPLogPolicy.POLICY.requestError(requestException.getType(), 
                                                  "Could not convert SOAP request to SOAP command", 
                                                  e);
                // This will have to suffice until messages are trickled down
                // from the convertor
            }
        }

        String sessionId = reader.getSessionId();
        // After any failure so far, the session id is forced to empty, so the reader's id is not
        // used for the connection lookup.
        if (requestException != null)
            sessionId = "";

        /* Kludge to get around deficiency in session ID handling */
        if (sessionId == null) {
            // Falls back to a leading String argument, e.g. arguments {"abc", 5} give session id
            // "abc"; with no such argument the id is empty.
            if (arguments != null && arguments.length >= 1 && (arguments[0] instanceof String))
                sessionId = arguments[0].toString();
            else
                sessionId = "";
        }
        sender.setSessionId(sessionId);
        sender.setMessageId(reader.getMessageId());
        sender.setCompressed(reader.isCompressedResponseOK());

        if (reader.getTransactionId() != null)
            sender.setTransactionId(reader.getTransactionId());
        
        /* get the connection information */
        SOAPConnectionInfo si = null;
        // Ordinary calls look up connection info by session, while responses to server events use
        // the connection cookie instead.
        if (!reader.isServerOutpostResponse()) {
            SessionIdentifier sessionIdentifier = null;
            // Calls to the "skid" processor, in any letter case, are matched by this task's own id
            // with the flag false; all others use the session id with the flag true.
            if (processorname != null && processorname.equalsIgnoreCase("skid")){
                sessionIdentifier = new SessionIdentifier(calcTaskId, false);
            } else {
                sessionIdentifier = new SessionIdentifier(sessionId,true);
            }
            // A null result means no known connection, which turns into a Server.CannotDo fault
            // and skips the controller call.
            si = masterinfo.getConnectionInfo(calcTaskId, sessionIdentifier);
            if (si != null) {
                // Each successful lookup refreshes the per-call details from the reader and
                // envelope, including the time of this API call.
                si.setEnvelopeConnectOwner(connectowner);
                si.setSuperUser(reader.getSuperUser());
                si.setLastAPICall(System.currentTimeMillis());
                si.setUserId(reader.getUserId());
                si.setPeerConnection(reader.getIsPeer());
                si.setSubmission(requestEnvelope.getSubmissionToClient());
                    
                /* 
                 * for existing connection we mark the session identifier as
                 * authenticated to proceed with SOAP API calls 
                 */
                si.setSessionIdentifier(sessionIdentifier);
                    
                // The message id and gateway signing fields are copied from the reader on every
                // call, so they describe the current request only.
                si.setMessageId(reader.getMessageId());
                si.setGatewayFeatures(reader.getAlgorithm(),
                                      reader.getEncoding(), 
                                      reader.getSignedData(),
                                      reader.getSignature());
            } else {
                requestException = new SOAPCallException("Server.CannotDo");
                SOAPLogPolicy.POLICY.requestError(requestException.getType(), 
                                                  "No connection info for SOAP request", 
                                                  requestException);
            }
        } else {
            // Unlike the branch above, this result is used without a null check.
            si = masterinfo.getSOConnectionInfo(reader.getConnectionCookie(),
                                                requestEnvelope.getSubmissionToClient(),
                                                connection,
                                                calcTaskId);
            if (si.getClientIp() == null)
                si.setClientIp(reader.getClientIp());
            // The SSL flag from the reader sets the connection type only when
            // determineActualConnectionType returns 3.
            if (si.determineActualConnectionType() == 3) {
                si.setConnectionType(reader.getSSLFlag());
            }
            si.setConnId(calcTaskId);
        }
        
        /*
         * Handle webserver authentication.
         */
        if (reader.getWebserverAuth() != null && si != null) { 
            // The header is Base64-decoded and compared exactly to the configured proxy user and
            // password joined by a colon; the outcome, true or false, is stored on the connection
            // info.
            boolean authenticated = false;
            // the credentials are in the form user:password
            String proxy = new String(Base64.decode(reader.getWebserverAuth()));
            String httpAuth = SgdPasswd.getProxyUser() + ":" + SgdPasswd.getProxyPass();
            if (proxy.equals(httpAuth)) {
                authenticated = true;
            }
            si.setDoneWebserverAuth(authenticated);
        }
        
        /* pass the connection object onto the method call */
        if (requestException == null && arguments != null) {
            // One slot is added in front of the arguments, so two converted arguments give arrays
            // of length three, with the connection info in slot 0.
            final int len = arguments.length + 1;
            final Class[] types = new Class[len];
            final Object[] oTypes = new Object[len];
            
            /* 
             * add the connection information as the first argument to basic
             * SOAP function calls
             */
            types[0] = SOAPConnectionInfo.class;
            oTypes[0] = si;
            
            /* add the remaining arguments */
            for (int i = 0; i < arguments.length; i++) {
                // Integer and Boolean arguments are recorded under the primitive int and boolean
                // types and unboxed; other arguments keep their runtime class.
                if (arguments[i] instanceof Integer) {
                    types[i + 1] = Integer.TYPE;
                    oTypes[i + 1] = ((Integer) arguments[i]).intValue();
                } else if (arguments[i] instanceof Boolean) {
                    types[i + 1] = Boolean.TYPE;
                    oTypes[i + 1] = ((Boolean) arguments[i]).booleanValue();
                } else {
                    // For peer connections, String arguments are URL-decoded as UTF-8 before the
                    // call, while their recorded type stays String.
                    types[i + 1] = arguments[i].getClass();
                    /* 
                     * decode the urlencoded string arguments
                     * for peer operations to SGD server
                     */
                    if ((arguments[i] instanceof String) && 
                        si.isPeerConnection()) 
                        oTypes[i + 1] = URLDecoder.decode(arguments[i].toString(), 
                                                          "UTF-8");
                    else 
                        oTypes[i + 1] = arguments[i];
                }
            }
            
            /*
             * Call the SOAP API and get the response
             */
            try {
                // calcTaskId is passed along with the connection info so the controller can tell
                // which task is calling.
                returnValue = soapcontroller.invoke(si,
                                                    processorname,
                                                    function,
                                                    oTypes,
                                                    types,
                                                    calcTaskId);
            } catch (final SOAPCallException e) {
                // A SOAPCallException from the call keeps its own type and details, while any
                // other exception is wrapped with the processor and function names.
                requestException = e;
                SOAPLogPolicy.POLICY.soapCallFailed(requestException.getType(), 
                                                    requestException.getDetails(), 
                                                    requestException);
            } catch (final Exception e) {
                requestException = new SOAPCallException(e, "Caught exception from SOAP method: " +
                                                            processorname + "->" + function + "()");
                SOAPLogPolicy.POLICY.requestError(requestException.getType(), 
                                                  "Failed SOAP method call "+processorname+"->"+function+"()", 
                                                  e);
            } finally {
                /* remove the authenticated sessionidentifier from authenticated list */
                si.setSessionIdentifier(null);
            }
        }
        
        // A fault takes the place of the return value; verbose fault text depends on the
        // controller's setting.
        if (requestException != null)
            sender.setFault(requestException, soapcontroller.getVerboseFaults());
        else {
            sender.setFunctionName(function);
            // A null return value adds no "return" argument, which leaves an empty reply body for
            // void-style calls.
            if (returnValue != null) {
                sender.addArgument("return", returnValue.getClass(),
                                   returnValue);
            }
        }
        
        /*
         * The client might have included flags to indicate that they're not
         * expecting a SOAP response. This may be the case for state 
         * synchronization and other operations which don't produce visible
         * replies. In this case, we shouldn't send any SOAP response.
         */
        if (reader.noResponseExpected())
            return null;
        
        /*
         * The client might be sending a response message to a previous event
         * sent from the server.  In this case, there is no need for us to 
         * send anything back to the client.
         */
        if (reader.isServerOutpostResponse() && requestException == null)
            return null;

        /* 
         * Forward all the SOAP responses to PVC listener.
         */
        if (listener != null) {
            try {
                // The listener is given the uncompressed form even when the client accepts
                // compressed replies.
                final TvPacket packet = new TvPacket(sender.toUncompressedByteArray());
                final StringBuilder dest = new StringBuilder();
                // The destination is "host:port" of the remote peer, or empty when there is no
                // connection info; any error while forwarding is ignored and does not affect the
                // reply.
                if (si != null) {
                    dest.append(si.getRemoteAddress().getHostName());
                    dest.append(":");
                    dest.append(si.getRemotePort());
                }
                listener.receivedFromServer(packet, dest.toString());
            } catch (final Exception ignore) {
            }
        }

        // The second argument passed to setResponse is false.
        return requestEnvelope.setResponse(new SOAPResponseMessage(sender),
                                           false);
    }
    
    /**
     * Returns the id that was built and registered in the constructor; it does not change after
     * construction.
     */
    public String getSOAPTaskId() {
        return calcTaskId;
    }

    /*
     * The worker pool is looked up from the SOAP action; the USER pool is
     * used when no pool is found.
     */
    @Override
    public String getType() {
        // The action is read from the request carried by this task's current envelope, and the
        // same cast rule as in processEnvelope applies.
        final SOAPRequestMessage message = (SOAPRequestMessage) getEnvelope().getMessage();
        final SOAPReader reader = message.getReader();
        String action = reader.getSoapAction();
        if (action == null) {
            return "USER";
        }
        
        // Surrounding double quotes are removed only when the action both starts and ends with
        // one, e.g. "\"document/Foo\"" becomes "document/Foo".
        if (action.startsWith("\"") &&
            (action.lastIndexOf("\"") == action.length() - 1)) {
            action = action.substring(1, action.length() - 1);
        }
        
        final String wsBase = "http://sgd.sun.com/webservices/";
        // Removes the fixed web-services base prefix so that only the style and the operation are
        // left.
        if (action.startsWith(wsBase)) {
            // strip it off
            action = action.substring(wsBase.length(), action.length());
        }
        
        if (action.startsWith("document")) {
            // Skips "document" plus one separator character, e.g. "document/Foo" becomes "Foo".
            action = action.substring("document".length() + 1);
        } else if (action.startsWith(ImplConstants.LCRPC)) {
            // When the action starts with ImplConstants.LCRPC, the first four characters are cut
            // off.
            action = action.substring("RPC".length() + 1);
        }
        try {
            SOAPWorkerPoolConfig workerPoolConfig = SOAPWorkerPoolConfig.getInstance();
            // The lookup uses the lowercased remainder, e.g. "Foo" is looked up as "foo"; an
            // unknown name falls back to the USER pool.
            final String ret = workerPoolConfig.getPoolName(action.toLowerCase());
            if (ret == null) {
                return "USER";
            } else {
                return ret;
            }
        } catch (final SOAPAccessException ex) {
            // If the pool configuration cannot be accessed, the USER pool is used as well.
            return "USER";
        }
    }
}
