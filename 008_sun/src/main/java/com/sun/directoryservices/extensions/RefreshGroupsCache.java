package com.sun.directoryservices.extensions;

import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.cache.GroupCache;
import com.sun.sgd.directoryservices.util.Logger;

/**
 * Extended operation which updates the group cache to contain the latest configured group entries.
 */
public class RefreshGroupsCache implements QueryHelper.QueryExtendedOp
{
   protected DirectoryControls opControls;


   public RefreshGroupsCache(DirectoryControls opControls)
   {
      this.opControls = opControls;
   }

   /**
    * Execute the refresh groups cache operation with a given context.
    * Named context entry "extended.OP_OBJECT" must be present and its first value
    * must be the QueryHelper with which the refresh will be performed.
    *
    * @param ctx the context for the operation
    * @return the result of the attempted operation. Contains the members of each cached group.
    * @throws com.sun.directoryservices.service.DirectoryServiceException
    *          if the refresh operation fails due to incorrect object
    */
   @Override
   public DirectoryResponse execute(DirectoryControls ctx) throws DirectoryServiceException
   {
      Object object = ctx.getValue(OP_OBJECT, 0);

      if (!(object instanceof QueryHelper))
      {
         throw new ControlConfigException("Cache refresh: Incorrect operation object : " + object, null, ctx.get(OP_OBJECT));
      }

      QueryHelper helper = (QueryHelper) object;
      // Results are gathered here with the construction controls; the call context is only used
      // for the switch.
      DirectoryResponse response = new DirectoryResponse(opControls);

      // find all the configured groups to be cached
      QueryHelper.QueryGroupCacheTask queryTask = helper.new QueryGroupCacheTask();
      // The task reports the configured groups under the result key read below.
      DirectoryResponse queryResponse = queryTask.execute(opControls);

      // retrieve the list of cached groups
      String[] groups = (String[]) queryResponse.getResultData("search.CACHED_GROUPS");

      // create a new cache
      GroupCache newCache = new GroupCache(helper.getService().getGlobalControls());
      Logger.FINEST.log(this, "Populating new groups cache");

      // add all the configured group entries to the new cache
      opControls.add("dir-cache.SKIP_CACHE", Boolean.TRUE);
      for (String group : groups)
      {
         String[] members = helper.getMembers(group, opControls);

         for (String member : members)
         {
            // Each member is recorded against the group, building the member-to-group mapping.
            newCache.addAsMember(member, group);
         }

         response.addResultData(group, members);
      }

      // update the cache
      DirectoryControls cacheSwitchCtx = new DirectoryControls(ctx);
      cacheSwitchCtx.add(OP_OBJECT, newCache);

      QueryHelper.SwitchGroupCacheTask switcher = helper.new SwitchGroupCacheTask();
      // The switch runs only after every group is loaded, so lookups never see a half-filled
      // cache.
      switcher.execute(cacheSwitchCtx);

      return response;
   }
}
