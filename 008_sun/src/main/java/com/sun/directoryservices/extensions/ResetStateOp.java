package com.sun.directoryservices.extensions;

import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.service.ServiceMap;
import com.sun.sgd.directoryservices.core.service.ServiceState;
import com.sun.sgd.directoryservices.util.Logger;

/**
 * Extended operation which resets cycling state for a service.
 */
public class ResetStateOp implements DirectoryService.ServiceExtendedOp
{
   /**
    * Whether to reset global state or not. Global state refers to a combination
    * of the service's properties as well as the down server cache.
    */
   public static final String GLOBAL_RESET = "resetstate.GLOBAL_RESET";

   /**
    * Execute the reset state operation with a given context.
    * Named context entry "extended.OP_OBJECT" must be present (set to an instance of GenericDirectoryService)
    * and must be an active service on which the reset state be performed.
    *
    * @param ctx the context for the operation
    * @return the result of the attempted operation. Doesn't contain any relevant fields.
    * @throws com.sun.directoryservices.service.DirectoryServiceException
    *          if the reset operation fails due to incorrect object
    */
   @Override
   public DirectoryResponse execute(DirectoryControls ctx) throws DirectoryServiceException
   {
      Object object = ctx.getValue(OP_OBJECT, 0);

      if (!(object instanceof GenericDirectoryService))
      {
         throw new ControlConfigException("State reset failed: Incorrect operation object : " + object,
                                          null,
                                          ctx.get(OP_OBJECT));
      }

      GenericDirectoryService service = (GenericDirectoryService) object;
      Logger.FINEST.log(this, "Resetting state for {0}", service);
      // Per-service cycling state is reset before disconnecting so the reconnect below starts from
      // a clean state.
      ServiceMap.getInstance().getState(service.getServiceId()).resetState();

      // The disconnect must precede any global flush so no live connection refers to the flushed
      // state.
      service.disconnect();

      // Global reset also drops every service's state in the map and the shared down server cache,
      // affecting all services, not just this one.
      if (ctx.isSet(GLOBAL_RESET))
      {
         Logger.FINEST.log(this, "Resetting global state");
         ServiceMap.getInstance().flush();
         Logger.FINEST.log(this, "Global state reset");
         Logger.FINEST.log(this, "Clearing global down server cache");
         ServiceState.resetDownServerCache();
         Logger.FINEST.log(this, "Down server cache cleared");
      }

      // Reconnects with the call context, so connection happens after all requested state has been
      // cleared.
      service.connect(ctx);

      Logger.FINEST.log(this, "State reset for {0}", service);

      // Result code 0 signals success after reconnecting.
      return new DirectoryResponse(DirectoryResponse.SUCCESS, ctx);
   }
}
