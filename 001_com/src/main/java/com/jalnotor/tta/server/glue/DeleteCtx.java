/*
 * Context for a delete request; its only addition is a count that reports one item deleted
 * whatever the outcome.
 */
package com.jalnotor.tta.server.glue;

import javax.naming.directory.DirContext;

public class DeleteCtx
   extends BaseCtx
   implements IDeleteCtx
{
   public DeleteCtx
   (
      DirContext context,
      boolean isPeerConnection,
      String sourceName
   )
   {
      super(context, isPeerConnection, sourceName);
   }

   public int getItemsDeleted()
   {
      return 1;
   }
}
