package com.jalnotor.tta.soap.services.proxy.axis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class AxisProxyTransport {

    private static final int DEFAULT_QUEUE_SIZE = 7;
    private static final String ACTION_PREFIX = "http://sgd.sun.com/webservices/document/";
    private static final String GENERAL = ACTION_PREFIX + "*";
    private static final String DEFAULT_AUTHENTICATION = "SKID";
    
    private static final Map<String, AxisProxyTransport> sm_Transports = new Hashtable<String, AxisProxyTransport>();
    private static StringBuilder sm_KeyBuffer = new StringBuilder();

    private int m_Port = -1;
    private String m_Host;
    private String m_Authentication;

    private Map<String, AxisProxyConnection[]> m_Connections = new HashMap<String, AxisProxyConnection[]>();
    
    /**
     *  Use this to get the only transport that exists.  
     * 
     *  @return the only transport 
     *  @throws Exception if there is not exactly one transport
     */
    public static AxisProxyTransport getInstance() throws Exception {
        AxisProxyTransport instance;
        
        synchronized(sm_Transports) {
            int size = sm_Transports.size();
            
            if (size != 1) {
                throw new IllegalArgumentException("Method can only be used if there is exactly one transport object.  You have " + size);
            }
            
            // The map holds exactly one entry here, so the first value is that entry.
            instance = sm_Transports.values().iterator().next();
        }
        
        return instance;
    }
    
    /**
     *  Use this to get the transport used.  This method will check, and
     *  create if necessary, for a transport to the host and port
     *  combination.
     *
     *  @param host the host to use
     *  @param port the port to use
     *  @return the tranport
     *  @throws Exception if something goes wrong creating it
     */
    public static AxisProxyTransport getInstance(String host, int port) throws Exception {
        return getInstance(host, port, DEFAULT_AUTHENTICATION);
    }
 
    /**
     *  Use this to get the transport used.  This method will check, and
     *  create if necessary, for a transport to the host and port
     *  combination.
     *
     *  @param host the host to use
     *  @param port the port to use
     *  @param authentication the type of authentication
     *  @return the tranport
     *  @throws Exception if something goes wrong creating it
     */
    public static AxisProxyTransport getInstance(String host, int port, String authentication) throws Exception {
        AxisProxyTransport transport = null;
        // Authentication is not part of the key. A transport already open for host:port is
        // returned even when a different authentication is asked for.
        String key = makeKey(host, port);

        synchronized(sm_Transports) {
            transport = sm_Transports.get(key);

            if (transport == null) {
                transport = new AxisProxyTransport(host, port, authentication);
                sm_Transports.put(key, transport);
            }
        }

        return transport;
    }

    /**
     * Send message with no timeout
     * @throws IOException 
     */
    public void sendMessage(AxisMessageContext context) throws IOException {
        // A timeout of -1 means the call does not wait for an outstanding message to finish.
        sendMessage(context, -1);
    }
    
    /**
     *  Send a message.  
     *
     *   @param context the <code>AxisMessageContext</code> object to use
     *   @param timeout if this is > 0, the length of time to wait for an
     *   	outstanding message before getting in a new one.
     *   @throws java.io.IOException if the message could not be sent  
     */
    public void sendMessage(AxisMessageContext context, long timeout) throws IOException {
        // The lookup order is the full action, then the bean action, then GENERAL. GENERAL always
        // holds an entry once construction has finished, so the array found here is never null.
        AxisProxyConnection[] connections;
        boolean send = false;

        connections = m_Connections.get(context.getFullAction());

        if (connections == null) {
            connections = m_Connections.get(context.getBeanAction());
        }

        if (connections == null) {
            connections = m_Connections.get(GENERAL);
        }
        
        // The first connection that accepts the message wins. Every connection refusing it counts
        // as too many outstanding messages.
        for (int ii = 0; ii < connections.length; ii++) {
            if (connections[ii].send(context, timeout)) {
                send = true;
                break;
            }
        }
        
        if (!send) {
            log("START: Too many outstanding messages");
            System.out.print("Connections from " + context.getFullAction() + ": ");
            boolean connExist = false;
            connections = m_Connections.get(context.getFullAction());

            if (connections != null) {
                System.out.println("yes");
                for (int ii = 0; ii < connections.length; ii++) {
                    System.out.println(connections[ii].toString());
                }
                connExist = true;
            } else {
                System.out.println("no");
            }

            System.out.print("Connections from " + context.getBeanAction() + ": ");
            connections = m_Connections.get(context.getBeanAction());

            if (connections != null) {
                System.out.println("yes");
                // connExist makes sure only the first array found, in the same order as the
                // lookup, is dumped, so no array is printed twice.
                if (!connExist) {
                    for (int ii = 0; ii < connections.length; ii++) {
                        System.out.println(connections[ii].toString());
                    }
                }
                connExist = true;
            } else {
                System.out.println("no");
            }

            System.out.print("Connections from " + GENERAL + ": ");
            connections = m_Connections.get(GENERAL);

            if (connections != null) {
                System.out.println("yes");
                if (!connExist) {
                    for (int ii = 0; ii < connections.length; ii++) {
                        System.out.println(connections[ii].toString());
                    }
                }
                connExist = true;
            } else {
                System.out.println("no");
            }

            log("END: Too many outstanding messages");
            throw new IOException("Too many outstanding messages: please try again later");
        }
    }

    /**
     *  This is synchronized to avoid concurrent access to the keyBuffer.
     */
    private synchronized static String makeKey(String host, int port) {
        sm_KeyBuffer.setLength(0);
        sm_KeyBuffer.append(host);
        sm_KeyBuffer.append(":");
        sm_KeyBuffer.append(Integer.toString(port));

        return sm_KeyBuffer.toString();
    }

    private AxisProxyTransport(String host, int port, String authentication) throws IOException {
        m_Host = host;
        m_Port = port;
        m_Authentication = authentication;

        String workerInfo = null;
        
        // This first connection carries the "init" call and is later placed at index 0 of a pool
        // or of the GENERAL array.
        AxisProxyConnection connection = new AxisProxyConnection(m_Host, m_Port, m_Authentication, DEFAULT_QUEUE_SIZE);

        try {
            ArrayList list = new ArrayList();

            AxisMessageContext ctx = new AxisMessageContext(
                ACTION_PREFIX + "utility",
                "init",
                list
            );

            // The return value of send is not checked. A fault, an exception or a missing
            // parameter leaves workerInfo null, which leads to the 10-connection fallback.
            connection.send(ctx, -1);
            
            if (ctx.isFault()) {
                log("INIT Fault");
            } else {
                // Only the first returned parameter is used, as its string form.
                workerInfo = ctx.getParameters().iterator().next().toString();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        
        setupConnections(workerInfo, connection);
    }
    
    /**
     *  Pass in the string representation of the return from the
     *  "init" call, and the connection used for it. 
     *
     * @param initString the result of the "init" call, or null
     * @param connection the connection used for the "init" call
     */
    private void setupConnections(String initString, AxisProxyConnection connection) {
        boolean opened = openConnections(initString, connection);
        
        //  No worker pool found: fall back to 10 general connections.
        if (!opened) {
            int numConns = 10;
            AxisProxyConnection[] connections = new AxisProxyConnection[numConns];

            connections[0] = connection;

            for (int ii = 1; ii < numConns; ii++) {
                connections[ii] = new AxisProxyConnection(m_Host, m_Port, m_Authentication, DEFAULT_QUEUE_SIZE);
            }

            m_Connections.put(GENERAL, connections);
        }
    }

    private boolean openConnections(String initString, AxisProxyConnection connection) {
        final String workerPoolStartTag = "<obj name=\"workerpool\">";
        final String workerPoolEndTag = "</obj>";

        int start = 0;
        int end = 0;
        boolean did = false;

        if (initString != null) {
            do {
                start = initString.indexOf(workerPoolStartTag, start);

                if (start >= 0) {
                    start ++;
                    end = initString.indexOf(workerPoolEndTag, start);

                    if (end >= 0) {
                        // start was moved one past the tag, so the -1 puts the substring just
                        // after the start tag. The segment ends at the first "</obj>" found after
                        // it.
                        if (makeConnections(initString.substring(start + workerPoolStartTag.length() - 1, end), connection)) {
                            // The connection used for "init" is reused only by the first pool that
                            // succeeds. Later pools get only fresh connections.
                            connection = null;
                            did = true;
                        }
                        start = end + workerPoolEndTag.length();
                    }
                }
            } while ((start >= 0) && (end >= 0)); 
        }

        //  Just in case the worker pools found do not cover GENERAL, connect the general 
        //  AxisProxyConnection.
        
        AxisProxyConnection[] conns = m_Connections.get(GENERAL);

        if (did && conns == null) {
            conns = new AxisProxyConnection[1];
            conns[0] = new AxisProxyConnection(m_Host, m_Port, m_Authentication, DEFAULT_QUEUE_SIZE);

            m_Connections.put(GENERAL, conns);
        }

        return did;
    }

    private boolean makeConnections(String workerPoolSegment, AxisProxyConnection connection) {
        final String connectionStartTag = "<attr name=\"connections\">";
        final String connectionEndTag = "</attr>";
        final String threadStartTag = "<attr name=\"threads\">";
        final String threadEndTag = "</attr>";
        
        int numConns = 0;
        int threads = 0;
        int queueSize = 0;
        
        // queueSize is still 0 here, so the search begins at the start of the segment. Only the
        // first "connections" attribute is read.
        numConns = extractInt(workerPoolSegment, connectionStartTag, connectionEndTag, queueSize);
        
        // Clamping to at least 1 keeps the division below from dividing by zero and keeps the
        // array from being empty, so this method always returns true.
        if (numConns < 1) {
            numConns = 1;
        }
        
        threads = extractInt(workerPoolSegment, threadStartTag, threadEndTag, queueSize);
        // Integer arithmetic. For example, 8 threads over 4 connections gives 20*8/4+1 = 41. A
        // missing or non-numeric thread count gives 1.
        queueSize = ((20 * threads) / numConns) + 1;

        AxisProxyConnection[] connections = new AxisProxyConnection[numConns];
        int start = 0;

        if (connection != null) {
            connections[0] = connection;
            connections[0].setMessageQueue(queueSize);
            start ++;
        }

        for (int ii = start; ii < numConns; ii++) {
            connections[ii] = new AxisProxyConnection(m_Host, m_Port, m_Authentication, queueSize);
        }

        // Every action in this pool maps to the same array. If a later pool lists the same action,
        // it replaces the earlier mapping.
        assignConnections(workerPoolSegment, connections);

        return (numConns > 0);
    }

    /**
     *  Create a map between the action (from the WebService name, and 
     *  other support WebServices) to a client.
     */
    private void assignConnections(String initString, AxisProxyConnection[] connections) {
        StringBuilder key = new StringBuilder();

        int start = 0;
        int end = 0;
        String actionStartTag = "<attr name=\"action\">";
        String actionEndTag = "</attr>";

        do {
            key.setLength(0);
            key.append(ACTION_PREFIX);
            start = initString.indexOf(actionStartTag, start);

            if (start >= 0) {
                start ++;
                end = initString.indexOf(actionEndTag, start);

                if (end >= 0) {
                    // The key is ACTION_PREFIX followed by the raw text between the tags.
                    // Whitespace is not trimmed.
                    key.append(initString.substring(start + actionStartTag.length() - 1, end));
                    m_Connections.put(key.toString(), connections);
                    start = end + actionEndTag.length();
                }
            }
        } while ((start >= 0) && (end >= 0)); 
    }

    /**
     * Returns 0 when the start tag, the end tag or a parsable integer is missing. Only the first
     * occurrence at or after start is used.
     */
    private int extractInt(String whole, String startTag, String endTag, int start) {
        int returning = 0;
        String numberString = null;
        int st = 0;
        int en = 0;
        
        st = whole.indexOf(startTag, start);
        
        if (st >= 0) {
            st ++;
            en = whole.indexOf(endTag, st);
            
            if (en >= 0) {
                numberString = whole.substring(st + startTag.length() - 1, en);
                
                try {
                     returning = Integer.parseInt(numberString);
                } catch (NumberFormatException exc) { /* Do nothing */ }
            }
         }
            
        return returning;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Any failure while building the text is swallowed, and the partial text is returned.
        try {
            sb.append("\nAxisProxyTransport, host: ");
            sb.append(m_Host);
            sb.append("\nAxisProxyTransport, port: ");
            sb.append(m_Port);
            sb.append("\nAxisProxyTransport, authentication: ");
            sb.append(m_Authentication);
            sb.append("\nAxisProxyTransport, start connections: ");
            for (String key : m_Connections.keySet()) {
                sb.append("\nAxisProxyTransport, connection key: ");
                sb.append(key);
                AxisProxyConnection[] conns  = m_Connections.get(key);
                for (int ii = 0; ii < conns.length; ii++) {
                    sb.append(conns[ii].toString());
                }
            }
            sb.append("\nAxisProxyTransport, end connections");
        } catch (Exception exc) {
            //  Ignored: return what has been built so far.
        }

        return sb.toString();
    }
    
    private void log(String message) {
        System.out.println(new Date().toString() + " AxisProxyTransport");
        System.out.println(message);
    }
}
