package com.jalnotor.tta.common.jndi.provider.gateway;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.PartialCompositeContext;
import com.jalnotor.tta.server.gateway.DuplicateGatewayException;
import com.jalnotor.tta.server.gateway.GatewayKeyStore;

import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/** 
 * middle-end for Gateway objects.
 */
public class GatewayContext extends PartialCompositeContext {

    /**
     * Attribute ID of the control flag, removed before the remaining attributes are read as
     * certificates.
     */
    public static final String OVERWRITE = "overwrite";

    public GatewayContext(GatewayContext other) throws NamingException {
        super(other);
    }

    public GatewayContext(Hashtable environment) throws NamingException {
        super(environment, null);
    }
        
    /* -------------------------------------------------------------------------
    *
    *                     Methods implementing DirContext
    *
    * ------------------------------------------------------------------------- */
    /*
    * This method adds the certificates in the attributes to the gateway keystore.
    * Each certificate must be an X.509 certificate encoded in Base64.
    */
   protected DirContext pc_createSubcontext(CompositeName cn, Attributes attributes, Continuation continuation) throws NamingException {

      // The caller's Attributes are changed in place: objectClass and overwrite are removed.
      try{
          // remove the objectClass attribute if present as it is not a certificate
          if(attributes.get("objectClass") != null) {
              attributes.remove("objectClass");
          }
          // a case-sensitive set keeps a lower-case objectclass apart, as DeployGatewayCert sends it
          attributes.remove("objectclass");

          // flag for overwriting certificate if required
          Attribute attr = attributes.get(OVERWRITE);
          boolean overwrite = false;
          // set the value of overwrite
          if(attr != null) {
              // Any value other than "true" (ignoring case) means no overwrite; only the first
              // value is read.
              overwrite = Boolean.parseBoolean(attr.get().toString());
              // remove this flag from the attributes as it won't need it after this
              attributes.remove(OVERWRITE);
          }

          // add the certificate to the keyStore
          GatewayAccessor.addCertsToKeyStore(attributes, overwrite);
       }catch(DuplicateGatewayException duplicateGatewayE){
            // A duplicate alias maps to NameAlreadyBoundException; every other failure becomes
            // CannotProceedException, keeping only the message.
            throw new NameAlreadyBoundException(duplicateGatewayE.getMessage());
       }catch(Exception e){
            throw new CannotProceedException(e.getMessage());
       }

      // The name is ignored; the certificates' aliases come from the attribute IDs, and the result
      // is a copy of this context.
      return (DirContext)copy();
   }

   /*
    * This method removes the gateway (certificate) with that alias from the
    * keystore. This gateway (certificate) will no longer be trusted.
    */
   protected void pc_destroySubcontext(CompositeName cn, Continuation continuation) throws NamingException {

      try{
         // get the gateway keystore
         GatewayKeyStore.getGatewayKeyStore().removeCertFromKeyStore(cn.toString());
      }catch(Exception e){
            throw new CannotProceedException(e.getMessage());
       }
   }

   protected void pc_bind(CompositeName cn, Object o, Attributes attributes, Continuation continuation) throws NamingException {
      // The bound object is ignored; only the attributes are used.
      pc_createSubcontext(cn, attributes, continuation);
   }

   protected void pc_unbind(CompositeName cn, Continuation continuation) throws NamingException {
      pc_destroySubcontext(cn, continuation);
   }

   protected Attributes pc_getAttributes(CompositeName cn, String[] attrIDs, Continuation continuation) throws NamingException {
       // to get a representation of the gateways, call GatewayAccessor.getCertificatesAsAttributes();
      throw new OperationNotSupportedException();
   }
}
