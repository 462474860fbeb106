package com.sun.directoryservices.extensions;

import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.cache.GroupCache;
import com.sun.sgd.directoryservices.util.Logger;

/**
 * Extended operation which removes all entries from a groups cache.
 * <p/>
 * This operation is intended to be used by QueryHelper.
 */
public class FlushGroupsCache implements QueryHelper.GroupsCacheExtendedOp
{
   /**
    * Controls given at construction; the response merges the call's context into these rather than
    * the other way round.
    */
   protected DirectoryControls opControls;


   public FlushGroupsCache(DirectoryControls opControls)
   {
      this.opControls = opControls;
   }

   /**
    * Execute the flush groups cache operation with a given context.
    * Named context entry "extended.OP_OBJECT" must be present and its first value
    * must be the group cache on which the flush will be performed.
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

      // A null or missing first value also fails this check, so the error reports the whole
      // OP_OBJECT entry for diagnosis.
      if (!(object instanceof GroupCache))
      {
         throw new ControlConfigException("Cache flush failed: Incorrect operation object : " + object, null, ctx.get(OP_OBJECT));
      }

      GroupCache cache = (GroupCache) object;
      Logger.FINEST.log(this, "Flushing groups cache");
      // Only the cache handed in through the context is emptied; nothing here repopulates it.
      cache.flush();
      Logger.FINEST.log(this, "Successfully flushed groups cache");

      // Result code 0 signals success; the response carries the construction controls merged with
      // the call context.
      return new DirectoryResponse(DirectoryResponse.SUCCESS, opControls.merge(ctx));
   }
}
