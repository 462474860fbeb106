/*
 * Carries a create request: the object to insert, plus rebind and return-object flags that
 * CreateAsadOp reads to choose between bind, rebind and createSubcontext and to decide whether to
 * send attributes back.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadObject;

import javax.naming.directory.DirContext;

public class CreateCtx
   extends ObjectCtx
   implements ICreateCtx
{
   private AsadObject object;
   private boolean rebind_flag;
   private boolean return_object_flag;

   public CreateCtx
   (
      Object source,
      DirContext context,
      boolean isPeerConnection,
      String sourceName, 
      AsadObject object,
      boolean rebind_flag,
      boolean return_object_flag
   )
   {
      // The fixed 3 fills the info-level slot that ChangeNotifyAsadOp fills from its request.
      super(source, context, isPeerConnection, sourceName, 3);
      this.object = object;
      this.rebind_flag = rebind_flag;
      this.return_object_flag = return_object_flag;
   }

   // overide to give tighter semantics for creation related ops

   public String getName()
   {
      // Reads currentObject held by ObjectCtx, not the object passed to the constructor.
      return currentObject.getName();
   }

   public AsadObject getCreatedObject()
   {
      return currentObject.dump();
   }

   // support methods

   public AsadObject getObjectToCreate()
   {
      return this.object;
   }

   public boolean doRebind()
   {
      return this.rebind_flag;
   }

   public boolean returnObject()
   {
      return this.return_object_flag;
   }
}
