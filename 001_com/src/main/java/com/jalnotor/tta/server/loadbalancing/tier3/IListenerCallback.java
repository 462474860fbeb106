package com.jalnotor.tta.server.loadbalancing.tier3;

/**
 * Interface used to exchange information between the load balancer and the third tier java servers.
 */
public interface IListenerCallback {

   /**
    * Provides a callback when a new packet of load balancing data is available.
    * 
    * @param packet
    *           the packet.
    * @param host
    *           the name of the host from whom the message comes.
    */
   public void newPacketRead(String packet, String host);

   /**
    * Provides a callback when an error occurs with reading a packet of load balancing data.
    * 
    * @param excep
    *           the exception
    */
   public void errorReadingPacket(LBDataException excep);
}
