package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.loadbalancing.log.Tier3LoadBalancingLogPolicy;

/**
 * This class receives load balancing data in the form of a DatagramPacket, packages it as a string and checks it
 * is valid. <p>If it is, the packet is passed to a HostList object for storing the data, and therefore decision making,
 * <p>If it is not, or we can't read any, then we print a logging entry.
 *
 */
public class LBDataController implements IListenerCallback {

   private static final Tier3LoadBalancingLogPolicy m_jserverLog = Tier3LoadBalancingLogPolicy.POLICY;
   private HostList m_hosts;
   private LBDataListener m_server;
   private int m_port = -1;
   private boolean m_listening;

   public void log(String str) {
   }

   public LBDataController(HostList hosts) {
      log("Constructor");
      m_hosts = hosts;
   }

   public int getPort() {
      return m_port;
   }

   public boolean startListening(boolean bRetry, IServerPolicy sp) {
      log("startListening: bRetry= " + bRetry);
      boolean ret = true;
      m_listening = true;

      // Already running
      if (m_server != null) {
         return ret;
      }

      if (m_port != -1) {
         log("startListening trying to re-establish port on " + m_port);
         m_server = new LBDataListener(this, m_port, sp);
      } else {
         m_server = new LBDataListener(this, sp);
      }

      // Repeat the whole process until we succeed, if retrying.
      do {
         try {
            log("Starting update listener ");
            m_server.startListener();
            m_port = m_server.getPort();
            log("Listening for load updates  on port " + m_server.getPort());
            bRetry = false;
            ret = true;
         } catch (LBDataException pve) {
            log("startListening exception " + pve);
            if (bRetry) {
               try {
                  // Try again in 10 seconds.
                  Thread.sleep(10000);
               } catch (InterruptedException ie) {
                  Thread.currentThread().interrupt();
                  bRetry = false;
               }
            }
            ret = false;
         }
      } while (bRetry);
      if (!ret) {
         m_server = null;
      }
      return ret;
   }

   public void stopListening() {
      log("stopListening");
      m_listening = false;
   }

   // A new packet is available for processing
   public void newPacketRead(String packet, String host) {

      if (m_hosts == null) {
         return;
      }
      ReplyPacket pkt = new ReplyPacket(packet);

      if ((pkt != null) && pkt.isValid() && m_listening) {
         // Update the Host list
         m_hosts.updateInfo(pkt.getId(), pkt.getSequenceNumber(), pkt.stats(), host);
      } else {
         m_jserverLog.ignorePacket(host, packet);
      }
   }

   // something went wrong
   public void errorReadingPacket(LBDataException excep) {

      // The listener has stopped, so drop it and listen again on the same port.
      m_server = null;
      startListening(true, ServerPolicy.getServerPolicy());
   }
}
