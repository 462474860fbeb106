package com.jalnotor.tta.soap.services.proxy.axis;

import com.jalnotor.cid.security.skid.SKIDClient;
import com.jalnotor.tta.soap.services.proxy.ISOAPConnectionAuthenticator;

import java.security.Key;
import java.util.Date;

public class AxisSKIDSOAPConnectionAuthenticator implements ISOAPConnectionAuthenticator  {


   /**
    * Runs the SKID authentication handshake with the peer
    * on the connection. Throws the failure if the
    * authentication could not be completed.
    */

   @Override
   public void startAuthenticationHandShake ( )  throws Exception  {

      
      // The shared secret comes from the local keystore, and the handshake runs under the
      // SOAP_PROXY_ID identity.
      try{
         AxisSOAPSKIDServer iSKIDServer = new AxisSOAPSKIDServer(m_Connection);
         Key secret = iSKIDServer.getKey();
         SKIDClient skid = new SKIDClient(secret);
         skid.authenticate(iSKIDServer, AxisSOAPSKIDServer.SOAP_PROXY_ID);
      }

      catch(Exception ex){
         log("SKID authentication failed: " + ex);
         ex.printStackTrace(System.out);
         // The failure is logged and then rethrown unchanged, so the caller still sees why
         // authentication failed.
         throw ex;
      }
      
   }


   
   /**
    * @param connection is
    * the current {@code IAxisProxyConnection} for
    * this authentication mechanism.
    */
   
    public AxisSKIDSOAPConnectionAuthenticator( IAxisProxyConnection  connection )
    {
       m_Connection = connection ;
    }

   
    private void log(String message)
    {
       System.out.println(new Date().toString() + " AxisSKIDSOAPConnectionAuthenticator");
       System.out.println(message);
    }


   private IAxisProxyConnection m_Connection = null;

}
