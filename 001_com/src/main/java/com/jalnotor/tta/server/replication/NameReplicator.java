package com.jalnotor.tta.server.replication;

import com.jalnotor.jndi.extensions.AttributeWithSyntax;
import com.jalnotor.tta.common.jndi.provider.tfn.TFNObjectFactory;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingEvent;

/**
 * Replicates names from a source context into the local
 * delta/views context. The name of each delta object is formed from
 * replicator-specific tagging information followed by the object's name.
 */
public abstract class NameReplicator extends Replicator {

    public static final String TAG_TIER3_HOST = "_tier3host";
    public static final String TAG_PROFILE = "_profile";



   /**
    * Creates a NameReplicator which replicates the supplied context
    * into delta/views, using the supplied search filter and controls,
    * and using the supplied cache for saving state.
    */
    protected NameReplicator(CompositeName context, String filter, SearchControls ctls, Hashtable cache) throws NamingException {
       // The target is always the local delta/views context.
       super(context, 
              new CompositeName[] { getLocalServicePrefix("delta/views") },
              filter, ctls, cache);        
    }
    

 
  /**
   * Creates a new view delta for a given name relative to the target
   * context along the view tree.
   */
  public final CompositeName mapReplicationName(Name path, Name absoluteRdn, Attributes attrs) throws NamingException {
      // The tags come first and the object's name comes last, e.g. _user/fred/job1.
      return (CompositeName) mapViewsTags(path, attrs).add(absoluteRdn.toString());
  }


  /**
   * Maps from a name and a set of attributes corresponding
   * to an object into the tag part of the delta object name.
   */
  public abstract CompositeName mapViewsTags(Name absoluteRdn, Attributes attrs) throws NamingException;



  /** 
   * Creates a TFN object reference for the source
   * object; the reference does not have a factory (i.e. does not know
   * how to resolve itself).
   */
  public final Object mapReplicationObject(Name path, Name absoluteRdn, Object srcObj, Attributes attrs) throws NamingException {
      // With no source object, the reference gets the class name java.lang.Object.
      if (srcObj == null) srcObj = new Object();
      TFNObjectFactory factory = new TFNObjectFactory();
      return factory.getReference(absoluteRdn.toString(), srcObj.getClass().getName());
  }
  
  /**
   * Maps added objects to type 1, removed objects to type 2, and
   * ignores all other events (type 0).
   */
  public int mapReplicationType(NamingEvent evt) throws NamingException {
      // The type codes 1 and 2 are what the delta consumers expect; changes and renames give 0 and
      // are not replicated.
      switch (evt.getType()) {
         case NamingEvent.OBJECT_ADDED: return 1;
         case NamingEvent.OBJECT_REMOVED:  return 2; 
         default: return 0;
      }
  }





    /**
     * Keeps only those mapped attributes which are not user-modifiable.
     */
    protected Attributes mapReplicationAttributes(NamingEvent evt, Context xfnContext, Binding origBinding) throws NamingException {
        Attributes origAttrs = super.mapReplicationAttributes(evt, xfnContext, origBinding);
        // A null attribute set is passed straight through.
        if (origAttrs == null) return origAttrs;
        DirContext scotiaContext = null;
         // The result ignores case in attribute IDs.
         Attributes newAttrs = new BasicAttributes(true /* ignoreCase */);
         for (NamingEnumeration enumeration = origAttrs.getAll(); enumeration.hasMore(); ) {
             try {
                 Attribute attr = (Attribute) enumeration.next();
                 if (attr instanceof AttributeWithSyntax) {
                     // Attributes that carry their own syntax report user modifiability directly,
                     // which avoids a schema lookup.
                     boolean rc = ((AttributeWithSyntax) attr).isNotUserModifiable();
                     if (!rc) continue;
                 }
                 else {
                     // The schema context is looked up only once per call, and only if a plain
                     // attribute appears.
                     if (scotiaContext == null) {
                         DirContext rootContext = ((DirContext) xfnContext).getSchema("");
                         scotiaContext = (DirContext) rootContext.lookup("AttributeDefinition");
                     }
                     Attributes attrDefn = scotiaContext.getAttributes(attr.getID());
                     Attribute attrUserModify = attrDefn.get("NO-USER-MODIFICATION");
                     // Kept only when the schema says NO-USER-MODIFICATION is TRUE; a missing
                     // definition drops the attribute.
                     if (attrUserModify == null || attrUserModify.size() < 1 || !((String) attrUserModify.get()).equalsIgnoreCase("TRUE")) continue;
                 }
                 newAttrs.put(attr);
             }
             catch (NamingException ex) { continue; }
         }
        return newAttrs;
    }

	/**
	 * Renames are not replicated.
	 */
	public final void objectRenamed(NamingEvent evt) {}


}
