package com.jalnotor.tta.soap.services.proxy.axis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Methods for dealing with AxisProxyConnection objects.
 */



public class AxisProxyTransport 
{



   /**
    * Get the single AxisProxyTransport object.
    *
    * If more than one SOAP proxy has been registered, it'll fail with an exception.
    * You'll need to use getInstance(String, int, String) with a known host and port.
    *
    * @return the transport.
    * @throws exception if error.
    */

   public static AxisProxyTransport getInstance() throws Exception
   {
      // The size check and the read share one lock, so a transport registered by another thread
      // cannot appear between them.
      synchronized(sm_Transports) {
         int nSize = sm_Transports.size();
         if (nSize != 1) {
            throw new IllegalArgumentException("Method can only be used if there is exactly one transport object.  You have " + nSize);
         }

         // there should only be one value so we should get a perfect result.  
         return (AxisProxyTransport) sm_Transports.values( ).iterator().next();
      }
   }
   
   /**
    * @see #getInstance(String, int, String)
    */

   public static AxisProxyTransport getInstance(String host, int port) throws Exception
   {
      return getInstance(host, port, DEFAULT_AUTHENTICATION);
   }
      


   /**
    * Get a AxisProxyTransport object.
    *
    * Transports are keyed on host and port; the authentication is only used
    * when a new transport has to be created.
    *
    * @param host is the IP machine name of the host that should be running the remote process.
    * @param port is the port number.
    * @param authentication is the authentication used by new connections.
    *
    * @return AxisProxyTransport.
    *
    * @throws exception if the AxisProxyTransport 
    * can't be instantiated with the specified parameters.
    */

   public static AxisProxyTransport getInstance(String host, int port, String authentication) throws Exception
   {
      AxisProxyTransport monitor = null;
      String key = makeKey(host, port);

      // The lookup and the put share one lock, so callers asking for the same host and port always
      // get the same transport. The constructor runs inside this lock, so its init request holds
      // up every other lookup until it returns.
      synchronized(sm_Transports) {
         monitor = sm_Transports.get(key);
         if (monitor == null) {
            monitor = new AxisProxyTransport(host, port, authentication);
            sm_Transports.put(key, monitor);
         }         
      }

      return monitor;
   }
 

   /**
    * @see #sendMessage(AxisMessageContext, long)
    */

   public void sendMessage(AxisMessageContext context) throws IOException
   {
      sendMessage(context, -1);
   }


   /**
    * Send a request.
    *
    * The connections registered for the full action are tried first, then those for
    * the bean action, then the general ones.
    *
    * @param context is the message.
    * @param milliSeconds is the amount of time to wait for message to send.
    *
    * @throws IOException if none of the connections accepted the message.
    */
    
   public void sendMessage(AxisMessageContext context, long milliSeconds) throws IOException
   {     
      
      
      boolean bFound = false;
      // Only the first non-null set is tried: full action, then bean action, then GENERAL. If
      // every connection in that set refuses, the less specific sets are not tried. The
      // constructor always registers GENERAL.
      AxisProxyConnection[] arConnections = m_Connections.get(context.getFullAction());      
      if (arConnections == null){
         arConnections = m_Connections.get(context.getBeanAction());      
      }

      if (arConnections == null){
         arConnections = m_Connections.get(GENERAL);          
      }

      for (int i = 0; i < arConnections.length;){

         // A false return means this connection did not take the message, so the next one in the
         // same set is tried.
         bFound = arConnections[i++].send(context, milliSeconds);
         if (bFound){
            break;
         }
      }

      // This block only reports and then always throws. Here bFound means "a set has already been
      // listed", so only the set the lookup above would have picked is printed in full.
      if (bFound == false){

         log("START: Too many outstanding messages");


         System.out.print("Connections from " + context.getFullAction() + ": ");
         bFound = false;
         arConnections = m_Connections.get(context.getFullAction());
         if (arConnections != null){
            bFound = true;
            System.out.println("yes");
            for (int i = 0; i < arConnections.length; i++){
               System.out.println(arConnections[i].toString());
            }
         }
         else{
            System.out.println("no");
         }

         System.out.print("Connections from " + context.getBeanAction() + ": ");
         arConnections = m_Connections.get(context.getBeanAction());
         if (arConnections != null){
            System.out.println("yes");
            if (bFound == false){
               for (int i = 0; i < arConnections.length; i++){
                  System.out.println(arConnections[i].toString());
               }
            }
            bFound = true;
         }
         else{
            System.out.println("no");
         }

         System.out.print("Connections from " + GENERAL + ": ");
         arConnections = m_Connections.get(GENERAL);
         if (arConnections != null){
            System.out.println("yes");
            if (bFound == false){
               for (int i = 0; i < arConnections.length; i++){
                  System.out.println(arConnections[i].toString());
               }
            }
            bFound = true;
         }
         else{
            System.out.println("no");
         }

         log("END: Too many outstanding messages");

         throw new IOException("Too many outstanding messages: please try again later");
      }
   }


   private static final int DEFAULT_QUEUE_SIZE = 7;
   private static final String ACTION_PREFIX = "http://sgd.sun.com/webservices/document/";
   private static final String GENERAL = ACTION_PREFIX + "*";
   private static final String DEFAULT_AUTHENTICATION = "SKID";

   private static final Map<String, AxisProxyTransport>sm_Transports = new Hashtable<String, AxisProxyTransport>();
   private static StringBuilder sm_KeyBuffer = new StringBuilder();

   private int m_Port = -1;
   private String m_Host = null;
   private String m_Authentication = null;
   private Map<String, AxisProxyConnection[]> m_Connections = new HashMap<String, AxisProxyConnection[]>();


   /**
    * Synchronized because every caller shares the single static buffer. For example, host "a" and
    * port 8080 give "a:8080".
    */
   private static synchronized String makeKey(String host, int port)
   {
      sm_KeyBuffer.setLength(0);
      sm_KeyBuffer.append(host);
      sm_KeyBuffer.append(":");
      sm_KeyBuffer.append(Integer.toString(port));
      return sm_KeyBuffer.toString();
   }


   private AxisProxyTransport(String host, int port, String authentication) throws IOException
   {
      m_Host = host;
      m_Port = port;
      m_Authentication = authentication;

      // ask the proxy for its worker pool configuration.
 
      String initXml = null;
      // This connection sends the init request and is then reused as a pool connection, so it is
      // never thrown away.
      AxisProxyConnection conn = new AxisProxyConnection(m_Host, m_Port, m_Authentication, DEFAULT_QUEUE_SIZE);
      try {
         ArrayList params = new ArrayList();
         AxisMessageContext context = new AxisMessageContext("http://sgd.sun.com/webservices/document/utility", "init", params);
         conn.send(context, -1);
         if (context.isFault() == false) {
            Iterator iter = context.getParameters( ).iterator();
            // Only the first response parameter is read, and it is taken as the XML.
            initXml = iter.next( ).toString( );
         } else {
            log("INIT Fault");
         }
      }
      catch (Exception e) {
      }

      setupConnections(initXml, conn);
   }


   private void setupConnections(String initXml, AxisProxyConnection conn)
   {
      // without a worker pool configuration, fall back to ten general connections.

      boolean bOpened = openConnections(initXml, conn);
      // GENERAL gets ten connections here, the first being the init connection.
      if (bOpened == false) {

         int nValue = 10;
         AxisProxyConnection[] arConns = new AxisProxyConnection[nValue];
         arConns[0] = conn;
         for (int i = 1; i < nValue; i++) {
            arConns[i] = new AxisProxyConnection(m_Host, m_Port, m_Authentication, DEFAULT_QUEUE_SIZE);
         }
         m_Connections.put(GENERAL, arConns);
      }
   }      
   
   

   private boolean openConnections(String initXml, AxisProxyConnection conn)
   {
      final String SERVICE_START = "<obj name=\"workerpool\">";
      final String SERVICE_END = "</obj>";

      boolean bReturn = false;

      if (initXml != null){

         int nEnd = 0;
         int nStart = 0;
         for(;;){

            // The increment is undone by the "- 1" in the substring, so the body starts right
            // after the tag. For example, a 23-character tag found at 10 gives nStart 11 and a
            // body start of 11 + 23 - 1 = 33.
            nStart = initXml.indexOf(SERVICE_START, nStart);
            if (nStart >= 0){
               nStart++;

               nEnd = initXml.indexOf(SERVICE_END, nStart);
               if (nEnd >= 0){
                  String working = initXml.substring(nStart + SERVICE_START.length() - 1, nEnd);
                  bReturn = makeConnections(working, conn);
                  // Only the first workerpool section gets the init connection. Later sections get
                  // only fresh connections.
                  if (bReturn == true){
                     // this conn was used we can't use it again.
                     conn = null;
                  }
                  nStart = nEnd + SERVICE_END.length();
               }
            }

            // Stops when there are no more start tags, or when a start tag has no closing tag.
            if (nStart < 0 || nEnd < 0){
               break;
            }
         }           
      }

      // when worker pools were found, make sure we have a conn object for default requests.

      AxisProxyConnection[] arConnections = m_Connections.get(GENERAL);
      if (bReturn && arConnections == null){
         arConnections = new AxisProxyConnection[1];        
         arConnections[0] = new AxisProxyConnection(m_Host, m_Port, m_Authentication, DEFAULT_QUEUE_SIZE);        
         m_Connections.put(GENERAL, arConnections);
      }

      // makeConnections always returns true, so this is true exactly when at least one complete
      // workerpool section was found.
      return bReturn;
   }


   private boolean makeConnections(String xml, AxisProxyConnection conn)
   {
      // number of physical connections to the service.

      final String CONNECTIONS_START = "<attr name=\"connections\">";
      final String CONNECTIONS_END = "</attr>";
      int nConnections = extractInt(xml, CONNECTIONS_START, CONNECTIONS_END, 0);
      // A minimum of one keeps the array non-empty and the divisor below non-zero.
      if (nConnections < 1){
         // define a default
         nConnections = 1;
      }

      // number of logical threads per physical connection.

      final String THREADS_START = "<attr name=\"threads\">";
      final String THREADS_END = "</attr>";
      int nThreads = extractInt(xml, THREADS_START, THREADS_END, 0);      

      // work out the queue size based on capacity / connections, plus one as some other rounding means that max queue size > sent in message.

      int nQueue = (20 * nThreads / nConnections) + 1;
      AxisProxyConnection[] arConns = new AxisProxyConnection[nConnections];
      
      // we already have one working connection for the default request based on passed in stuff.  
      // We can reuse that here, so we use one connection less than we'd normally do.
       
      int nOffset = 0;
      if (conn != null) {
         arConns[0] = conn;
         // The reused connection was created with DEFAULT_QUEUE_SIZE, so it is resized to match
         // the others in this pool.
         arConns[0].setMessageQueue(nQueue);
         nOffset++;
      }
 
      // set up the connections specific requests.
   
      for (int i =  nOffset; i < nConnections; i++){
         arConns[i] = new AxisProxyConnection(m_Host, m_Port, m_Authentication, nQueue);
      }      

      assignConnections(xml, arConns);   

      return nConnections > 0;
   }




   private void assignConnections(String xml, AxisProxyConnection[] arConns)
   {
      StringBuilder actionBuffer = new StringBuilder();

      int nStart = 0;
      int nEnd = 0;

      final String ACTION_START = "<attr name=\"action\">";
      final String ACTION_END = "</attr>";

      // xml parse the strings for each service and register it.       

      for(;;){
         actionBuffer.setLength(0);
         actionBuffer.append(ACTION_PREFIX);

         nStart = xml.indexOf(ACTION_START, nStart);
         if (nStart >= 0){
            // Same start-tag offset trick as in openConnections: the body begins directly after
            // ACTION_START.
            nStart++;

            nEnd = xml.indexOf(ACTION_END, nStart);
            if (nEnd >= 0){
               actionBuffer.append(xml.substring(nStart + ACTION_START.length() - 1, nEnd));
               // Every action in the section maps to the same array, so they share its
               // connections. An action already registered by an earlier section is overwritten.
               m_Connections.put(actionBuffer.toString(), arConns);

               nStart = nEnd + ACTION_END.length();

               StringBuilder b = new StringBuilder(":");
               for (AxisProxyConnection conn : arConns){
                  b.append(" ").append(conn.getID());
               }

               log("Connection IDs for: " + actionBuffer.toString() + b.toString());
            }
         }

         if (nStart < 0 || nEnd < 0){
            break;
         }
      }
   }


   /**
    * Returns 0 if either tag is missing or the text between them is not a plain integer;
    * surrounding spaces also give 0. The offset is where the search for startTag begins.
    */
   private int extractInt(String xml, String startTag, String endTag, int offset)
   {
      int nStart = 0;
      int nEnd = 0;
      int nResult = 0;

      nStart = xml.indexOf(startTag, offset);
      if (nStart >= 0){
         nStart++;

         nEnd = xml.indexOf(endTag, nStart);
         if (nEnd >= 0){
            String working = xml.substring(nStart + startTag.length() - 1, nEnd);

            try{
               nResult = Integer.parseInt(working);
            }
            catch (NumberFormatException e){
            }
         }
      }

      return nResult;
   }


   /**
    * Diagnostics.
    *
    * @return string representation of this class for debug.
    */

   @Override
   public String toString()
   {
      StringBuilder b = new StringBuilder();
      try {
         b.append("\nAxisProxyTransport, host: ").append(m_Host);
         b.append("\nAxisProxyTransport, port: ").append(m_Port);
         b.append("\nAxisProxyTransport, authentication: ").append(m_Authentication);

         b.append("\nAxisProxyTransport, start connections: ");
         // Any exception is swallowed below, so a partial dump is still returned.
         for (String actions : m_Connections.keySet()) {

            b.append("\nAxisProxyTransport, connection key: ").append(actions);
            AxisProxyConnection[] connections = m_Connections.get(actions);
            for (int i = 0; i < connections.length; i++) {
               b.append ( connections[i].toString( ) );
            }

         }

         b.append("\nAxisProxyTransport, end connections");
      }
      catch (Exception e) {
         // don't worry, be happy.  
         // This might get used in exceptions.
      }
 
      return b.toString();
   }


   private void log(String message)
   {
      System.out.println(new Date().toString() + " AxisProxyTransport");
      System.out.println(message);
   }


}
