package com.sun.directoryservices.extensions;

import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Extended operation which adds all the group entries to a groups cache.
 * <p/>
 * This operation is intended to be used by QueryHelper.
 */
public class PopulateGroupsCache implements QueryHelper.QueryExtendedOp
{
   protected DirectoryControls opControls;
   protected final List<String> groups;


   public PopulateGroupsCache(String[] groups, DirectoryControls opControls)
   {
      // Arrays.asList wraps the given array without copying, so later writes to the caller's array
      // show through this list.
      this.groups = Arrays.asList(groups);
      this.opControls = opControls;
   }

   /**
    * Execute the populate groups cache operation with a given context.
    * Named context entry "extended.OP_OBJECT" must be present and its first value
    * must be the QueryHelper with which the populate will be performed.
    *
    * @param ctx the context for the operation
    * @return the result of the attempted operation. Contains the members of each group.
    * @throws com.sun.directoryservices.service.DirectoryServiceException
    *          if the populate operation fails due to incorrect object
    */
   @Override
   public DirectoryResponse execute(DirectoryControls ctx) throws DirectoryServiceException
   {
      Object object = ctx.getValue(OP_OBJECT, 0);

      if (!(object instanceof QueryHelper))
      {
         ControlConfigException cce = new ControlConfigException("Cache populate failed: Incorrect operation object : " + object, null, ctx.get(OP_OBJECT));
         // Logged before throwing so the bad object is recorded even if the caller drops the
         // exception.
         Logger.throwing(this, "Incorrect operation object {0} : {1}", new Object[]{object, cce});
         throw cce;
      }

      QueryHelper helper = (QueryHelper) object;
      // The response carries the construction controls, not the call context, unlike the flush
      // operations.
      DirectoryResponse response = new DirectoryResponse(opControls);

      Logger.FINEST.log(this, "Populating groups cache");
      // An empty groups array yields a response with no result data; each group DN maps to its
      // member array.
      for (String groupDN : groups)
      {
         // Members are looked up with the construction controls, so any cache bypass must be set
         // there.
         String[] members = helper.getMembers(groupDN, opControls);
         response.addResultData(groupDN, members);
      }

      return response;
   }
}
