package com.jalnotor.tta.server.glue;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadObject;
import com.jalnotor.tta.common.asad.AsadObjectHeader;
import com.jalnotor.tta.common.asad.AsadValue;
import com.jalnotor.tta.common.asadutils.AsadConvert;
import com.jalnotor.tta.common.asadutils.JavaConvert;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;

/**
 * implementation of Create ASAD operation - part of ASAD/JNDI gluecode.
 * ASAD Create - create a new object
 * inserts an object into the Directory.
 */
public class CreateAsadOp extends ObjectAsadOp implements ICreate
{
   private static final long serialVersionUID =   5828456859291760601L;

   /**
    * Dummy constructor.
    */
   public CreateAsadOp()
   {
      super("Create");
   }

   public boolean create(ICreateCtx ctrl)
   {
      if(ctrl == null)
         return false;

      // get the name associated with the supplied object
      String base = ctrl.getFQName();
      // grab the context upon which this operation is to be executed
      DirContext ctx = ctrl.getUserContext();
      // A null object or header is not guarded and fails with NullPointerException.
      AsadObject object = ctrl.getObjectToCreate();
      AsadObjectHeader header = object.header();
      String newObjectName = header.name().toUTF8String();
      Name fullname = null;
      try
      {
         // The new object's name is appended as one extra component of the base name. A base that
         // cannot be parsed aborts with false and sets no error code.
         fullname = new CompositeName(base);
         fullname.add(newObjectName);
      } 
      catch(InvalidNameException e)
      {
         log(e);
         return false;
      }

      // we create a set of attributes from the ASAD Object's attribs 
      // this may result in the creation of a context if any of the attributes
      //  indicate that this object hasa Directory context
      Enumeration e = object.attributes().enumerator();
      // Attributes are case-insensitive, so the objectClass lookup below matches regardless of the
      // case the client used.
      Attributes attrs = new BasicAttributes(true /*always ignore case for consistency*/);
      while(e.hasMoreElements())
      {
         AsadAttribute attr = (AsadAttribute) e.nextElement();
         Attribute jndiattr = new BasicAttribute(attr.name().toUTF8String());
         Enumeration values = attr.values().enumerator();
         while(values.hasMoreElements())
            jndiattr.add(AsadConvert.mapFromAsadValue((AsadValue) values.nextElement()));
         attrs.put(jndiattr);
      }


      // attempt to discover objectClass through global atom class representation if necessary
      Attribute objectClasses = null;
      // This check is always true, because attrs was just created.
      if(null != attrs)
      {
         objectClasses = attrs.get(AttributeNames.LCOBJECTCLASS);
         // An empty objectClass attribute is treated the same as a missing one.
         if(null == objectClasses || 0 == (objectClasses.size()))
            objectClasses = null;
      }

      if(null == objectClasses)
      {
         // Falls back to deriving object classes from the header's type atom and adds them to the
         // attributes.
         objectClasses = AsadConvert.mapFromAtomClass(header.typeatom());
         if(null != objectClasses)
            attrs.put(objectClasses);
      }

      doCreate(fullname, ctx, attrs, ctrl, objectClasses);

      return true;
   }

   private final void doCreate
   (
      Name fullname,
      DirContext ctx,
      Attributes attrs,
      ICreateCtx ctrl,
      Attribute objectClasses
   )
   {
      // Error code 2 is kept when ctx is null, since nothing in the try block runs in that case.
      int errorcode = 2;

      try
      {
         if(ctx != null)
         {
            Object object = null;
            // If the attributes encode a Java object, it is bound; otherwise a subcontext is
            // created. A conversion failure is only logged, and the code then falls back to the
            // subcontext path.
            if(JavaConvert.representsJavaObject(attrs))
               try
               {
                  object = JavaConvert.convertToJavaObject(attrs);
               }
               catch(NamingException e)
               {
                  log(e);
               }

            // if the object was returned, we interpret this
            //.. as an attempt to bind a Java object
            // any accompanying attributes are passed in
            if(null != object)
            {
               try
               {
                  Attributes nonObjAttrs = JavaConvert.removeUsedAttributes(attrs);
                  if(ctrl.doRebind())
                     ctx.rebind(fullname, object, nonObjAttrs);
                  else
                     ctx.bind(fullname, object, nonObjAttrs);
                  audit(ctx, fullname, object, nonObjAttrs, null);
                  errorcode = 0;
               }
               // we got a problem with attributes : attempt to recover by binding without attributes
               catch(NotContextException e)
               {
                  log(e);
                  if(ctrl.doRebind())
                     ctx.rebind(fullname, object);
                  else
                     ctx.bind(fullname, object);
                  audit(ctx, fullname, object, null, null);
                  errorcode = 0;
               }
            }
            // no object to be bound - assume directory entry(s) created 
            else
            {
               try
               {
                  DirContext resultCtx;
                  if(ctrl.doRebind())
                  {
                     // a rebind cannot be done with createSubcontext, so fall
                     //.. through to the bind/rebind handling below
                     throw new OperationNotSupportedException();
                  }
                  else
                  {
                     resultCtx = ctx.createSubcontext(fullname, attrs);
                     audit(ctx, fullname, null, attrs, null);
                  }
                  if(ctrl.returnObject())
                     attrs = resultCtx.getAttributes("");
                  resultCtx.close();
                  errorcode = 0;
               }
               // we may catch problems that may arise from creating with attributes
               //.. but no object..
               // these exceptions should be used as a catch-all for creating a 'label' (eg: ou=x)
               //.. with accompanying attributes..
               catch(NamingException e)
               {
                  // Only these two exceptions fall back to binding a null object with the
                  // attributes. Any other naming error is rethrown and handled by the outer catch.
                  if(e instanceof OperationNotSupportedException ||
                     e instanceof InvalidAttributesException)
                  {
                     try
                     {
                        if(ctrl.doRebind())
                           ctx.rebind(fullname, null, attrs);
                        else
                           ctx.bind(fullname, null, attrs);
                        audit(ctx, fullname, null, attrs, null);
                        errorcode = 0;
                     }
                     catch(OperationNotSupportedException e1)
                     {
                        log(e1);
                        throw e1;
                     }
                  }
                  else
                  {
                     log(e);
                     throw e;
                  }
               }
            }
         }
      }
      // catch all pattern
      catch(NamingException e)
      {
         log(e);
         audit(ctx, fullname, null, attrs, e);
         errorcode = AsadConvert.mapToAsadError(e);
         ctrl.setExtendedError(errorcode, e);
      }
      catch(ClassCastException e)
      {
         log(e);
         audit(ctx, fullname, null, attrs, e);
         // A ClassCastException is audited and then rethrown to the caller, so no error code is
         // set on ctrl.
         throw e;
      }

      // The name is added even when the create failed.
      ctrl.addObject(fullname.toString());

      // return any attributes to the client
      ctrl.setErrorcode(errorcode);
      if(0 == errorcode && ctrl.returnObject())
      {
         // An object class of 0 means none is known.
         ctrl.setAtomClass(objectClasses == null ? 0 : AsadConvert.mapToAtomClass(objectClasses));
         handleAttributes(attrs, ctrl);
      }
   }

   void audit
   (
      Context ctx,
      Name fullname,
      Object obj,
      Attributes attrs,
      Exception e
   )
   {
      // Any failure while resolving the auth name, such as a missing agent, silently skips the
      // audit record.
      if(AuditGlueLogPolicy.POLICY.createEvent().test())
         try
         {
            Hashtable env = ctx.getEnvironment();
            IAuthAgent agent = (IAuthAgent) env.get("java.naming.auth.agent");
            String authenticationName = agent.getNames(env)[0]; 
            AuditGlueLogPolicy.POLICY.create(authenticationName, fullname.toString(), attrs, obj, e);
         } catch(Exception ex){}
   }
}
