package com.sun.directoryservices.extensions;

import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.Logger;

/**
 * Extended operation which removes all entries from a directory service's lookups cache.
 */
public class FlushLookupsCache implements DirectoryService.ServiceExtendedOp
{
   /**
    * Controls supplied at construction, merged with the call context when the response is built.
    */
   protected DirectoryControls opControls;


   public FlushLookupsCache(DirectoryControls opControls)
   {
      this.opControls = opControls;
   }

   /**
    * Execute the flush lookups cache operation with a given context.
    * Named context entry "extended.OP_OBJECT" must be present (set to an instance of GenericDirectoryService)
    * and must be the service whose lookups cache will be flushed.
    *
    * @param ctx the context for the operation
    * @return the result of the attempted operation. Doesn't contain any relevant fields.
    * @throws com.sun.directoryservices.service.DirectoryServiceException
    *          if the flush operation fails due to incorrect object
    */
   @Override
   public DirectoryResponse execute(DirectoryControls ctx) throws DirectoryServiceException
   {
      Object object = ctx.getValue(OP_OBJECT, 0);

      // Only a GenericDirectoryService exposes the lookup cache, so any other service type or a
      // null value is rejected.
      if (!(object instanceof GenericDirectoryService))
      {
         throw new ControlConfigException("Cache flush failed: Incorrect operation object : " + object,
                                          null,
                                          ctx.get(OP_OBJECT));
      }

      GenericDirectoryService service = (GenericDirectoryService) object;
      Logger.FINEST.log(this, "Flushing lookups cache for {0}", service);
      // Flushes the cache of this one service only; other services keep their lookups.
      service.getLookupCache().flush();
      Logger.FINEST.log(this, "Successfully flushed lookups cache for {0}", service);

      // Result code 0 signals success; the response holds the construction controls merged with
      // the call context.
      return new DirectoryResponse(DirectoryResponse.SUCCESS, opControls.merge(ctx));
   }
}
