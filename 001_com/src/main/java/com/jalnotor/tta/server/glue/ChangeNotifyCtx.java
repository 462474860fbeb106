/*
 * Carries the arguments of a change-notify request on top of a search context: the interest mask,
 * scope, search flag, time-to-live and event dispatcher, plus the listener record kept once a
 * listener is registered.
 */
package com.jalnotor.tta.server.glue;

import javax.naming.directory.DirContext;

public class ChangeNotifyCtx
   extends SearchCtx
   implements IChangeNotifyCtx
{
   int interest;
   int scope;
   boolean searchflag;
   int ttl;
   IEventDispatcher dispatcher;
   IListenerRecord record;

   public ChangeNotifyCtx
   (
      Object source,
      DirContext context,
      boolean isPeerConnection,
      String sourceName, 
      int infolevel, 
      int interest,
      int scope,
      boolean searchflag,
      int ttl,
      String searchSpec,
      Object[] searchArgs,
      String[] returningAttribs,
      boolean returningObjFlag,
      boolean derefAliases,
      IEventDispatcher dispatcher
   )
   {
      // Scope is clamped for the search, so 0 and 1 pass through and any other value, negative or
      // large, becomes 2; the raw value stays in scope for getScope.
      super
      (
         source,
         context,
         isPeerConnection,
         sourceName, 
         true /*search on a changeNotify*/,
         scope == 0 ?
            0 : (scope == 1 ?
            1 : 2),
         infolevel,
         2, 
         searchSpec,
         searchArgs,
         returningAttribs,
         null /*no attribMask*/,
         -1 /*no limit for results*/,
         0, 0,
         returningObjFlag,
         derefAliases
      );

      this.interest = interest;
      this.scope = scope;
      this.searchflag = searchflag;
      this.ttl = ttl;
      this.dispatcher = dispatcher;
   }

   public int getInterest()
   {
      // Bit mask where 1 is add, 2 remove, 4 rename and 8 change; ChangeNotifyAsadOp picks its
      // listener type from which bits are set.
      return interest;
   }

   public int getScope()
   {
      return scope;
   }

   public boolean getSearchFlag()
   {
      return searchflag;
   }

   public int getTTL()
   {
      return ttl;
   }

   public void setTTL(int ttl)
   {
      this.ttl = ttl;
   }

   public IEventDispatcher getDispatcher()
   {
      return dispatcher;
   }

   public IListenerRecord getListenerRecord()
   {
      // Null until ChangeNotifyAsadOp stores a record, which it does only when the error code
      // after the optional search is 0, 29, 30 or 31.
      return this.record;
   }

   public void setListenerRecord(IListenerRecord record)
   {
      this.record = record;
   }
}
