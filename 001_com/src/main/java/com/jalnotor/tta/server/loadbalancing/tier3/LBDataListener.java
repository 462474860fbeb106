package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.cid.net.MultiDatagramSocket;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.log.Tier3LoadBalancingLogPolicy;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Listener class used to detect udp messages containing load balancing data from the tta leaf hosts.
 * <p>This class uses a socket to read data at a specified udp port.
 * Data is wrapped up and passed on by this class to a IListenerCallback based object.</p>
 *
 */
public class LBDataListener implements Runnable {

   private static final Tier3LoadBalancingLogPolicy m_jserverLog = Tier3LoadBalancingLogPolicy.POLICY;
   public static final int BUF_SIZE = 256;
   public static final int PORT_RETRIES = 100;

   /**
    * The socket for incoming datagram packets, bound on each of the peer bind addresses.
    */
   protected MultiDatagramSocket m_socket;

   /**
    * The port that we communicate with leaf hosts and servers.
    */
   protected int m_port;

   /**
    * Handle of the Caller with which to pass on the information. saved for callbacks.
    */
   protected IListenerCallback m_caller;

   /**
    * The Thread that we use to listen for packets
    */
   protected Thread m_thread;

   /**
    * Flag indicating to stop this thread
    */
   protected boolean m_bListen;

   /**
    * Access to configuration settings.
    */
   private IServerPolicy sp;

   /**
    * Constructor for the configured port.
    * @param caller who to return the packet to.
    */
   public LBDataListener(IListenerCallback caller, IServerPolicy sp) {
      this(caller, -1, sp);
   }

   /**
    * Constructor for a specific port listener.
    *
    * @param caller the reference to call back to
    * @param port the port to use.
    */
   public LBDataListener(IListenerCallback caller, int port, IServerPolicy sp) {
      this.sp = sp;
      m_caller = caller;
      m_port = port;
      if (m_port == -1) {
         m_port = sp.getT3LBListeningPort();
      }
   }

   public int getPort() {
      return m_port;
   }

   public void startListener() throws LBDataException {
      if (m_thread != null) {
         return;
      }

      // create the socket
      try {
         InetAddress[] addresses;
         try {
            addresses = sp.getPeerBindAddresses();
         } catch (ConfigException ce) {
            addresses = new InetAddress[] { null };
         }
         m_socket = new MultiDatagramSocket(m_port, addresses, "Third Tier load balancing");
      } catch (SocketException ioe) {
         m_jserverLog.portBindFail(m_port);
         throw new LBDataException("Error creating socket " + ioe);
      }

      // create the thread to use
      m_thread = new Thread(this, "LBDataListener");
      try {
         m_thread.setDaemon(true);
      } catch (IllegalThreadStateException itse) {
      }

      // start the thread
      m_thread.start();
   }

   /**
    * The thread main method. start reading packets and passing there contents over.
    */
   public void run() {
      m_bListen = true;

      byte[] buf = new byte[BUF_SIZE];

      // the current packet we can get data for.
      DatagramPacket dp = null;
      dp = new DatagramPacket(buf, buf.length);

      InetAddress from = null;
      if (m_socket == null) {
         return;
      }

      // Receive packets until we get an IO exception
      do {
         // receive a packet
         dp.setLength(buf.length);
         try {
            m_socket.receive(dp);
         } catch (IOException ioe) {
            // There has been an error so clear up and notify the caller
            m_socket.close();
            m_thread = null;

            errorReadingPacket(new LBDataException("Error reading packet " + ioe));
            return;
         }

         // package up the data and caller so that we can use them later
         byte[] bs = dp.getData();
         int count = dp.getLength();
         from = dp.getAddress();
         String host = null;
         if (from != null) {
            host = from.getHostName();
         }
         newPacketRead(new String(bs, 0, count), host);
      } while (m_bListen);

      // close and clean up the socket - we didnt fail.
      m_socket.close();
      m_socket = null;
      m_thread = null;
   }

   public void stop() {
   }

   //private methods used to callback with errors and new packets.
   private void newPacketRead(String packet, String host) {
      if (m_caller != null) {
         m_caller.newPacketRead(packet, host);
      }
   }

   private void errorReadingPacket(LBDataException excep) {
      if (m_caller != null) {
         m_caller.errorReadingPacket(excep);
      }
   }
}
