package com.sun.directoryservices.extensions;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.DirectoryServiceContext;
import com.sun.sgd.directoryservices.core.connect.KrbConnectConfig;
import com.sun.sgd.directoryservices.util.Logger;

/**
 * Extended operation which forces the kerberos configuration
 * to be reinitialized.
 *
 * This operation is global to all directory services.
 *
 * If Kerberos connection is not attempted, the config won't be reinitialized,
 * but will be when future Kerberos connect operations are performed.
 */
public class ReinitKerberosConfig extends DirectoryServiceContext.ContextExtendedOp
{
   /**
    * Only sets a flag; the actual reinitialisation happens lazily on the next Kerberos connect, so
    * this call never fails on bad Kerberos settings.
    */
   @Override
   public DirectoryResponse execute(DirectoryControls ctx) throws DirectoryServiceException
   {
      Logger.FINEST.log(this, "Marking kerberos config as needed reinit");
      KrbConnectConfig.krbReinitRequired(true);
      Logger.FINEST.log(this, "Kerberos config will be reinited on next usage.");
      // No result code is given, unlike the service operations; the response just echoes the
      // context.
      return new DirectoryResponse(ctx);
   }
}
