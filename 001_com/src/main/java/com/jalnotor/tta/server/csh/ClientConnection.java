/*
 * Keeps the server-side state of one client connection: the submitter that carries SOAP requests
 * to the client, client and connection attributes, associated views, device lists, service start
 * flags and the connection cookie. Requests are built as SOAPSender objects and written through
 * sendSoapRequest, which refuses to write while a reconnect is pending or no submitter is set.
 * Keep-alive and requestLaunch exchanges each use a monitor: the sender sets a waiting flag,
 * writes and waits with a timeout, while the reply handler clears the flag and notifies. An
 * unanswered exchange closes the submitter. setDevices sorts device strings into per-type lists,
 * which the configure methods write to directory nodes and the start methods send to the client.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.common.PrinterConfigInfo;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.net.services.GatewayTokenGenerator;
import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPSender;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.devices.DeviceManager;
import com.jalnotor.tta.server.endpoint.ClientInfo;
import com.jalnotor.tta.server.endpoint.EndPointInfo;
import com.jalnotor.tta.server.endpoint.EndPointInfoException;
import com.jalnotor.tta.server.endpoint.EndPointInfoProvider;
import com.jalnotor.tta.server.server.ISubmissionToClient;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SOAPResponseMessage;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesInfo;
import com.jalnotor.tta.server.sessions.ApplicationSessionObject;
import com.jalnotor.tta.server.sessions.EmulatorSessionModel;
import com.jalnotor.tta.server.sessions.IEmulatorSessionModel;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.SessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;
import com.jalnotor.tta.server.soapcommands.SOAPCommandsLogPolicy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * This class stores information about a particular client <ie> sgd3--1 sgd3--2 etc
 */
public class ClientConnection
{

   /**
    * Printer setting placed in front of the default printer info when the client asks for
    * USEDEFAULTANDPDF; configureRdpPrinting passes the combined text to the printer tokeniser.
    */
   private static final String USEDEFAULTANDPDF_SETTING = "pn=@@TTA_PDF@@\n"
         + "dp=\n" + "dn=\n";

   /**
    * Global session object that supplies transaction ids, the login context, login features and
    * the display name used in outgoing requests.
    */
   private GlobalSessionObject m_gso;

   /**
    * Client session objects keyed by the id given to associateView; getClientIp looks sessions up
    * here, and hasAssociatedViews reports whether any remain.
    */
   private Hashtable<String, ClientSessionObject> m_associatedViews;

   /**
    * Names that getFilteredClientAttributes copies out, built once from m_filterClientAttrList in
    * the static block.
    */
   protected static final Collection<String> m_clientAttrsFilter;

   /**
    * Submitter that carries requests to the client; while it is null, sendSoapRequest writes
    * nothing and returns false.
    */
   private ISubmissionToClient m_SOSubmitter;

   /**
    * Client attributes by stored name; the copying readers lock on this table while they iterate
    * it.
    */
   private final Hashtable<String, String> m_clientAttributes;
   /**
    * Time in milliseconds when attribute values last arrived; waitForUpdatedAttributes compares it
    * with a request time while holding the lock on this object.
    */
   private long m_lastClientAttributes;
   private boolean m_clientAttributesAvailable;

   /**
    * Monitor for m_waitingForKeepAliveResponse; keep-alive waiters sleep on it and are woken by
    * keepAliveReceived, connectionClosed or setSOConnection(null).
    */
   private final Object m_validatedTccConnection;
   private boolean m_waitingForKeepAliveResponse;

   /**
    * Monitor guarding the requestLaunch exchange; senders wait on it and
    * gotTCCRequestLaunchResponse notifies it.
    */
   private final Object m_requestLaunchValidation;
   /**
    * True while a requestLaunch is outstanding; compareAndSet lets exactly one timed-out thread
    * close the connection.
    */
   private AtomicBoolean m_waitingForRequestLaunchResponse = new AtomicBoolean();
   /**
    * Count of threads now waiting for a requestLaunch reply; the flag is set again only when this
    * is zero, so a later sender does not restart a wait that another thread is already in.
    */
   private int m_threadsWaitingForResponse;

   private String m_connectionCookie;
   private Hashtable<String, String> m_connectionAttributes;
   private long m_disconnect;
   private long m_lastReconnection;
   /**
    * While true, sendSoapRequest writes nothing and returns false.
    */
   private boolean m_reconnectPending;
   /**
    * Time of the last setDowngradeTime call, or zero; connectionClosed compares it with
    * m_lastReconnection and then clears it.
    */
   private long m_downgradeTime;
   /**
    * Time of the last successful keep-alive write; isResponsive measures the timeout from it. It
    * is set at construction, so a new connection starts out responsive.
    */
   private long lastKeepAliveSent = System.currentTimeMillis();

   /**
    * Contains the pointer to the PVC QueueHandler class
    */
   private static PVCListener listener = null;

   /**
    * Contains the H5C (iWeb) connection status
    */
   private boolean m_isH5C = false;

   /**
    * Controls whether a requestLaunch SOAP call should be sent when an application
    * is being started.
    */
   private boolean sendRequestLaunch = true;

   /**
    * All names carry the "tcc" prefix, so they match keys in the form setClientAttribute stores
    * them.
    */
   private static final String[] m_filterClientAttrList = {"tccarchitecture",
                                                         "tcccode",
                                                         "tcccolordepth",
                                                         "tcclogfile",
                                                         "tccos",
                                                         "tccprintername",
                                                         "tccclientip",
                                                         "tccmaxoutofplaceheight",
                                                         "tccmaxoutofplacewidth",
                                                         "tccscreenwidth",
                                                         "tccscreenheight",
                                                         "tccscreenvirtualwidth",
                                                         "tccscreenvirtualheight",
                                                         "tcctimezonedst",
                                                         "tcctimezonestd",
                                                         "tcctimezonestdoffset",
                                                         "tccime",
                                                         "tcckeyboardlayout",
                                                         "tccinputlangms",
                                                         "tccinputlangrfc"
   };

   static
   {
      // Initial capacity for 20 names is (20 * 4) / 3 + 1 = 27, which under the default 0.75 load
      // factor holds all 20 without a rehash.
      m_clientAttrsFilter = new HashSet<String>(( m_filterClientAttrList.length * 4 ) / 3 + 1);

      for ( int i = 0; i < m_filterClientAttrList.length; i++ )
      {
         m_clientAttrsFilter.add(m_filterClientAttrList[i]);
      }
   }

   /**
    * Only the session object is taken; the tables start empty, no submitter is set, and every
    * service start flag is false.
    */
   public ClientConnection (GlobalSessionObject gso)
   {
      m_gso = gso;
      m_clientAttributes = new Hashtable();
      m_associatedViews = new Hashtable(5);
      m_connectionAttributes = new Hashtable();
      m_validatedTccConnection = new Object();
      m_requestLaunchValidation = new Object();
   }

   /**
    * Storing null also clears the keep-alive wait flag and wakes the waiters, so
    * sendKeepAliveAndWait does not keep sleeping on a link that is gone.
    */
   public void setSOConnection (ISubmissionToClient isub) {
      m_SOSubmitter = isub;

      if (isub == null) {
         synchronized (m_validatedTccConnection) {
            m_waitingForKeepAliveResponse = false;
            m_validatedTccConnection.notifyAll();
         }
      }      
   }
   
   public ISubmissionToClient getSOConnection () {
      return m_SOSubmitter;
   }

   /**
    * Called when the client link drops. If a downgrade was marked and a reconnection has happened
    * since, the closing link is an older one and the current state is kept; otherwise the
    * submitter, the connection flag, the port attributes and the client attributes are cleared.
    */
   public void connectionClosed () {
      boolean asuspend = true;

      // Example: a downgrade at t=1000 and a reconnection at t=1500 give 1500 > 1000, so nothing
      // is cleared; the downgrade mark is reset in either case.
      if (m_downgradeTime > 0) {
         if (m_lastReconnection > m_downgradeTime) {
            asuspend = false;
         }
         m_downgradeTime = 0;
      }

      if (asuspend) {
         setSOConnection(null);   
         // Marks the connection down; sendKeepAliveAndWait and updateConnectionCookie read this
         // attribute with Boolean.valueOf.
         setConnectionAttribute("tccconnection", Boolean.FALSE.toString());
         removeConnectionAttribute("tccport");
         removeConnectionAttribute("tccportfile");
         // Also marks attributes unavailable and clears all service start flags, so services start
         // again once the client rejoins.
         removeAllClientAttributes();  
      }
      // Wakes sendKeepAliveAndWait, which after closing the submitter waits up to 10 seconds for
      // this notify.
      synchronized(m_validatedTccConnection) {
         m_validatedTccConnection.notifyAll();
      }   
   }

   /**
    * Write a packet to the client side via the ServerOutpost
    * 
    * @param soapRequest  Object that contains the request to be sent
    *                     to the client side.
    * @return boolean True if the packet was written successfully
    *                 False otherwise
    */
   protected boolean sendSoapRequest(SOAPSender soapRequest) {

      return sendSoapRequest(soapRequest, null);      
   }

   /**
    * Writes one request and reports success. A prebuilt response message may be passed in for
    * reuse, as dispatchKeepAlive does; otherwise one is wrapped around the request. Any exception,
    * including a failed submit, yields false instead of propagating.
    */
   protected boolean sendSoapRequest(SOAPSender soapRequest, SOAPResponseMessage soapResponse) {
      
      if (m_reconnectPending) {
         return false;
      }
      
      try
      {
         
         // Read once into a local, so a concurrent setSOConnection(null) cannot change it between
         // the null check and the submit.
         ISubmissionToClient isub = getSOConnection();
         
         if (isub == null) {
            return false;
         }

         // When a PVC listener is registered, the uncompressed request bytes are also handed to
         // it, keyed by "clientIp:port" from the session's view and the tccport attribute; an
         // unknown IP becomes an empty string, giving ":port".
         if (listener != null) {
            final TvPacket tvPacket = new TvPacket(soapRequest.toUncompressedByteArray());
            String clientIp = getClientIp(soapRequest.getSessionId());
            if (clientIp == null) {
               clientIp = "";
            }
            StringBuilder key = new StringBuilder(clientIp);
            key.append(":").append(getTCCHelperPort());
            listener.receivedFromServer(tvPacket, key.toString());
         }

         if (soapResponse == null) {
            soapResponse = new SOAPResponseMessage(soapRequest);
         }
         
         isub.submit(soapResponse);
         
         // Logged only after submit returns without throwing.
         CSHLogPolicy.POLICY.serverOutpostWrite(soapRequest.getFunctionName());
         return true;

      }
      catch ( Exception e )
      {
        // --  tcc.disconnected
        return false;
      }
   }

   /**
    * Each outgoing request takes its message id from the shared global session object.
    */
   private int getTransactionId() {
      return m_gso.getTransactionId();
   }

   /**
    * Associates a ClientSessionObject (representing a TCC
    * window) with the ClientConnection.
    * 
    * @param id the MVSession+<windowNumber>
    * @param clientSessionObject
    */
   public void associateView (String id, ClientSessionObject clientSessionObject) {
      // A later call with the same id replaces the earlier view.
      m_associatedViews.put(id, clientSessionObject);
   }

   /**
    * Returns the live table, so changes made by callers act on this connection directly.
    */
   public Hashtable getAssociatedViews() {
      return m_associatedViews;
   }
   
   public void disassociateView (String id) {
      m_associatedViews.remove(id);
   }

   public boolean hasAssociatedViews() {
      return !m_associatedViews.isEmpty();
   }
   
   /**
    * Builds a new table holding only names in m_clientAttrsFilter; the lock keeps
    * setClientAttribute from changing the source during the copy.
    */
   public Hashtable getFilteredClientAttributes() {
      Hashtable filteredAttrs = new Hashtable();
    
      synchronized (m_clientAttributes) {

         for (Map.Entry<String, String> entry : m_clientAttributes.entrySet()) {
            if (m_clientAttrsFilter.contains(entry.getKey())) {
               filteredAttrs.put(entry.getKey(), entry.getValue());
            }
         }
      }
      return filteredAttrs;
   }

   /**
    * Add a client attribute and value to the ClientConnection
    * 
    * @param attrname  The attribute name. "tcc" is prepended unless it
    *                  already starts with "tcc" or "SGDC_"
    * @param value  The value of the attribute
    */
   public void setClientAttribute(String attrname, String value) {
      // Example: "screenwidth" is stored as "tccscreenwidth", while "tccos" and "SGDC_HOME" are
      // stored unchanged; the prefix test is case-sensitive.
      if (!attrname.startsWith("tcc") && 
            !attrname.startsWith("SGDC_")) {
         attrname = "tcc" + attrname;
      }
      synchronized (m_clientAttributes) {
         m_clientAttributes.put(attrname, value);
      }
   }
   
   /**
    * Returns a Hashtable of all of the attributes and values
    * stored in this clientConnection regarding a particular client
    * 
    * @return Hashtable The storage class for these values
    */
   public Hashtable getClientAttributes() {
      // Returns the live table, not a copy; the copying readers in this class lock on it while
      // iterating.
      return m_clientAttributes;
   }

   /**
    * Copies only keys that begin with "SGDC_", which setClientAttribute stores without the "tcc"
    * prefix.
    */
   public Hashtable getClientEnvAttributes() {
      Hashtable envAttributes = new Hashtable();

      synchronized (m_clientAttributes) {
         for (Map.Entry<String, String> entry : m_clientAttributes.entrySet()) {
            if (entry.getKey().startsWith("SGDC_")) {
               envAttributes.put(entry.getKey(), entry.getValue());
            }
         }
      }
      return envAttributes;
   }
   
	/**
    * Returns the value of a particular ClientAttribute
    * 
    * @param attrname  The name of the ClientAttribute
    *                  ie. "tccwidth"
    * @return String  The value of this ClientAttribute
   */
   public String getClientAttribute(String attrname) {
      // The lookup uses the stored name, so callers pass the prefixed form, for example "tccwidth"
      // and not "width".
      return m_clientAttributes.get(attrname);
   }

   public void removeClientAttribute (String attrname) {
      m_clientAttributes.remove(attrname);
   }
   
   /**
    * Besides dropping the values, marks attributes unavailable and clears every service start flag
    * through resetServices.
    */
   public void removeAllClientAttributes() {
      m_clientAttributes.clear();
      setClientAttributesAvail(false);
      resetServices();
   }
   
   /**
    * Each key and value is turned into text with toString and stored through setClientAttribute,
    * so the prefix rule applies.
    */
   public void setClientAttributes (Hashtable attrs) {

      Enumeration enumKeys = attrs.keys();

      while (enumKeys.hasMoreElements()) {
         String attrname = enumKeys.nextElement().toString();
         setClientAttribute(attrname, attrs.get(attrname).toString());
      }
   }

   /**
    * Sets ClientAttributes values to a passed in list of strings
    * which are in the form: <b>attribute=value</b>
    *
    * Attributes with value "to be discovered" are requested from the TCC
    * via the clientCapabilities SOAP call.
    *
    * @param attrs An array of client attributes and their values
    * @see #setClientAttribute
    */
   public void setClientAttributes(String[] attrs) {
      ArrayList missingAttrs = new ArrayList();
      for (int i = 0; i < attrs.length; i++) {
         // Splits on the first '=', so a value may itself contain '='; entries without '=' are
         // skipped. Example: "colordepth=24" is stored as tcccolordepth with the value "24".
         int delimiter = attrs[i].indexOf("=");
         if (delimiter != -1) {
            String name = attrs[i].substring(0, delimiter);						// attribute name
            String value = attrs[i].substring(delimiter+1, attrs[i].length());	// value
   
            setClientAttribute(name, value);
   
            
            // Compile a list of any attributes that have not been received yet from the Client
            if (value.equals("to be discovered")) {            
               // Only the exact, case-sensitive text "to be discovered" marks a value the client
               // has not reported yet; the name is collected as given, before any prefix.
               missingAttrs.add(name);            
            }
         }
      }

      // However many names are missing, at most one request is sent.
      processMissingAttributes(missingAttrs);
   }

   
   /**
    * Checks to see if there are any attributes that have not been sent
    * by the Client yet. If there are then this method requests them.
    *
    * Nothing is done unless a login has occurred (non-null LoginCtx);
    * otherwise the missing attributes remain undiscovered.
    *
    * @param missingAttrs An list of attributes that have not been discovered yet.
    */
   private void processMissingAttributes(List<String> missingAttrs) {
		
      // There are still attributes missing, ask for an update
      if (missingAttrs.size() == 0) return;
      
		// if not logged in do nothing
		if (m_gso.getLoginCtx() == null) return;
		
      // The missing names themselves are not passed on; getMissingAttributes asks the client for
      // every attribute.
      getMissingAttributes();

   }

   /**
    * Gets values for client attributes that were reported as "to be discovered".
    *
    */
   protected void getMissingAttributes() {
   
      // Field is missing contact tcc to find the value
      SOAPSender soapReq = requestClientAttributes(new String[] {"*"});
   
      // Get the Default Printer Info
      Object attrValue = getClientAttribute("tccmultipleprinters");
      // Default printer info from the login features is attached only while the multiple-printer
      // value is still undiscovered; this check ignores case, so "TO BE DISCOVERED" also adds the
      // argument.
      if (attrValue != null && ((String)attrValue).equalsIgnoreCase("to be discovered")) {
   
         // The Default Printer has not been found yet
         String printerInfoString = m_gso.getLoginFeature("defaultprinterinfo", m_gso.getLoginCtx());
         soapReq.addArgument("defaultprinterinfo", printerInfoString.getClass(), printerInfoString);
            
      }
   
	   // A failed write is only logged; the attributes stay undiscovered and no exception reaches
	   // the caller.
	   if (!sendSoapRequest(soapReq)) {
	      // --  tcc.failedwrite
         CSHLogPolicy.POLICY.serverOutpostWriteFailed(soapReq.getSessionId(), soapReq.getFunctionName());
      }
   }
   
   public void setMissingAttributes(boolean isUpdateAttrs) {
      // Intentionally does nothing
   }
   
   /**
    * Records the arrival time and wakes every thread in waitForUpdatedAttributes, using the same
    * monitor (this object) those threads wait on.
    */
   public void setReceivedClientAttributesFlag () {
      synchronized (this) {
         m_lastClientAttributes = System.currentTimeMillis();
         notifyAll();
      }
   }
   
   /**
    * Blocks until attributes arrive at or after requestTime, for at most 30 seconds in total.
    * Interrupts are swallowed and the remaining time is recomputed from a fixed deadline, so early
    * wakeups do not lengthen the wait. Example: a requestTime of 1000 and an update stamped 1200
    * end the wait.
    */
   public void waitForUpdatedAttributes (String method, long requestTime) throws SOAPCallException {
      synchronized (this) {
         CSHLogPolicy.POLICY.waitClientCapabilities(method);
         
         long waitTimeout = 30000L;
         long endTime = System.currentTimeMillis () + waitTimeout;
         
         while (m_lastClientAttributes < requestTime && waitTimeout > 0) {
            try {
               wait(waitTimeout);
            } catch (InterruptedException ie) {
               
            }
            waitTimeout = endTime - System.currentTimeMillis();
         }
         
         // Tested again after the loop, because the loop also ends when the time runs out with no
         // update.
         if (m_lastClientAttributes < requestTime) {
            CSHLogPolicy.POLICY.clientCapabilitiesFailed(method);
            throw new SOAPCallException("Server.NoTCCResponse");
         }
      }
   }   
   
   /**
    * Builds the "clientCapabilities" SOAP request that is sent to the client to 
    * get the values of one or more client attributes.
    * If no tcc attributes are passed in the method assumes that all of them should be retrieved.
    * 
    * @param  tccAttrArray Array of strings containing the names of client attributes
    * @return SOAPSender the request to be sent
    */
   public SOAPSender requestClientAttributes(String[] tccAttrArray) {

      SOAPSender soapReq = new SOAPSender(false);
      soapReq.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/SO");
      soapReq.setProcessorName("SO");
   
      soapReq.setMessageId(getTransactionId());
      soapReq.setFunctionName("clientCapabilities");
      
      // If no tcc attrbutes are passed in then request all known attrbutes
      if (tccAttrArray.length == 0) {
         // An empty array becomes the single name "all"; getMissingAttributes passes "*" instead.
         tccAttrArray = new String[] {"all"};
      }
   
      String typeArg = "";
      
      for (int i=0; i<tccAttrArray.length; i++) {  
         // Each requested name is sent as an argument with an empty string value; only the names
         // carry information.
         soapReq.addArgument(tccAttrArray[i], typeArg.getClass(), typeArg);
      }
      return soapReq;
   }
   
   
   /**
    * Builds the "tccEventResponse" SOAP request that is sent to the client as a response 
    * to a tccEvent.
    * 
    * @param  tccEventMessageId the messageId of the original message
    * @param  tccEventErrorCode The error code to report
    * @return SOAPSender the request to be sent
    */
   public SOAPSender buildTccEventResponse(int tccEventMessageId, int tccEventErrorCode) {

      SOAPSender soapReq = new SOAPSender(false);
      soapReq.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/SO");
      soapReq.setProcessorName("SO");
   
      soapReq.setMessageId(getTransactionId());
      soapReq.setFunctionName("tccEventResponse");
      
      // The error code comes first, then the id of the tccEvent being answered, both as integer
      // arguments.
      soapReq.addArgument("errorCode", new Integer(tccEventErrorCode).getClass(), tccEventErrorCode);
      soapReq.addArgument("originalMessageId", new Integer(tccEventMessageId).getClass(), tccEventMessageId);

      return soapReq;
   }
   
   
   public void setClientAttributesAvail(boolean availability) {
      // A plain flag; removeAllClientAttributes resets it to false.
      m_clientAttributesAvailable = availability;
   }   
   
   public boolean getClientAttributesAvail() {
      return m_clientAttributesAvailable;
   }

   /**
    * Sends a TCC keep alive flags the tcc connection as "pending" (by setting m_waitingForKeepAliveResponse
    * to true. If no keep alive response is detected after the given number of attempts the connection
    * will be flagged as dead and the SOAP connection will be closed.
    */
   public void sendKeepAliveAndWait (String sessionId, int attempts) {

      // Each attempt sends a keep-alive with timeout 1 and waits up to 5 seconds for
      // keepAliveReceived. Example: 3 attempts wait at most 15 seconds before the final check,
      // plus up to 10 seconds after a close.
      for (int i=0; i<attempts; i++) {

         //     send keep alive and wait for a response.      
         dispatchKeepAlive(1, sessionId);
   
         try {
            // The flag is tested under the monitor before waiting, so a reply that already arrived
            // skips the wait. If the write failed, the flag was not set and this attempt does not
            // wait.
            synchronized (m_validatedTccConnection) {
               if (m_waitingForKeepAliveResponse) {
                  m_validatedTccConnection.wait(5000);
   
                  // keep alive response has been received
                  if (!m_waitingForKeepAliveResponse) {
                     break;
                  }
               }
            }
         } catch (InterruptedException ie) {
         }
      }

      //     no response after all attempts
      try {
         // When the client is still silent after every attempt while the connection counts as up,
         // the submitter is closed, and this thread waits up to 10 seconds for connectionClosed to
         // mark the connection down and notify.
         if (m_waitingForKeepAliveResponse &&
               Boolean.valueOf(getConnectionAttribute("tccconnection")).booleanValue()) {
            // The submitter can be dropped between the checks, so it is read once and may be null.
            ISubmissionToClient isub = getSOConnection();
            if (isub != null) {
               isub.close();
            }
            synchronized (m_validatedTccConnection) {

               // Tested again under the monitor, so a close that has already completed does not
               // cause a 10 second wait.
               if (Boolean.valueOf(getConnectionAttribute("tccconnection")).booleanValue()) {
                  m_validatedTccConnection.wait(10000);
               }
            }
         }
      } catch ( IOException ioe ) {
      } catch (InterruptedException ie) {
      }
   }

   /**
    * One keep-alive request and response message are cached for the whole class and shared by
    * every connection; they are rebuilt only when a different timeout is asked for, and their
    * message id is the transaction id current at build time.
    */
   private static int sm_KeepAliveTimeout;
   private static SOAPResponseMessage sm_KeepAliveMessage;
   private static SOAPSender sm_KeepAliveSender;

   /**
    * Builds or reuses the cached request under the class lock, then writes it outside that lock.
    * Only a successful write sets the waiting flag and lastKeepAliveSent, so isResponsive counts
    * from the last keep-alive actually submitted.
    */
   protected void dispatchKeepAlive (int timeout, String sessionId) {
      SOAPSender sender;
      SOAPResponseMessage message;
      synchronized (ClientConnection.class) {
         // sm_KeepAliveTimeout starts at zero, so the first call with timeout 1 builds the cache
         // and later calls with 1 reuse it.
         if (sm_KeepAliveTimeout != timeout) {
            sm_KeepAliveSender = new SOAPSender(false);
            
            sm_KeepAliveSender.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/SO");
            sm_KeepAliveSender.setProcessorName("SO");
            
            sm_KeepAliveSender.setMessageId(getTransactionId());
            sm_KeepAliveSender.setFunctionName("keepAlive");
        
            Integer arg = timeout;
            sm_KeepAliveSender.addArgument("timeout", arg.getClass(), arg);
            sm_KeepAliveMessage = new SOAPResponseMessage(sm_KeepAliveSender);
            sm_KeepAliveTimeout = timeout;
         }
         // Copied into locals under the lock, so a concurrent rebuild for another timeout cannot
         // swap the pair partway through a send.
         sender = sm_KeepAliveSender;
         message = sm_KeepAliveMessage;
      }

      if (!sendSoapRequest(sender, message)) {
         // --  tcc.failedwrite
         CSHLogPolicy.POLICY.serverOutpostWriteFailed(sessionId, "keepAlive");
      } else {
         synchronized (m_validatedTccConnection) {
            m_waitingForKeepAliveResponse = true;
         }
         lastKeepAliveSent = System.currentTimeMillis();
      }
   }

   /**
    * Indicates to waiting threads that the TCC has responded to the last keep alive
    */
   public void keepAliveReceived() {
      // Clearing the flag under the monitor and notifying ends the wait in sendKeepAliveAndWait,
      // which then leaves its attempt loop.
      synchronized(m_validatedTccConnection) {
         m_waitingForKeepAliveResponse = false;
         m_validatedTccConnection.notifyAll();
      }
   }

   /*
    * Sends a request launch to ensure that the client will not overwrite the application when it creates a 
    * new channel. If the client doesn't respond within a set time then the SOAP connection to the client
    * is closed.
    */
   public void sendRequestLaunchAndWait (SOAPSender rootRequest, String sessionId, String keyDn, IServerPolicy serverPolicy) throws SOAPCallException {
      
      // no requestLaunch needed if disabled and the connection is responsive
      if (!getSendRequestLaunch() && isResponsive(serverPolicy)) {
         return;
      }
      // When a requestLaunch is needed on an H5C connection, the call fails at once with
      // Server.Failed and nothing is sent.
      if (isH5C()) {
         throw new SOAPCallException("Server.Failed");
      }
      
      // All senders serialise on this monitor; wait releases it, so while one thread waits another
      // can enter, send its own request and join the wait.
      synchronized (m_requestLaunchValidation) {
         // The flag is set only when no thread is already waiting; a second sender joins the
         // outstanding wait instead of restarting it.
         if (m_threadsWaitingForResponse == 0) {
            m_waitingForRequestLaunchResponse.set(true);
         }
         if (!sendSoapRequest(rootRequest)) {
            SOAPCommandsLogPolicy.POLICY.noServerOutpostRunning(sessionId, "requestLaunch");
            throw  new SOAPCallException("Server.NoWrite");
         }

         // A reply may already have cleared the flag, and then no wait happens; otherwise this
         // thread waits once, for up to 5 seconds, and counts itself as a waiter meanwhile.
         if (m_waitingForRequestLaunchResponse.get()) {
            m_threadsWaitingForResponse++;
            try {
               m_requestLaunchValidation.wait(5000L);
            } catch (InterruptedException ie) {

            }
            m_threadsWaitingForResponse--;
         }
         // A flag still set after the wait means no reply. compareAndSet lets one thread close the
         // submitter and suspend resumable applications, while every timed-out thread throws
         // Server.NoTCCResponse.
         if (m_waitingForRequestLaunchResponse.get()) {

            // no response to the last sent requestLaunch, close the TCC connection to force a new one
            if (m_waitingForRequestLaunchResponse.compareAndSet(true, false)) {               
               try {
                  ISubmissionToClient isub = getSOConnection();
                  if (isub != null) {
                     // Suspension happens only when a submitter was present to close.
                     isub.close();

                     // suspend all resumable applications
                     suspendAllResumableApplications(keyDn, serverPolicy);
                  }                  
               } catch ( IOException e ) {
                  CSHLogPolicy.POLICY.closeClientConnectionFailed(keyDn, e);
               }
            }
            
            throw new SOAPCallException("Server.NoTCCResponse");
         }
      }
   }

   /**
    * Lists the application sessions for keyDn and suspends those whose resumable setting is
    * "session" or "forever", ignoring case. A NamingException stops the loop and is logged, so the
    * later sessions are left as they were.
    */
   public void suspendAllResumableApplications(String keyDn, IServerPolicy serverPolicy) {
      try {
         IEmulatorSessionModel emuSessionModel = EmulatorSessionModel.getInstance();
         Enumeration appSessionList = emuSessionModel.listApplicationSessions(keyDn, "");

         while (appSessionList.hasMoreElements()) {
            ApplicationSessionObject appSessionObject = (ApplicationSessionObject)appSessionList.nextElement();
            String resumable = appSessionObject.getResumable();
            if (resumable.equalsIgnoreCase("session") ||
                  resumable.equalsIgnoreCase("forever")) {
               (emuSessionModel).suspendResetApplicationSession(
                     appSessionObject.getSessionID(), true, false, 0L);
            }
         }
      } catch (NamingException ne) {
         CSHLogPolicy.POLICY.suspendFailed(keyDn, ne);
      }
   }
   
   /**
    * Clears the outstanding flag and wakes all requestLaunch waiters at once.
    */
   public void gotTCCRequestLaunchResponse () {
      synchronized (m_requestLaunchValidation) {
         m_waitingForRequestLaunchResponse.set(false);
         m_requestLaunchValidation.notifyAll();
      }
   }

   
   public void configureSCard (SessionIdentifier sid, DirContext cpeNode) {
      configureSCard(sid, cpeNode, null);
   }
   
   // Don't expose the extra parameter
   private void configureSCard (SessionIdentifier sid, DirContext cpeNode, Attributes attrs) {
      try {
         // With no smart card devices, nothing is logged or written.
         if (m_vectorSCard.size() == 0) {
            return;
         }
            
         CSHLogPolicy.POLICY.configureSCard(sid.getSessionId());
         
         // Without caller attributes a fresh set is written to cpeNode; optimisedConfigureServices
         // passes its own set and a null node, so values collect for a single write.
         if (attrs == null) {
            attrs = new BasicAttributes();
         }
         
         // An existing device attribute is reused, so services configured into one set share a
         // single multi-valued "scottadevicerawdata" attribute.
         Attribute scottadevicerawdata = attrs.get("scottadevicerawdata");
         if (scottadevicerawdata == null) {
            scottadevicerawdata = new BasicAttribute("scottadevicerawdata");
            attrs.put(scottadevicerawdata);
         }

         for ( String s : m_vectorSCard ) {
            scottadevicerawdata.add(s);
         }         
         
         if (cpeNode != null) {
            // ADD_ATTRIBUTE adds these values to the node's attribute of the same name.
            cpeNode.modifyAttributes("", DirContext.ADD_ATTRIBUTE, attrs);
         }         
         
      } catch ( NamingException ne )
      {
         CSHLogPolicy.POLICY.configureSCardFailed(sid.getSessionId(), ne);
      }
   }

   public void configureIO (SessionIdentifier sid, DirContext cpeNode) {
      configureIO(sid, cpeNode, null);
   }
   
   // Don't expose the extra parameter
   private void configureIO (SessionIdentifier sid, DirContext cpeNode, Attributes attrs) {
      try
      {  
         CSHLogPolicy.POLICY.configureIO(sid.getSessionId());
         
         if (attrs == null) {
            attrs = new BasicAttributes();
         }
         
         Attribute scottadevicerawdata = attrs.get("scottadevicerawdata");
         if (scottadevicerawdata == null) {
            scottadevicerawdata = new BasicAttribute("scottadevicerawdata");
            attrs.put(scottadevicerawdata);
         }

         // This method has no empty-list return, so when a node is given, a device attribute is
         // written even with no I/O devices.
         for ( String s : m_vectorIO ) {
            scottadevicerawdata.add(s);
         }

         if (cpeNode != null) {
            cpeNode.modifyAttributes("", DirContext.ADD_ATTRIBUTE, attrs);
         }        
         
      } catch ( NamingException ne )
      {
         CSHLogPolicy.POLICY.configureIOFailed(sid.getSessionId(), ne);
      }
   }
   
   public void configureCDM (SessionIdentifier sid, DirContext cpeNode) {
      configureCDM(sid, cpeNode, null);      
   }
   
   // Don't expose the extra parameter
   private void configureCDM (SessionIdentifier sid, DirContext cpeNode, Attributes attrs) {
      try
      {
         CSHLogPolicy.POLICY.configureCDM(sid.getSessionId());

         if (attrs == null) {
            attrs = new BasicAttributes();
         }

         Attribute scottadevicerawdata = attrs.get("scottadevicerawdata");
         if (scottadevicerawdata == null) {
            scottadevicerawdata = new BasicAttribute("scottadevicerawdata");
            attrs.put(scottadevicerawdata);
         }

         // Client drive mappings gathered by setDevices; as with I/O, an empty list still goes
         // through.
         for ( String s : m_vectorDrives ) {
            scottadevicerawdata.add(s);
         }

         if (cpeNode != null) {
            cpeNode.modifyAttributes("", DirContext.ADD_ATTRIBUTE, attrs);
         }

      }
      catch ( NamingException ne )
      {
         CSHLogPolicy.POLICY.configureCDMFailed(sid.getSessionId(), ne);
      }
   }


    /*
     * Start the smart card service
     */
   protected void startSCard (SessionIdentifier sid, IServerPolicy serverPolicy, DirContext cshNode, DirContext requestNode, boolean cpePreExists) {
      
      // The directory node is configured first, even without a submitter, unless the caller says
      // the node already existed.
      if (!cpePreExists) {
         configureSCard(sid, cshNode);
      }
      
      // Without a submitter nothing can be sent, and the start flag stays false for a later
      // attempt.
      if (getSOConnection() == null)
         return;
      
      // The per-service monitor and flag make the start happen at most once until resetServices
      // clears the flag.
      synchronized (startedSCardMon) {
         if (startedSCard)
            return;
         
         try {

            if (!serverPolicy.isSCardEnabled()) {
               return;
            }
            
            if (m_vectorSCard.size() == 0) {
               return;
            }

            // Requires setDevices to have run, since it stores tccscottadevicerawdata.
            if (getClientAttribute("tccscottadevicerawdata") == null) {
               return ; 
            }

            // A failed write becomes an exception that is caught below and logged, leaving
            // startedSCard false so a later call tries again.
            if (!sendSoapRequest(startCPE(CPE_SCARD, m_vectorSCard, sid, serverPolicy, requestNode))) {
               throw new SOAPCallException("Server.NoWrite");
            }

            startedSCard = true;
            
         } catch ( Exception e )
         {
            CSHLogPolicy.POLICY.configureSCardFailedMessage(sid.getSessionId(), e);
         }
      }
            
   }
   
   
   /**
    * Start the I/O service
    */
  protected void startIO (SessionIdentifier sid, IServerPolicy serverPolicy, DirContext cshNode, DirContext requestNode, boolean cpePreExists) {
      
      if (!cpePreExists) {
         configureIO(sid, cshNode);
      }
      
      if (getSOConnection() == null)
         return;
      
      synchronized (startedIOMon) {
         
   
         if (startedIO)
            return;
         
         try {

            // Any one of smart card, serial port or Windows device mapping enables the I/O
            // service; the I/O device list is not checked for emptiness here.
            if (serverPolicy.isSCardEnabled() ||
                serverPolicy.isSerialPortEnabled() ||
                serverPolicy.isWindowsDeviceMappingEnabled()) {
               
               if (getClientAttribute("tccscottadevicerawdata") !=  null) {
                  if (!sendSoapRequest(startCPE(CPE_IO, m_vectorIO, sid, serverPolicy, requestNode))) {
                     throw new SOAPCallException("Server.NoWrite");
                  }
                  startedIO = true;
               }
                  
            }

         } catch ( Exception e )
         {
            // Failures here are logged with the smart card message.
            CSHLogPolicy.POLICY.configureSCardFailedMessage(sid.getSessionId(), e);
         }
      }
            
   }
  
   /**
    * Optimised configuration of services to reduce time spent 
    * doing JNDI calls
    * WARNING: m_vectorIO, m_vectorSCard, ... 
    * must be set before this is called
    * @param sid
    * @param cshNode
    */
   public void optimisedConfigureServices (SessionIdentifier sid, DirContext cshNode) {
      
      // All six services add their values to this one set; each private configure method gets a
      // null node and so skips its own write, leaving one directory write below.
      Attributes attrs = new BasicAttributes();
      
      // This order fixes the order of values in the shared attribute: printing, audio, audio
      // input, I/O, smart card, then drives.
      configureRdpPrinting(sid, null, attrs);
      configureAudio(sid, null, attrs);
      configureAudioIn(sid, null, attrs);
      configureIO(sid, null, attrs);
      configureSCard(sid, null, attrs);
      configureCDM(sid, null, attrs);
      
      try {
         cshNode.modifyAttributes("", DirContext.ADD_ATTRIBUTE, attrs);
      }   
      catch ( NamingException ne )
      {
         // A failure of the combined write is logged as an I/O configuration failure.
         CSHLogPolicy.POLICY.configureIOFailed(sid.getSessionId(), ne);
      }
   } 

  /**
   * Starts the I/O service if I/O devices are known, otherwise the smart card service.
   */   
  public void startIOorSCard(SessionIdentifier sid, IServerPolicy serverPolicy, DirContext cshNode, DirContext requestNode, boolean cpePreExists) {
     // Only one of the two services starts per call: I/O when any I/O device is known, smart card
     // otherwise.
     if (m_vectorIO.isEmpty()) {
        startSCard(sid, serverPolicy, cshNode, requestNode, cpePreExists);
     } else {
        startIO(sid, serverPolicy, cshNode, requestNode, cpePreExists);
     }
  }

   
   /*
    * Configure audio for this client
    */
   public void configureAudio (SessionIdentifier sid, DirContext cpeNode) {
      configureAudio(sid, cpeNode, null);
   }
   
   // Don't expose the extra parameter
   private void configureAudio (SessionIdentifier sid, DirContext cpeNode, Attributes attrs) {
      try
      {
         // With no audio devices, nothing is logged or written.
         if (m_vectorAudio.size() == 0)
            return;
         
         CSHLogPolicy.POLICY.configureAudio(sid.getSessionId());
         
         if (attrs == null) {
            attrs = new BasicAttributes();
         }
         
         Attribute scottadevicerawdata = attrs.get("scottadevicerawdata");
         if (scottadevicerawdata == null) {
            scottadevicerawdata = new BasicAttribute("scottadevicerawdata");
            attrs.put(scottadevicerawdata);
         }

         for ( String s : m_vectorAudio ) {
            scottadevicerawdata.add(s);
         }

         if (cpeNode != null) {
            cpeNode.modifyAttributes("", DirContext.ADD_ATTRIBUTE, attrs);
         }
                  
      }
      catch ( NamingException ne )
      {
         CSHLogPolicy.POLICY.configureAudioFailed(sid.getSessionId(), ne);
      }
   }
   

   /*
    * Start the audio service
    */
   public void startAudio (SessionIdentifier sid, IServerPolicy serverPolicy, DirContext cshNode, DirContext requestNode, boolean cpePreExists) {
      
      if (!cpePreExists) {
         configureAudio(sid, cshNode);
      }
      
      if (getSOConnection() == null)
         return;
      
      synchronized (startedAudioMon) {
         
   
         if (startedAudio)
            return;
         
         try {

            // Either audio policy flag is enough to start the service.
            if (!serverPolicy.isAudioEnabled() && 
                  !serverPolicy.isUnixAudioEnabled()) {
               return;
            }

            if (m_vectorAudio.size() == 0) {
               return;
            }

            if (getClientAttribute("tccscottadevicerawdata") == null) {
               return ; 
            }
            if (!sendSoapRequest(startCPE(CPE_AUDIO, m_vectorAudio, sid, serverPolicy, requestNode))) {
               throw new SOAPCallException("Server.NoWrite");
            }
            startedAudio = true;
            
         } catch ( Exception e )
         {
            CSHLogPolicy.POLICY.configureAudioFailedMessage(sid.getSessionId(), e);
         }
      }
   }
   
   
   
   /*
    * Configure audioIn for this client
    */
   public void configureAudioIn (SessionIdentifier sid, DirContext cpeNode) {
      configureAudioIn(sid, cpeNode, null);
   }
   
   // Don't expose the extra parameter
   private void configureAudioIn (SessionIdentifier sid, DirContext cpeNode, Attributes attrs) {
      try
      {
         if (m_vectorAudioIn.size() == 0)
            return;
         
         CSHLogPolicy.POLICY.configureAudioIn(sid.getSessionId());
         
         if (attrs == null) {
            attrs = new BasicAttributes();
         }         
         
         Attribute scottadevicerawdata = attrs.get("scottadevicerawdata");
         if (scottadevicerawdata == null) {
            scottadevicerawdata = new BasicAttribute("scottadevicerawdata");
            attrs.put(scottadevicerawdata);
         }

         for ( String s : m_vectorAudioIn ) {
            scottadevicerawdata.add(s);
         }

         if (cpeNode != null) {
            cpeNode.modifyAttributes("", DirContext.ADD_ATTRIBUTE, attrs);
         }         
         
      }
      catch ( NamingException ne )
      {
         CSHLogPolicy.POLICY.configureAudioInFailed(sid.getSessionId(), ne);
      }
   }
   

   /*
    * Start the audioIn service
    */
   public void startAudioIn (SessionIdentifier sid, IServerPolicy serverPolicy, DirContext cshNode, DirContext requestNode, boolean cpePreExists) {
      
      if (!cpePreExists) {
         configureAudioIn(sid, cshNode);
      }
      
      if (getSOConnection() == null)
         return;
      
      synchronized (startedAudioInMon) {
         
   
         if (startedAudioIn)
            return;
         
         try {

            // Either audio input policy flag is enough to start the service.
            if (!serverPolicy.isAudioInEnabled() &&
                  !serverPolicy.isUnixAudioInEnabled()) {
               return;
            }
   
            if (m_vectorAudioIn.size() == 0) {
               return;
            }

            if (getClientAttribute("tccscottadevicerawdata") == null) {
               return;
            }
            if (!sendSoapRequest(startCPE(CPE_AUDIOIN, m_vectorAudioIn, sid, serverPolicy, requestNode))) {
               throw new SOAPCallException("Server.NoWrite");
            }
            startedAudioIn = true;
               
         } catch ( Exception e )
         {
            CSHLogPolicy.POLICY.configureAudioInFailedMessage(sid.getSessionId(), e);
         }
      }
   }    
   
   
   
   /**
    * Unlike the other start methods, this one returns before configuring the node when no
    * submitter exists. RDP printing is only configured here and no printing request is sent;
    * Windows device mapping starts the I/O service, and Unix device mapping with known drives
    * starts the drive service.
    */
   public void startCdmAndRdpPrinting (SessionIdentifier sid, IServerPolicy serverPolicy, DirContext cshNode, DirContext requestNode, boolean cpePreExists) {
      if (getSOConnection() == null)
         return;
      
      if (!cpePreExists) {
         configureRdpPrinting(sid, cshNode);
      }

      if (serverPolicy.isWindowsDeviceMappingEnabled()) {
         // startIO runs under its own monitor and flag, so a drive service that is already started
         // does not prevent the I/O start.
         startIO(sid, serverPolicy, cshNode, requestNode, cpePreExists);
      }      
         
      synchronized (startedCdmMon) {   
   
         if (startedCdm)
            return;
         
         try {

            if (!serverPolicy.isUnixDeviceMappingEnabled()) {
               return;
            }

            if (m_vectorDrives.size() == 0) {
               return;
            }

            if (!sendSoapRequest(startCPE(CPE_CDM, m_vectorDrives, sid, serverPolicy, requestNode))) {
               throw new SOAPCallException("Server.NoWrite");
            }
            startedCdm = true;
            
         } catch ( Exception e )
         {
            CSHLogPolicy.POLICY.configureCDMFailed(sid.getSessionId(), e);
         }
      }
      
   }
      
   
   

   /**
    * Service type codes; each indexes m_mapCPETypes and m_mapClientFunctions, so both arrays must
    * keep this order. PRINTING and OTHER map to empty strings in both.
    */
   public static final int CPE_CDM = 0;
   public static final int CPE_AUDIO = 1;
   public static final int CPE_PRINTING = 2;
   public static final int CPE_OTHER = 3;
   public static final int CPE_SCARD = 4;
   public static final int CPE_IO = 5;
   public static final int CPE_AUDIOIN = 6;
   /**
    * Session type written to scottaservicesessiontype on the new service node.
    */
   private static final String[] m_mapCPETypes =
   {
   "CDM", 
   "AUDIO", 
   "",
   "",
   "SCARD",
   "IO",
   "AUDIOIN"  
   };
   /**
    * Name of the function the client is asked to run for each service type.
    */
   private static final String[] m_mapClientFunctions =
   {
   "doCdm", 
   "doAudio", 
   "", 
   "", 
   "doSCard", 
   "doIO",
   "doAudioIn"
   };
   
   /**
    * Creates a service node under requestNode, named
    * ".../_dns/<peer>/_service/sco/tta/applaunch/channelservice", that holds the service type, the
    * device data and the webtop connection details. It reads back the attributes the directory
    * filled in and builds the client request from them. Naming errors propagate to the caller.
    */
   public SOAPSender startCPE (int serviceType, List<String> deviceData, SessionIdentifier sid, IServerPolicy serverPolicy, DirContext requestNode) throws InvalidNameException, NamingException {
      
      String peerDNSName = serverPolicy.getPeerDNSName();
       
      StringBuilder base = new StringBuilder();
      base.append(".../_dns/").append(peerDNSName).append("/_service/sco/tta/applaunch");

      boolean dontRedirect = false;
      String baseName = "channelservice";
      // Requires a login context; its fully qualified name is sent as the session owner.
      String keyDN = m_gso.getLoginCtx().getFQName();

      CompositeName fullServiceName = new CompositeName(base.toString());
      fullServiceName.add(baseName);

      CSHLogPolicy.POLICY.startCDM(sid.getSessionId(), keyDN);
      
      // The attribute set ignores case in attribute names.
      Attributes cshAttributes = new BasicAttributes(true);
      Attribute objClass = new BasicAttribute("objectClass");
      objClass.add("top");
      objClass.add("servicepolicy");
      cshAttributes.put(objClass);
      
      Attribute redirectAttr = new BasicAttribute("donotredirect");
      // dontRedirect is always false here, so the value written is false.
      redirectAttr.add(Boolean.valueOf(dontRedirect));
      cshAttributes.put(redirectAttr);

      Attribute sessionAttr = new BasicAttribute("scottaservicesessiontype");
      sessionAttr.add(m_mapCPETypes[serviceType]);
      cshAttributes.put(sessionAttr);

      Attribute deviceDataAttr = new BasicAttribute("scottadevicerawdata");

      // A null list falls back to this connection's list for the type; PRINTING and OTHER have
      // none and give an empty device attribute.
      if (deviceData == null) {
         switch (serviceType) {
            case CPE_CDM:
               deviceData = m_vectorDrives;
               break;
            case CPE_AUDIO:
               deviceData = m_vectorAudio;
               break;
            case CPE_IO:
               deviceData = m_vectorIO;
               break;
            case CPE_SCARD:
               deviceData = m_vectorSCard;
               break;
            case CPE_AUDIOIN:
               deviceData = m_vectorAudioIn;
              break;
            default:
               break;
         }
      }
      
      if (deviceData != null) {
         for (String devString : deviceData ) {
            deviceDataAttr.add(devString);
         }
      }
      cshAttributes.put(deviceDataAttr);

      try {

         // Webtop details are added one at a time; if any call in this block throws
         // SOAPCallException, the rest are skipped and the node is still created with what was
         // added so far.
         WebtopSessionObject wso = SOAPComponentBean.getWebtopSessionObject(WebtopSessionModel.getInstance(), sid);
         ClientSessionObject currentClientSessionObject = wso.getClientSessionObject(sid.getIdentifier());
         
         Attribute connSecAttr = new BasicAttribute("scottawebtopconnectiontype");
         connSecAttr.add(wso.getConnectionSecurity());
         cshAttributes.put(connSecAttr);
         
         Attribute emuSecAttr = new BasicAttribute("scottawebtopsessionemulatorsecurity");
         emuSecAttr.add(wso.getEmulatorSecurity());
         cshAttributes.put(emuSecAttr);
         
         Attribute clientIPAttr = new BasicAttribute("scottasessionclientip");
         clientIPAttr.add(wso.getClientIP());
         cshAttributes.put(clientIPAttr);
         
         Attribute XClientIPAttr = new BasicAttribute("sgdsessionxforwardclientip");
         XClientIPAttr.add(wso.getXForwardClientIP());
         cshAttributes.put(XClientIPAttr);
         
         Attribute TCCClientIPAttr = new BasicAttribute("sgdsessiontccclientip");
         TCCClientIPAttr.add(wso.getTCCClientIP());
         
         cshAttributes.put(TCCClientIPAttr);
         
         Attribute clientURLAttr = new BasicAttribute("sessionclienturl");
         clientURLAttr.add(currentClientSessionObject.getTCCClientURL());
         cshAttributes.put(clientURLAttr);
         
         // Forwarding values recorded on the connection are copied only when present.
         String forwarded = getConnectionAttribute("forwarded");
         if (forwarded != null) {
         	clientURLAttr = new BasicAttribute("forwarded");
         	clientURLAttr.add(forwarded);
         	cshAttributes.put(clientURLAttr);
         }
         
         forwarded = getConnectionAttribute("forwarded-host");
         if (forwarded != null) {
         	clientURLAttr = new BasicAttribute("forwarded-host");
         	clientURLAttr.add(forwarded);
         	cshAttributes.put(clientURLAttr);
         }
         
         forwarded = getConnectionAttribute("forwarded-port");
         if (forwarded != null) {
         	clientURLAttr = new BasicAttribute("forwarded-port");
         	clientURLAttr.add(forwarded);
         	cshAttributes.put(clientURLAttr);
         }
         
         forwarded = getConnectionAttribute("forwarded-proto");
         if (forwarded != null) {
         	clientURLAttr = new BasicAttribute("forwarded-proto");
         	clientURLAttr.add(forwarded);
         	cshAttributes.put(clientURLAttr);
         }
         
         String clientInfoString = ClientInfo.toAttrString(getClientInfo());
         
     	  cshAttributes.put("clientinfo", clientInfoString);

      } catch (SOAPCallException sce) {
         // webtop session details are optional
      }
      
      // The values read back below (session id, port, names, security and cookie) come from the
      // node created here, not from cshAttributes.
      DirContext newNode = requestNode.createSubcontext(fullServiceName.toString(), cshAttributes);            

      // build the soap packet for the cspool programs
      Attributes components = newNode.getAttributes("");

      SOAPSender soapReq = new SOAPSender(false);
   
      soapReq.setMessageId(getTransactionId());
      soapReq.setProcessorNamespace ("http://sgd.sun.com/webservices/rpc/SO") ;
      soapReq.setProcessorName ("SO");         
   
      String function = m_mapClientFunctions[serviceType];
      soapReq.setFunctionName ( function );

      // sessionid
      String sessionIdFromNode = components.get("scottasessionid").get().toString();
      soapReq.addArgument ("scottasessionid", sessionIdFromNode.getClass(), sessionIdFromNode);
      // owner
      soapReq.addArgument ("scottasessionowner", keyDN.getClass(), keyDN);
      // port
      Integer port = new Integer(components.get("scottasessionport").get().toString());
      // The port is stored on the node as text and sent as an Integer.
      soapReq.addArgument ("scottasessionport", port.getClass(), port);
      
      // external dns name
      String externalDnsName = components.get("scottasessionexternaldnsname").get().toString();
      soapReq.addArgument ("scottasessionexternaldnsname", externalDnsName.getClass(), externalDnsName);
      
      // The gateway token host defaults to the external DNS name and is replaced by
      // sgdgatewaytokenhost when the node has that attribute.
      String gatewayTokenHost = externalDnsName;
      Attribute gatewayTokenHostAttribute = components.get("sgdgatewaytokenhost");
      if (gatewayTokenHostAttribute != null) {
    	  gatewayTokenHost = gatewayTokenHostAttribute.get().toString();
      }

      // security
      String securityFromNode = components.get("scottasessionsecurity").get().toString();
      soapReq.addArgument ("scottasessionsecurity", securityFromNode.getClass(), securityFromNode);
      
      // cookie
      String cpeCookie = components.get("scottasessioncookie").get().toString();
      
      // When a gateway is in use, the cookie gets a token for this session's "DEVC" mapping in
      // front, as "token;cookie"; otherwise it is sent as read.
      String gsm = GatewayTokenDigestCache.generateMapping(sid.getSessionId(), "DEVC");
      cpeCookie = addGatewayTokenToCookie(gsm, cpeCookie, gatewayTokenHost, serverPolicy);
      soapReq.addArgument ("scottasessioncookie", cpeCookie.getClass(), cpeCookie);
      
      // dns name
      String peerDnsNameFromNode = components.get("scottasessionpeerdnsname").get().toString();
      soapReq.addArgument ("scottasessionpeerdnsname", peerDnsNameFromNode.getClass(), peerDnsNameFromNode);
      
      // Get the Webtop server's session name
      String webtopSessionName = components.get("scottawebtopsessionname").get().toString();
      soapReq.addArgument ("scottawebtopsessionname", webtopSessionName.getClass(), webtopSessionName);
      
      // Get the cn
      String cn = m_gso.getDisplayNameFeature();
      soapReq.addArgument ("cn", cn.getClass(), cn);
      
      // Only drive and I/O requests carry the dynamic device flag, as the text true or false.
      if (serviceType == CPE_CDM || serviceType == CPE_IO) {
         String dynDevice = Boolean.toString(serverPolicy.isDynamicDeviceEnabled());
         soapReq.addArgument ("dyndevice", dynDevice.getClass(), dynDevice);
      }
      
      return soapReq;
   }
   
   /**
    * Parses "name=value" device strings, sorts each into a list by device class, skips duplicates,
    * and then rebuilds tccscottadevicerawdata from every list. An empty array returns before the
    * attribute is touched.
    */
   public void setDevices (String[] deviceStrings) {
      
      if (deviceStrings.length == 0) {
         return;
      }
      
      for (int i=0; i<deviceStrings.length; i++) {
         int delimiter = deviceStrings[i].indexOf("=");
         if (delimiter != -1) {
            String name = deviceStrings[i].substring(0, delimiter);
            String value = deviceStrings[i].substring(delimiter+1, deviceStrings[i].length());
            
            try {
               // The constructor takes the value first and the name second; a
               // NumberFormatException skips that entry only.
               final DeviceManager.DeviceRawDatum deviceRawData = new DeviceManager.DeviceRawDatum (value, name);
               int deviceClass = deviceRawData.getDeviceClass();
               // The exact classes 512, 4096 and 1024 are tested before any bit, and bit 0x800
               // before bit 0x2000, so a class such as 0x2800 goes only to the I/O list; classes
               // that match none are dropped. The lists hold and compare this toString form.
               final String conditionedName = deviceRawData.toString();
               
               /* 
                * Compile a list of devices that will be used to complete
                * the data to be added back to the LDAP entry.
                * Will be added to this DirContext in some or all of the configure methods.
                */
               if (deviceClass == 512) {
                  if (!m_vectorAudio.contains(conditionedName)) {
                     m_vectorAudio.add(conditionedName);
                  }
               }
               else if (deviceClass == 4096) {
                  if (!m_vectorAudioIn.contains(conditionedName)) {
                     m_vectorAudioIn.add(conditionedName);
                  }
               }
               else if (deviceClass == 1024) {
                  if (!m_vectorSCard.contains(conditionedName)) {
                     m_vectorSCard.add(conditionedName);
                  }
               }
               else if ((deviceClass & 0x800) != 0) {
                  if (!m_vectorIO.contains(conditionedName)) {
                     m_vectorIO.add(conditionedName);
                  }
               }
               // client drive mappings
               else if ((deviceClass & 0x2000) != 0) {
                  if (!m_vectorDrives.contains(conditionedName)) {
                     m_vectorDrives.add(conditionedName);
                  }
               }
            }
            catch (java.lang.NumberFormatException nfe) { }
         }
      }

      // Built anew on each call in the fixed order drives, audio, audio input, smart card, I/O, so
      // devices from earlier calls are included again.
      StringBuilder result = new StringBuilder();
      addDevices(m_vectorDrives, result); 
      addDevices(m_vectorAudio, result);
      addDevices(m_vectorAudioIn, result);
      addDevices(m_vectorSCard, result);
      addDevices(m_vectorIO, result);

      setClientAttribute("tccscottadevicerawdata", result.toString());
   }   

   /**
    * Reset services in preparation for server outposts rejoining.
    * Only resets the service states.
    * Device information is retained.
    */
   public void resetServices() {
      // Device lists are kept; only the start flags are cleared, so each service start runs again.
      startedCdm = false;
      startedAudio = false;
      startedAudioIn = false;
      startedSCard = false;
      startedIO = false;
   }
   
   public void configureRdpPrinting(SessionIdentifier sid, DirContext cshNode) {
      configureRdpPrinting(sid, cshNode, null);
   }
   
   // Don't expose the extra parameter
   private void configureRdpPrinting (SessionIdentifier sid, DirContext cshNode, Attributes attrs) {

      try {

         // While the multiple-printer value is still "to be discovered", nothing is configured,
         // logged or written; getMissingAttributes asks the client for it.
         String tccMultiplePrinters = getClientAttribute("tccmultipleprinters");
         if (tccMultiplePrinters != null && tccMultiplePrinters.equalsIgnoreCase("to be discovered")) {
            // Wait for multiple printer information to be updated before configuring default printer
            return;
         }

         // Separator between the fields of one printer entry.
         final String SEPARATOR = "\uE800";

         if (attrs == null) {
            attrs = new BasicAttributes();
         }
         
         Attribute scottadevicerawdata = attrs.get("scottadevicerawdata");
         if (scottadevicerawdata == null) {
            scottadevicerawdata = new BasicAttribute("scottadevicerawdata");
            attrs.put(scottadevicerawdata);
         }
         
         StringBuilder printerData;
         
         // Without a multiple-printer value, a single entry is built from the tccprinter
         // attributes joined by the separator, with absent fields appearing as "null"; with no
         // printer URL, the method returns before logging or writing.
         if (tccMultiplePrinters == null) {
            String printerURL = getClientAttribute("tccprinterurl");
            String viewerPrinterID = getClientAttribute("tccprinterid");
            String viewerPrinterName = getClientAttribute("tccprintername");
            String viewerPrinterUsername = getClientAttribute("tccprinterusername");
            String viewerPrinterPassword = getClientAttribute("tccprinterpassword");
            String viewerPrinterDriver = getClientAttribute("tccprinterdriver");
            
   
            if (printerURL == null)
               return;
      
            printerData = new StringBuilder(printerURL);
            printerData.append(SEPARATOR).append(viewerPrinterID);
            printerData.append(SEPARATOR).append(viewerPrinterName);
            printerData.append(SEPARATOR).append(viewerPrinterUsername);
            printerData.append(SEPARATOR).append(viewerPrinterPassword);
            printerData.append(SEPARATOR).append(viewerPrinterDriver);
            scottadevicerawdata.add(printerData.toString());
            
         } else if (tccMultiplePrinters.equals(USEDEFAULTPRINTER)) {

            // USEDEFAULTPRINTER is replaced by the webtop model's default printer info, and stays
            // as the keyword text when no model exists.
            IWebtopSessionModel webtopSessionModel = WebtopSessionModel.getInstance();
            if (webtopSessionModel != null) {
               tccMultiplePrinters = webtopSessionModel.getDefaultPrinterInfo();
            }
         } else if (tccMultiplePrinters.equals(USEDEFAULTANDPDF)) {

            // USEDEFAULTANDPDF becomes the fixed PDF setting followed by the default printer info,
            // when a webtop model exists.
            tccMultiplePrinters = USEDEFAULTANDPDF_SETTING;
            IWebtopSessionModel webtopSessionModel = WebtopSessionModel.getInstance();
            if (webtopSessionModel != null) {
               tccMultiplePrinters += webtopSessionModel.getDefaultPrinterInfo();
            }
         }
         
         if (tccMultiplePrinters != null) {

            List<String> printerNames = new ArrayList<String>();
            List<String> printerDrivers = new ArrayList<String>();
            List<String> portNames = new ArrayList<String>();
            
            // The tokeniser fills the three lists and returns the count; only the names and the
            // drivers are used below.
            int numPrinters = PrinterConfigInfo.tokeniseCompositePrinterInfo(tccMultiplePrinters, printerNames, printerDrivers, portNames);

            for (int i=0; i<numPrinters; i++) {
               // Example with two printers: the first gets state 256, and the last gets 256 |
               // 0x80000000, which String.valueOf writes as -2147483392 because int is signed.
               int state = 256;
               if (i == numPrinters-1) {
                  // the last printer is flagged as the default
                  state = state | 0x80000000;
               }
               // Entry layout: "LPD:", the state, the name, two empty fields, then "W32x86:"
               // followed by the driver, all joined by the separator.
               printerData = new StringBuilder("LPD:");
               printerData.append(SEPARATOR).append(String.valueOf(state));
               printerData.append(SEPARATOR).append(printerNames.get(i));
               printerData.append(SEPARATOR).append(SEPARATOR);
               printerData.append(SEPARATOR).append("W32x86:");
               printerData.append(printerDrivers.get(i));
               scottadevicerawdata.add(printerData.toString());
            }
         }
         // Logged after all entries are added and before the write.
         CSHLogPolicy.POLICY.configureRdpPrinting(sid.getSessionId());

         if (cshNode != null) {
            cshNode.modifyAttributes("", DirContext.ADD_ATTRIBUTE, attrs);
         }
         
      } catch ( NamingException ne ) {
         CSHLogPolicy.POLICY.configureRdpPrintingFailed(sid.getSessionId(), ne);
      }
   }
   
   /**
    * Appends one list joined by ";", with a leading ";" when out already has text. Example: out
    * "a;b" and the list [c, d] give "a;b;c;d"; an empty out and an empty list leave out empty.
    */
   protected void addDevices(List<String> deviceSet, StringBuilder out) {
      
      if (out.toString().length() != 0) {
         out.append(";");
      }
      
      for (int i=0; i<deviceSet.size(); i++) {
         String deviceString = deviceSet.get(i);
         out.append(deviceString);
         if (i < deviceSet.size() -1) {
            out.append(";");
         }
      }
   }
   
   protected static final String USEDEFAULTPRINTER = "USEDEFAULTPRINTER";
   protected static final String USEDEFAULTANDPDF = "USEDEFAULTANDPDF";
   /**
    * Builds "timestamp:peer:random" and appends ":" plus the username from the login context when
    * one is available; without a login the exception is swallowed and the cookie has three parts.
    * The result is stored and copied into the connectioncookie attribute only when that attribute
    * already exists.
    */
   public String generateConnectionCookie (IBasicServerPolicy serverPolicy) {
         
      StringBuilder connectionCookie = new StringBuilder (getNewConnectionCookie(serverPolicy));
     
      try {
         // Get the Webtop username from the logged in subject
         String username = m_gso.getValidBase64Username(m_gso.getLoginCtx().getSessionId());

         connectionCookie.append(":").append(username);
      } catch (Exception e) {
         // Webtop session is not present
      }

      m_connectionCookie = connectionCookie.toString();
      if (m_connectionAttributes.containsKey("connectioncookie")) {
         setConnectionAttribute("connectioncookie", m_connectionCookie);
      }


      return m_connectionCookie;
   }

   public static String getNewConnectionCookie(IBasicServerPolicy basicServerPolicy) {
         
      // A unique timestamp from the session model, the peer DNS name and a SecureRandom long,
      // which may be negative and so begin with '-'.
      Long now = new Long(SessionModel.getInstance().getUniqueTimeStamp());
      String remoteHost = basicServerPolicy.getPeerDNSName();
      Long seed = new Long(new SecureRandom().nextLong());

      StringBuilder connectionCookie = new StringBuilder(now.toString());
      connectionCookie.append(":").append(remoteHost);
      connectionCookie.append(":").append(seed.toString());
      
      return connectionCookie.toString();
   }
   
   public String getConnectionCookie() {
      return m_connectionCookie;
   }

   public void setConnectionCookie(String connectionCookie) {
       m_connectionCookie = connectionCookie;
  }
   
   /**
    * Returns the text after the last ':', decoded from Base64 as UTF-8, which matches the username
    * part generateConnectionCookie appends. A cookie with no ':' is decoded whole, because
    * lastIndexOf gives -1 and idx becomes 0.
    */
   public static String getUsernameFromCookie(String connectionCookie) {
      int idx = connectionCookie.lastIndexOf(":") + 1;

      connectionCookie = connectionCookie.substring(idx, connectionCookie.length());

      byte [] b = Base64.decode(connectionCookie);

      try {
         connectionCookie = new String(b, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         connectionCookie = new String(b);
      }

      return connectionCookie;
   }
   
   /**
    * Does nothing when the connection is not up or a downgrade is newer than the last
    * reconnection. Otherwise a fresh cookie replaces the old one in the outpost mapping, with the
    * old entry kept when retainOld is true, and is sent to the client.
    */
   public void updateConnectionCookie (String sessionId, boolean retainOld, IBasicServerPolicy basicServerPolicy) { 
      
      if (!Boolean.valueOf(getConnectionAttribute("tccconnection")).booleanValue() ||
          m_downgradeTime > m_lastReconnection) {   // overlapping connections; no transition between them
         return;
      }
          
      String oldConnectionCookie = getConnectionCookie();
      String newConnectionCookie = generateConnectionCookie(basicServerPolicy);

      WebservicesInfo.updateServerOutpostMapping(oldConnectionCookie, newConnectionCookie, retainOld);
      sendConnectionCookie(newConnectionCookie, sessionId, basicServerPolicy);
   }
      
   public void sendConnectionCookie (String newConnectionCookie, String sessionId, IBasicServerPolicy basicServerPolicy) {

      // H5C connections get no reconnectData. For others the cookie gets a gateway token for the
      // "SOAP" mapping in front, and a failed write is only logged.
      if (isH5C()) {
         return;
      }
      
      SOAPSender soapReq = new SOAPSender(false);
      
      soapReq.setProcessorNamespace ("http://sgd.sun.com/webservices/rpc/SO") ;
      soapReq.setProcessorName ("SO");         

      soapReq.setMessageId(getTransactionId());
      soapReq.setFunctionName("reconnectData");
      
      String gsm = GatewayTokenDigestCache.generateMapping(sessionId, "SOAP");       
      newConnectionCookie = addGatewayTokenToCookie(gsm, newConnectionCookie, basicServerPolicy);
      
      soapReq.addArgument("connectioncookie", newConnectionCookie.getClass(), newConnectionCookie);      

      if (!sendSoapRequest(soapReq)) {
         CSHLogPolicy.POLICY.serverOutpostWriteFailed(sessionId, "reconnectData");
      }               
   }   
   
   public void setConnectionAttribute (String attr, String value) {
      // Names are stored as given, with no prefix; "tccconnection" holds true or false as text and
      // is read with Boolean.valueOf, so an absent value counts as false.
      m_connectionAttributes.put(attr, value);
   }

   public String getConnectionAttribute (String attr) {
      return m_connectionAttributes.get(attr);      
   }
   
   public void removeConnectionAttribute (String attr) {
      m_connectionAttributes.remove(attr);
   }

   public Hashtable getConnectionAttributes() {
      return m_connectionAttributes;   
   }

   public void setDisconnect (long disconnect) {
      m_disconnect = disconnect;     
   }

   public long getDisconnect () {
      return m_disconnect;
   }   
   
   /**
    * Records the reconnection time that connectionClosed and updateConnectionCookie compare
    * against, then notifies waiters on this object, the same monitor waitForUpdatedAttributes
    * uses.
    */
   public void setSOReconnection () {
      synchronized (this) {
         m_lastReconnection = System.currentTimeMillis();
         notifyAll();
      }
   }
   
   public void setReconnectPending (boolean reconnectPending) {
      m_reconnectPending = reconnectPending;       
   }
   
   /**
    * Set the Pre-ViewConnect() Listener
    * 
    * @param pvcListener instance of PVCListener to be used as the queue handler
    */
   public static void setPVCListener (PVCListener pvcListener) {
      // Static, so one listener receives the copies sent by every connection.
      listener = pvcListener;
   }
   
   /**
    * Get the Port number or port file that the ViewerHelper
    * is receiving data on
    * 
    * @return port The client port for connection
    */
   public String getTCCHelperPort () {
      // The "tccport" connection attribute, which connectionClosed removes; null when not set.
      return getConnectionAttribute("tccport");
   }
   
   /**
    * Get the IP address of the client PC
    * 
    * @return client IP of the connected client
    */
   public String getClientIp (String sessionId) {
      // Null when no view is associated under sessionId or the view cannot report its IP.
      try {
         ClientSessionObject cso = m_associatedViews.get(sessionId);
         if (cso == null) {
            return null;
         }
         
         return cso.getClientIp();
      } catch (SOAPCallException sce) {
         return null;
      }         
  }

   public void setDowngradeTime () {
      m_downgradeTime = System.currentTimeMillis();
   }

   public String addGatewayTokenToCookie(String section, String cookie, IBasicServerPolicy serverPolicy) {
  	  return addGatewayTokenToCookie(section, cookie, null, serverPolicy);
   }

   /**
    * Without a gateway the cookie comes back unchanged. Otherwise a non-empty token is joined in
    * front: token T and cookie C give "T;C".
    */
   public String addGatewayTokenToCookie(String section, String cookie, String gatewayTokenHost, IBasicServerPolicy serverPolicy) {
	
	  if (!isGatewayInUse()) {
		  return cookie;
	  }
	  
      String gatewayToken = generateGatewayToken(section, gatewayTokenHost, serverPolicy);

      if (gatewayToken != null && gatewayToken.length() > 0) {
         cookie = gatewayToken + ";" + cookie;
      }
      return cookie;
   }
   
   /**
    * Token data is "host:port:security", with an optional "-WS" suffix. STD security uses the
    * external port and adds the suffix for H5C connections or mappings that start with "WEBS"; any
    * other security uses the secure port. Example: STD on an H5C link gives
    * "host:externalPort:STD-WS".
    */
   public String generateGatewayToken(String gatewaySystemMapping, String gatewayTokenHost, 
		   IBasicServerPolicy serverPolicy) {
      String gatewayTokenData;
      
      if (!isGatewayInUse()) {
         // if we are not using a gateway there is no token to create.
         return null;
      }
      
      // With no policy passed in, the basic server policy is used.
      if (serverPolicy == null) {
         serverPolicy = BasicServerPolicy.getBasicServerPolicy();
      }
      
      String suffix = null;
      
      int port = serverPolicy.getSecurePort();
      
      String security = getConnectionAttribute("security");
      if (security.equalsIgnoreCase("STD")) {
         port = serverPolicy.getExternalPort();
         
         if (m_isH5C || gatewaySystemMapping.startsWith("WEBS")) {
            suffix = "-WS";
         }
      }     
      
      if (gatewayTokenHost == null) {
    	  // The host falls back to the connection's "server" attribute only when the caller gave
    	  // none.
    	  gatewayTokenHost = getConnectionAttribute("server");
      }
      
      StringBuilder gatewayTokenDataBuffer = new StringBuilder(gatewayTokenHost);
      gatewayTokenDataBuffer.append(":");
      gatewayTokenDataBuffer.append(port);
      gatewayTokenDataBuffer.append(":");
      gatewayTokenDataBuffer.append(security);
      if (suffix != null) {
         gatewayTokenDataBuffer.append(suffix);
      }
      gatewayTokenData = gatewayTokenDataBuffer.toString();
      
      // Gateway features recorded on the connection, possibly null, go to the token generator with
      // the data and the mapping.
      String gatewayFeatures = getConnectionAttribute("gateway-features");

      String gatewayToken = GatewayTokenGenerator.generateToken(gatewayTokenData, gatewaySystemMapping, gatewayFeatures); 
      
      return gatewayToken;
   }
   /**
    * False when no endpoint info is available, which includes a failed lookup.
    */
   public boolean isGatewayInUse() {

      EndPointInfo info = getEndPointInfo();
      if (info != null) {
         return info.isUsingGateway();
      }

      return false;
   }
   
   private ClientInfo m_clientInfo;
   public void setClientInfo(ClientInfo clientInfo) {
      m_clientInfo = clientInfo;
   }
   
   public ClientInfo getClientInfo() {
      return m_clientInfo;
   }
   
   public EndPointInfo getEndPointInfo() {
      try {
         // The endpoint is derived from the stored client info; a lookup failure becomes null.
         return EndPointInfoProvider.getClientEndPoint(m_clientInfo);
      } catch (EndPointInfoException e) {
         return null;
      }
   }
   
   /**
    * Returns the live list for the type, so the caller's changes affect later configure and start
    * calls; PRINTING and OTHER give null.
    */
   public ArrayList<String> getDevices(int cpeType) {
      switch (cpeType) {
         case CPE_CDM:
            return m_vectorDrives;
         case CPE_AUDIO:
            return m_vectorAudio;
         case CPE_AUDIOIN:
           return m_vectorAudioIn;
         case CPE_SCARD:
             return m_vectorSCard;
         case CPE_IO:
               return m_vectorIO;
         default:
            return null;
      }
   }
   
   /**
    * Device lists filled by setDevices; resetServices leaves them intact.
    */
   protected ArrayList<String> m_vectorIO = new ArrayList<String>(3);
   protected ArrayList<String> m_vectorSCard  = new ArrayList<String>(3);
   protected ArrayList<String> m_vectorAudio  = new ArrayList<String>(3);
   protected ArrayList<String> m_vectorAudioIn = new ArrayList<String>(3);
   protected ArrayList<String> m_vectorDrives = new ArrayList<String>();
   
   /**
    * One monitor per service, so starting one service does not block the start of another.
    */
   protected final Object startedCdmMon = new Object();
   protected final Object startedAudioMon = new Object();
   protected final Object startedAudioInMon = new Object();
   protected final Object startedSCardMon = new Object();
   protected final Object startedIOMon = new Object();

   /**
    * Set after a start request is written; cleared by resetServices.
    */
   protected boolean startedCdm;
   protected boolean startedAudio;
   protected boolean startedAudioIn;
   protected boolean startedSCard;
   protected boolean startedIO;
   
   /**
    * Set whether this is an H5C (iWeb) connection
    * 
    * @param isH5C true if this is an iWeb connection
    */
   public void setH5C(boolean isH5C) {
      // H5C connections get no reconnectData, cannot take a requestLaunch, and produce "-WS"
      // gateway tokens under STD security.
      m_isH5C = isH5C;
   }
   
   /**
    * Returns whether this is an iWeb connection
    * 
    * @return boolean true if this is an iWeb connections
    */
   public boolean isH5C () {
      return m_isH5C;
   }
   
   public void setSendRequestLaunch(boolean value) {
      // When false, sendRequestLaunchAndWait skips the request only while isResponsive holds.
      sendRequestLaunch = value;
   }
   
   public boolean getSendRequestLaunch() {
      return sendRequestLaunch;
   }
   
   public long getLastKeepAliveSent() {
      return lastKeepAliveSent;
   }
   
   /**
    * A connection with no submitter counts as responsive. Otherwise the keep-alive setting, in
    * seconds, is turned into milliseconds and compared with the time since the last keep-alive
    * write. Example: a setting of 60 gives false when the last send was 70 seconds ago and true
    * when it was 50 seconds ago.
    */
   public boolean isResponsive(IServerPolicy serverPolicy) {
      if (getSOConnection() == null) return true;
      long currentTime = System.currentTimeMillis();
      int keepAliveTimeout = serverPolicy.getSessionAIPKeepAlive() * 1000;
      if (currentTime > 1L*(lastKeepAliveSent+keepAliveTimeout)) {
         return false;
      } else {
         return true;
      }
   }

}
