package com.jalnotor.tta.soap.services.proxy.axis;

import com.jalnotor.cid.security.skid.AuthenticationException;
import com.jalnotor.cid.security.skid.ISKIDServer;
import com.jalnotor.cid.security.skid.SKIDMark;
import com.jalnotor.tta.common.soap.SOAPArg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * The AxisSOAPSKIDServer implements ISKIDServer using SOAP services. 
 * It allows the mutual authentication handshake to be
 * carried out between two peers, with the remote side of the
 * handshake reached through SOAP messages on an {@code IAxisProxyConnection}.
 * 
 * @see com.jalnotor.cid.security.skid.ISKIDServer
 * @see com.jalnotor.cid.security.skid.SKIDClient
 * @see com.jalnotor.cid.security.skid.SKIDMark
 * @see com.jalnotor.cid.security.skid.AuthenticationException
 *
 */
public class AxisSOAPSKIDServer implements ISKIDServer {
	
	public static final String JSERVER_ID = "JServer";
   public static final String SOAP_PROXY_ID = "tta.server.localpeer";
	private static final String targetObject = "http://sgd.sun.com/webservices/rpc/skid";
	private static final String getBobsSKIDMark = "getBobsSKIDMark";
	private static final String authenticateAlicesMAC = "authenticateAlicesMAC";
	private static final String catalinaHome = "catalina.home";


        private IAxisProxyConnection m_Connection = null;

	/**
	 * Creates a server that sends its SKID requests over the given connection.
	 *
	 * @param connection the connection used for the SOAP requests.
	 */

      public AxisSOAPSKIDServer(IAxisProxyConnection connection) throws InvalidKeyException, NoSuchAlgorithmException
	{
          m_Connection = connection;
	}


	/**
	 * The first part of the three step mutual handshake: sends the 
	 * random number {@code r} and the ID of the caller to the service. 
	 * 
	 * @param r Is the random number for mutually authenticate.
	 * @param alicesID Is the ID of the calling peer.
	 * 
	 * @return The SKIDMark returned by the service, or null if the request failed
	 * or the response contains a fault.
	 */
	@Override
	public SKIDMark getBobsSKIDMark ( byte[]  r, String alicesID ){

      ArrayList call = new ArrayList( );
		// r and alicesID must not be null, since getClass() is called on them before anything is
		// sent.
		call.add(new SOAPArg("ra", r.getClass(), r ));
		call.add(new SOAPArg("alicesID", alicesID.getClass(), alicesID ));


     
    	AxisMessageContext jmxr = null;
      try{
         jmxr = new AxisMessageContext(targetObject, getBobsSKIDMark, call);
         m_Connection.send(jmxr, -1);
     
      }
      catch(Exception x){
         log("Error in send:" + x);
         return null;
      }

    
     
		SKIDMark bobsSKIDMark = null;
		
		// A fault leaves bobsSKIDMark null, so the caller gets null just as for a failed send.
		if (jmxr.isFault()== true ){
                  log("Response contains a Fault object: ");
		}
		else  {
         
			AbstractCollection bobsColletion = null;
			try {			
         		bobsColletion = jmxr.getParameters(); 			
			}
			catch (Exception axisMovement){
				return null;
			}

			java.util.Iterator iterator = bobsColletion.iterator();
			// The first response parameter must be a Vector holding r (bytes), the ID (String) and
			// the MAC (bytes), in that order. Any other shape throws here.
			Vector bobsVector = (Vector)iterator.next();
         
			bobsSKIDMark = new SKIDMark(  (byte [])bobsVector.elementAt(0), (String)bobsVector.elementAt(1),  (byte [])bobsVector.elementAt(2));
		}
		
		return bobsSKIDMark;
	}

	

	
	
	
	
	/**
	 * The final part of the three step mutual handshake: sends 
	 * Alice's MAC to the service as a single parameter vector. 
	 * 
	 * @param alicesMAC Is the MAC sent to the service as proof of identity.
	 * 
	 * @return A boolean true if {@code MAC} was accepted, false if the request failed
	 * or the response contains a fault.
	 */
	
	
	@Override
	public  boolean authenticateAlicesMAC (byte[]  alicesMAC) throws AuthenticationException{
	
		Vector alices = new Vector();
		boolean retVal = false;
		// The MAC is sent as a one-element Vector. The overload that takes a SKIDMark sends r, ID
		// and MAC in that order under the same argument name.
		alices.addElement(alicesMAC);
		
      ArrayList call = new ArrayList( );
		call.add(new SOAPArg("alices", alices.getClass(), alices ));
            
    	AxisMessageContext jmxr = null;

      try{
         jmxr = new AxisMessageContext(targetObject,  authenticateAlicesMAC, call);
         m_Connection.send(jmxr, -1);
      }
      catch(Exception x){
         log("Send failed");
         return false;
      }

    
		if (jmxr.isFault() == true  ){
                  log("Response contains a Fault object: ");
 
	   }
		else  {
         
         AbstractCollection bobsColletion = null;
         try {	 		
            bobsColletion = jmxr.getParameters();
               
         }
         catch (Exception axisMovement){
            log("Error in response:");
            return false;

         }

         java.util.Iterator iterator = bobsColletion.iterator();			
         // The first response parameter must be a Boolean. A fault leaves the result false.
         retVal = ((Boolean)iterator.next()).booleanValue();
      }

      return retVal;
	}
	

	
	
	public boolean authenticateAlicesMAC(SKIDMark alices) throws AuthenticationException{
	
		
		Vector alicesAsVector = new Vector();
		alicesAsVector.addElement(alices.getR());		
		alicesAsVector.addElement(alices.getID());
		alicesAsVector.addElement(alices.getMAC());
		boolean retVal = false;

      ArrayList call = new ArrayList( );
		call.add(new SOAPArg("alices", alicesAsVector.getClass(), alicesAsVector ));
            
    	AxisMessageContext jmxr = null;

      try{
         jmxr = new AxisMessageContext( targetObject,  authenticateAlicesMAC, call);
         m_Connection.send(jmxr, -1); 
      }
      catch(Exception x){
         log("Send failed");
         return false;
      }


		if (jmxr.isFault() == true ){

			log("Response contains a Fault object: ");		
		}
		else  {
         
			AbstractCollection bobsColletion = null;
			try {			
         		bobsColletion = jmxr.getParameters(); 			
			}
			catch (Exception axisMovement){
				log("Error in response:");				
				return false;
			}

			java.util.Iterator iterator = bobsColletion.iterator();			
			// Same response rule as the byte[] overload: the first parameter is the Boolean
			// verdict.
			retVal = ((Boolean)iterator.next()).booleanValue();
      }

		return retVal;
	}
	
	
	
	/**
	 * Loads the shared secret key from the {@code server.keys} keystore
	 * under the axis web application in {@code catalina.home}.
	 *
	 * @return The secret key shared between the two peers.
	 *
	 * @throws AuthenticationException
	 *        If catalina.home is not set or the keystore can't be read or loaded.
	 */
	public  Key getKey() throws AuthenticationException
	{
		String base_path = (System.getProperties()).getProperty(catalinaHome);
		if (base_path == null )
			throw new AuthenticationException("Could not get catalina.home from environment.");
            
		// For example, a catalina.home of /srv/t gives /srv/t/webapps/axis/WEB-INF/server.keys,
		// using the platform separator.
		String secret_path = base_path + File.separator + "webapps" + File.separator + "axis" + File.separator + "WEB-INF"+ File.separator + "server.keys";
  
		FileInputStream fis = null;
     
		Key skey = null;
		try{
			KeyStore ks = KeyStore.getInstance("fks", "Lorranix");
			fis = new FileInputStream(secret_path);
        	// The store is loaded and the key read with no password. KeyStore.getKey returns null
        	// when the alias is absent, so callers may receive null.
        	ks.load(fis, null);
         
			skey = ks.getKey(SOAP_PROXY_ID, null);
		}
			
		catch(IOException io){
		   log("Error getting skid key");
			throw new AuthenticationException("Could not access the secret key file");
		}
			
		catch(GeneralSecurityException x){
		    log("Error loading keystore " + x);
			throw new AuthenticationException("Could not load the keystore " + x);
		}
		
		finally{
		    // A failed close is ignored because the key has already been read by then.
		    if (fis != null){
			    try{
				    fis.close();                
			    }
			    catch(IOException io){
			    }
			}
		}
		return skey;
	}
                                  
        private void log(String message)
        {
           System.out.println(new Date().toString() + " AxisSOAPSKIDServer");
           System.out.println(message);
        }

   /**
    * Left empty; the secret is obtained through getKey instead.
    */
   @Override
   public void initialise(Key secret, String localPeer) throws InvalidKeyException, NoSuchAlgorithmException
	{
	}

}
