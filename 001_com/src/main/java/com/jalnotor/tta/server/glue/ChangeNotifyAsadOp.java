package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadObject;
import com.jalnotor.tta.common.asadutils.AsadConvert;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;

/**
 * implementation of ChangeNotify ASAD operation - part of ASAD/JNDI gluecode.
 * ASAD Change Notify - register for Asynchronous Event Notification
 */
public class ChangeNotifyAsadOp extends SearchAsadOp implements IChangeNotify
{
   private static final long serialVersionUID = -6008740508700162684L;

   // add (1), remove (2) and rename (4) events
   static final int NAMESPACE_INTEREST = 7;
   // change (8) events
   static final int OBJECT_INTEREST = 8;
   /**
    * Bitmask of every event bit this operation handles (7 | 8 = 15); an interest with none of
    * these bits set registers nothing.
    */
   static final int ALL_INTEREST = NAMESPACE_INTEREST | OBJECT_INTEREST;

   /**
    * Dummy constructor.
    */
   public ChangeNotifyAsadOp()
   {
      super("changeNotify");
   }

   /**
    * Looks up the target, picks a listener type from the interest bits, registers it, then
    * optionally runs the initial search. It returns false only when no known interest bit is set;
    * every other outcome returns true, with the error recorded on ctrl.
    */
   public boolean changeNotify(IChangeNotifyCtx ctrl)
   {
      EventDirContext ctx = null;
      boolean registered = false;
      NamingListener listener = null;
      int interest = ctrl.getInterest();

      try
      {
         // The FQName is parsed as a composite name, so a later failing lookup can be retried on
         // the parent with the last component as the relative name.
         Name fqname = new CompositeName(ctrl.getFQName()); 

         Name name;
         try
         {
            // we first attempt to get the base DN
            ctx = (EventDirContext) ctrl.getUserContext().lookup(fqname);
            // The root context is only recorded when the full name itself resolves to an
            // EventDirContext, not in the parent fallback below.
            ctrl.setRootContext(ctx);    // keep this so that we can add search based change listeners
            name = new CompositeName();  // default - if this is a EventDirContext, then search base from
                                            //.. here, as base is empty name
         }
         catch(ClassCastException e)
         {
            // this is expected with a search based change listener!!

            if(fqname.isEmpty())
               throw e;

            // grab the name of the last component, and register the listener on its parent
            //.. context - the search notify is performed from there.
            int nsize = fqname.size()-1;
            // For a three-component name, nsize is 2: the suffix is the last component (the search
            // target) and the prefix is its parent context.
            name = fqname.getSuffix(nsize);
            fqname = fqname.getPrefix(nsize);
            ctx = (EventDirContext) ctrl.getUserContext().lookup(fqname);
         }

         // create the attributes used with the current search
         SearchControls ctrls = createSearchControl(ctrl);

         // This check runs after the lookups and search controls are done, so an empty interest
         // still touches the directory before returning false.
         if(0 == (interest & ALL_INTEREST))
            return false;

         // With no namespace bits the listener implements only ObjectChangeListener; with no
         // object bit, only NamespaceChangeListener; otherwise it implements both. The JNDI
         // provider decides which callbacks to make from the interfaces implemented.
         if(0 == (interest & NAMESPACE_INTEREST))
            listener =
               new AsadObjectChangeListener
               (
                  ctrl.getSource(),
                  ctrl.getDispatcher(),
                  fqname.toString(),
                  ctrl.getInfolevel(),
                  ctrl.isPeerConnection(),
                  interest,
                  ctrls
               );
         else if(0 == (interest & OBJECT_INTEREST))
            listener =
               new AsadNamespaceChangeListener
               (
                  ctrl.getSource(),
                  ctrl.getDispatcher(),
                  fqname.toString(),
                  ctrl.getInfolevel(),
                  ctrl.isPeerConnection(),
                  interest,
                  ctrls
               );
         else
            listener =
               new AsadAllChangeListener
               (
                  ctrl.getSource(),
                  ctrl.getDispatcher(),
                  fqname.toString(),
                  ctrl.getInfolevel(),
                  ctrl.isPeerConnection(),
                  interest,
                  ctrls
               );

         // Search controls are built a second time here, so the listener's copy and the registered
         // copy are separate objects.
         ctx.addNamingListener
         (
            name,
            ctrl.getSearchSpec(),
            ctrl.getSearchArgs(),
            createSearchControl(ctrl),
            listener
         );

         // From here on, any failure must deregister the listener, or the provider keeps
         // delivering events to a request that failed.
         registered = true;

         // sending a search is optional on a changeNotify
         ctrl.setErrorcode(0);

         // The search reports its result through ctrl's error code, which was reset to 0 just
         // above.
         if(ctrl.getSearchFlag())
            search(ctrl);

         switch(ctrl.getErrorcode())
         {
         // Codes 0, 29, 30 and 31 keep the listener. Any other search result removes it again,
         // while the method still returns true.
         case 0:
         case 29:
         case 30:
         case 31:
            // The record pairs the listener with the context it was added to, which is needed for
            // removal later.
            ctrl.setListenerRecord(new ListenerRecord(listener, ctx));
            break;
         default:
            try
            {
               ctx.removeNamingListener(listener);
            }
            catch(Exception e)
            {
               log(e);
            }
         }
      }
      catch(NamingException e)
      {
         log(e);
         if(registered)
            try
            {
               ctx.removeNamingListener(listener);
            }
            catch(Exception e1)
            {}
         ctrl.setExtendedError(AsadConvert.mapToAsadError(e), e);
      }
      catch(RuntimeException e)
      {
         log(e);
         if(registered)
            try
            {
               ctx.removeNamingListener(listener);
            }
            catch(Exception e1)
            {}
         ctrl.setErrorcode(1);
      }
      // Failures are reported only through ctrl's error code.
      return true;
   }

   /**
    * Resolves newname against ctrl's FQName via composeName and adds the result as the current
    * object. Naming failures are recorded on ctrl instead of being thrown.
    */
   boolean translate
   (
      IObjectCtx ctrl,
      String newname,
      Object object,
      Attributes attrs
   )
   {
      try
      {
         CompositeName n1 = new CompositeName(ctrl.getFQName());
         CompositeName n2 = new CompositeName(newname);
         newname = ctrl.getUserContext().composeName(n2, n1).toString();
         ctrl.addObject(newname);
         setClassAndAttribs(ctrl, object, attrs);
      }
      catch(NamingException e)
      {
         log(e);
         ctrl.setExtendedError(AsadConvert.mapToAsadError(e), e);
      }
      return true;
   }

   /**
    * Shared state and callbacks for the three listener types. The JNDI interfaces implemented by
    * each subclass decide which callbacks the provider actually makes.
    */
   class AsadNamingListener
   {
      Object objsource;
      IEventDispatcher dispatcher;
      String sourceName;
      int infolevel;
      boolean isPeerConnection;
      int interest;
      SearchControls ctrls;

      public AsadNamingListener
      (
         Object objsource,
         IEventDispatcher dispatcher,
         String sourceName, 
         int infolevel, 
         boolean isPeerConnection,
         int interest,
         SearchControls ctrls
      )
      {
         this.objsource = objsource;
         this.dispatcher = dispatcher;
         this.sourceName = sourceName;
         this.infolevel = infolevel;
         this.isPeerConnection = isPeerConnection;
         this.interest = interest;
         this.ctrls = ctrls;
      }

      /**
       * Invoked when an exception occurred when collecting events.
       * This is treated as an immediate protocol violation : we send a cancel event.
       */
      public void namingExceptionThrown(NamingExceptionEvent evt)
      {
         NamingException e = evt.getException();
         // Assumes the event source is a DirContext; a plain Context here would throw
         // ClassCastException.
         DirContext ctx = (DirContext) evt.getEventContext();
         BaseCtx control = new BaseCtx(ctx, isPeerConnection, sourceName);
         control.setExtendedError(AsadConvert.mapToAsadError(e), e);
         dispatcher.cancel(control);
      }

      /**
       * Invoked when an object has been added.
       * This is treated as an ADD event.
       */
      public void objectAdded(NamingEvent evt)
      {
         if(0 != (interest & 1))
            sendEvent(1, evt);
      }

      /**
       * Invoked when an object has been removed.
       * This is treated as a REMOVE event.
       */
      public void objectRemoved(NamingEvent evt)
      {
         if(0 != (interest & 2))
            sendEvent(2, evt);
      }

      /**
       * Invoked when an object has been renamed.
       * This is treated as a RENAME event.
       */
      public void objectRenamed(NamingEvent evt)
      {
         if(0 != (interest & 4))
            sendEvent(4, evt);
      }

      /**
       * Invoked when an object has been changed.
       * This is treated as a CHANGE event.
       */
      public void objectChanged(NamingEvent evt)
      {
         // There is no interest check here, unlike the other callbacks: only listener types that
         // implement ObjectChangeListener receive this callback, and those are created only when
         // bit 8 is set.
         sendEvent(8, evt);
      }

      /**
       * Common event handling code.  Maps the old and new bindings
       * of a transitional event into ASAD Objects and dispatches them.
       */
      void sendEvent(int eventType, NamingEvent evt)
      {
         AsadObject oldvalue;
         AsadObject newvalue;

         EventDirContext dirCtx = (EventDirContext)evt.getEventContext();

         // Both bindings are mapped while holding the event context's lock, so they are built
         // under the same lock.
         synchronized(dirCtx)
         {
            oldvalue = mapAsadObject(evt.getOldBinding(), dirCtx);
            newvalue = mapAsadObject(evt.getNewBinding(), dirCtx);
         }

         long timestamp = 0;
         Object incarnation = evt.getChangeInfo();
         // Without provider change info the local clock is used. Non-numeric change info falls
         // back to its hashCode, which is not a time value.
         if(incarnation == null)
            timestamp = System.currentTimeMillis();
         else if(incarnation instanceof Number)
            // this may commonly be a Long, but does not need to be
            timestamp = ((Number)incarnation).longValue();
         else
            timestamp = incarnation.hashCode();

      
         dispatcher.dispatch(timestamp, eventType, oldvalue, newvalue);
      }

      /**
       * Returns null for a missing binding, for example the old binding of an add or the new
       * binding of a remove.
       */
      AsadObject mapAsadObject(Binding binding, DirContext context)
      {
         if(binding == null)
            return null;

         // if attributes aren't available, then we create an empty set
         //.. this is useful for mappings of name to ObjectClass (eg.)
         Attributes attrs = null;
         if(binding instanceof SearchResult)
            attrs = ((SearchResult)binding).getAttributes();
         if(attrs == null)
            attrs = new BasicAttributes(true);  // case insensitive

         // grab the binding object when the search controls ask for it
         Object obj = null;
         // The object is fetched only when the search controls ask for it, which matches normal
         // search results.
         if(ctrls.getReturningObjFlag())
            obj = binding.getObject();

         // map this result to an AsadObject
         ObjectCtx ctrl = 
            new ObjectCtx(objsource, context, isPeerConnection, sourceName, infolevel);
         translate(ctrl, binding.getName(), obj, attrs);

         return ctrl.getResultObject();
      }
   }

   /**
    * Specialisation to only listen for generic namespace change.
    */
   class AsadNamespaceChangeListener extends AsadNamingListener implements NamespaceChangeListener
   {
      public AsadNamespaceChangeListener
      (
         Object objsource,
         IEventDispatcher dispatcher,
         String sourceName, 
         int infolevel, 
         boolean isPeerConnection,
         int interest,
         SearchControls ctrls
      )
      {
         super(objsource, dispatcher, sourceName, infolevel, isPeerConnection, interest, ctrls);
      }
   }

   /**
    * Specialisation to only listen for object change.
    */
   class AsadObjectChangeListener extends AsadNamingListener implements ObjectChangeListener
   {
      public AsadObjectChangeListener
      (
         Object objsource,
         IEventDispatcher dispatcher,
         String sourceName,
         int infolevel, 
         boolean isPeerConnection,
         int interest,
         SearchControls ctrls
      )
      {
         super(objsource, dispatcher, sourceName, infolevel, isPeerConnection, interest, ctrls);
      }
   }

   /**
    * Specialisation to listen for everything.
    */
   class AsadAllChangeListener
   extends AsadNamingListener
   implements NamespaceChangeListener, ObjectChangeListener
   {
      public AsadAllChangeListener
      (
         Object objsource,
         IEventDispatcher dispatcher,
         String sourceName,
         int infolevel, 
         boolean isPeerConnection,
         int interest,
         SearchControls ctrls
      )
      {
         super(objsource, dispatcher, sourceName, infolevel, isPeerConnection, interest, ctrls);
      }
   }
}
