package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.cid.common.FileNames;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.provider.BaseContext;
import com.jalnotor.jndi.toolkit.search.AbstractSearchEnumeration;
import com.jalnotor.jndi.toolkit.search.ISearchNode;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * A disk-based implementation of AbstractSearchEnumeration.
 *
 */
public class DiskDSSearchEnumeration extends AbstractSearchEnumeration
{
  /**
   * The DiskDSContext being searched.
   */
  DiskDSContext rootCtx;
  
  /**
   * Case sensitivity and distinguished-name options for name matching.
   */
  boolean useCaseSensitiveNames, useDistinguishedNames;

  /**
   * If set, {@link SearchNode}'s need to keep track of any aliases 
   * being looked up.
   */
  boolean derefAliases;
  
  /**
   * If false, the Name attribute need not be provided during searches. 
   */
  boolean needname;
  
  /**
   * The, possibly null, context that provides the structural schema of the
   * subtree under search.
   */
  DirContext schema;

  /**
   * Shared empty attribute set used when no attributes are required.
   */
  private static final Attributes emptyAttributes = new BasicAttributes(true);

  /**
   * Signature of a NamingException constructor taking a message.
   */
  private static Class[] stringConstructorSignature = { String.class };
  
  /**
   * Constructor.
   */
  public DiskDSSearchEnumeration (DiskDSContext rootCtx, 
                                  EvalFilter filter, 
                                  SearchControls params,
                                  boolean useCaseSensitiveNames,
                                  boolean useDistinguishedNames,
                                  boolean derefAliases,
                                  DirContext schema)
  {
    super(params, filter);
    this.rootCtx = rootCtx;
    this.useCaseSensitiveNames = useCaseSensitiveNames;
    this.useDistinguishedNames = useDistinguishedNames;
    this.derefAliases = derefAliases;
    // Only filters that need the entry name cause the last name component to be passed to
    // evaluation; otherwise the base name is null.
    needname = filter.nameNeededForMatch();
    this.schema = schema;
  }
  
  /**
   * Create the search tree root node.
   * 
   * @return A SearchNode representing the root of the search.
   */
  protected ISearchNode getRootNode() throws NamingException
  {
    // The root node has no parent and an empty name, so every child name is built by appending
    // components to it.
    return new SearchNode(null, rootCtx.getObject(), new CompositeName());
  }
  
  /**
   * Return the base names to match against.
   */
  public String[] getBaseNames(String baseName)
  {
    // With distinguished names in use, the superclass may expand the base name into several
    // candidates; otherwise the single name is matched as is.
    if (useDistinguishedNames && needname)
      return super.getBaseNames(baseName);
    else
      return new String[] { baseName };
  }

  /**
   * Helper method to create a NamingException (or subclass thereof).
   *
   * @param type The NamingException subclass requested.
   *
   * @param msg  The string passed to the NamingException constructor.
   */
  final protected NamingException namingException(Class type, String msg, Exception cause)
    throws NamingException
  {
    NamingException ex;
    
    try
    {
      // A null message uses the no-argument constructor, so the exception carries no message text.
      if (msg == null)
        ex = (NamingException)type.newInstance();
      else
      {
        Constructor cons = type.getConstructor(stringConstructorSignature);
        ex = (NamingException)cons.newInstance(new Object[] { msg });
      }
    }
    catch (Exception ignored) 
    {
      // If the requested type cannot be built by reflection, a plain NamingException is used, so a
      // caller always gets an exception back.
      ex = new NamingException("Unknown");
    }
    
    // The root cause is attached whichever constructor path was taken.
    ex.setRootCause(cause);
    
    return ex;
  }  
  
  /**
   * Load a set of attribute from a DiskDSCacheObject.  If schema is
   * non-null, attributes are constructed using schema data where possible.
   *
   * @param obj The object whose attributes are sought.
   */  
  protected Attributes loadAttributes (DiskDSCacheObject obj)
    throws NamingException
  {
    try
    {
      // The raw attributes are returned untouched when there is no schema.
      Attributes attrs = obj.loadAttributes();
      
      if (schema==null) return attrs;
      
      return SchemaBasedAttributes.newInstance(attrs, schema);
    }
    
    
    catch (FileNotFoundException ex)
    {
      // Missing files map to NameNotFoundException, other I/O to CommunicationException and
      // security failures to NoPermissionException; the catch order matters because
      // FileNotFoundException is an IOException.
      throw namingException(NameNotFoundException.class, null, ex);
    }
    catch (IOException ex)
    {
      throw namingException(CommunicationException.class, null, ex);
    }
    catch (SecurityException ex)
    {
      throw namingException(NoPermissionException.class, null, ex);
    }
    catch (RuntimeException ex)
    {
      // Runtime exceptions are rethrown unchanged, so the final catch wraps only checked
      // exceptions.
      throw ex;
    }
    catch (Exception ex)
    {
      throw namingException(NamingException.class, null, ex);
    }
  }
  
  /**
   * Dereferences a search node, if necessary.  This can only be performed
   * if we are dereferencing aliases.  The dereferenced node is 
   * returned undereferenced if there is a cycle.
   *
   * @param node The node to dereference, must not be null.
   *
   * @return The dereferenced node.
   */
  protected SearchNode dereferenceSearchNode(SearchNode node)
    throws NamingException
  {
    if (!derefAliases) return node;
    
    // Only entries carrying an aliasedObjectName attribute are redirected.
    Attribute attr = 
      node.loadAttributes().get("aliasedObjectName");
    
    if (attr==null) return node;
    
    CompositeName name = new CompositeName(attr.get().toString());
    DiskDSCacheObject obj;
    
    try
    {
      File file = rootCtx.getInitial().dir(name);
      
      obj = rootCtx.lookupBaseNoDeref(file);
    }
    catch (IOException ex)
    {
      // An alias whose target cannot be resolved on disk leaves the node as it was, so the search
      // does not stop.
      return node;
    }
    
    // Walk up the parent chain; if the target is already an ancestor, following it would loop
    // forever, so the alias is not followed.
    for (SearchNode p=node; p!=null; p=p.parent)
    {
      if (p.object == obj)
        return node;
    }
    
    // The node keeps its own name but now points at the target object; attributes parsed from the
    // name are merged into results later.
    node.object = obj;
    node.extraAttributes = rootCtx.parseDistinguishedName(node.getName());

    return node;
  }

  /**
   * An implementation of ISearchNode for disk-based contexts.
   *
   */
  public class SearchNode implements ISearchNode
  {
    /**
     * The parent node, used to detect dereferencing cycles.
     */
    SearchNode parent;
    
    /**
     * The object being traversed.
     */
    DiskDSCacheObject object;
    
    /**
     * The name of this node.
     */
    Name name;
    
    /**
     * A cached enumeration of children.
     */
    NamingEnumeration enm;
    
    /**
     * Some attributes may be provided by the Distinguished Name of the
     * node.
     */
    Attributes extraAttributes;
    
    /**
     * The constructor.
     */
    public SearchNode (SearchNode parent, DiskDSCacheObject object, Name name)
    {
      // Parents are kept only when dereferencing, since the chain exists solely for cycle
      // detection.
      this.parent = 
        DiskDSSearchEnumeration.this.derefAliases ? parent : null;
      this.object = object;
      this.name = name;
    }

    /**
     * Load a set of child DiskDSCacheObjects as a Hashtable.  If the contents
     * of the object cannot be loaded an internal set of corresponding 
     * NamingExceptions are thrown.
     *
     * @return A table of DiskDSCacheObjects keyed by file name.
     */  
    protected Hashtable loadChildren ()
      throws NamingException
    {
      try
      {
        return object.loadChildren();
      }
      catch (FileNotFoundException ex)
      {
        throw namingException(NameNotFoundException.class, null, ex);
      }      
      catch (IOException ex)
      {
        throw namingException(CommunicationException.class, null, ex);
      }
      catch (SecurityException ex)
      {
        throw namingException(NoPermissionException.class, null, ex);
      }
      catch (RuntimeException ex)
      {
        throw ex;
      }      
      catch (Exception ex)
      {
        throw namingException(NamingException.class, null, ex);
      }   
    }    
    
    /**
     * Instantiate a Java object that corresponds to the underlying 
     * {@link DiskDSCacheObject}.
     */
    protected Object loadObject ()
      throws NamingException
    {
      return rootCtx.getObjectInstance(object, name);
    }
    
    /**
     * Load a set of attribute from the underlying DiskDSCacheObject.
     */  
    protected Attributes loadAttributes ()
      throws NamingException
    {
      return DiskDSSearchEnumeration.this.loadAttributes(object);
    }
    
    /**
     * This node's name.
     */
    protected Name getName ()
    {
      return name;
    }  
    
    /* See ISearchNode */
    public boolean isTerminal () throws NamingException
    {
      // An object with no children is terminal; this loads the child table each time it is called.
      return loadChildren().size()==0;
    }
    
    /* See ISearchNode */
    public NamingEnumeration getChildren () throws NamingException
    {
      // The child enumeration is built once and reused, so repeated calls share a single iteration
      // position.
      if (enm == null)
        enm = new SearchNodeEnumeration(this, loadChildren(), name);
      
      return enm;
    }
    
    /* See ISearchNode */
    public SearchResult getSearchResult (EvalFilter filter) throws NamingException
    {
      // Load attributes needed for evaluating the filter expression.
      // Do this once and keep a reference in case we need them.
      
      Attributes allAttributes;
      Attributes attributes;
      Object obj;    
      
      // An empty required-attribute list means the filter needs no attributes, so the disk read is
      // skipped; a null list means all attributes are loaded.
      if (getRequiredAttributes()!=null && getRequiredAttributes().length<=0)
        allAttributes = emptyAttributes;

      
      else
        allAttributes = loadAttributes();
      
      // Merge any attributes extracted from the name
      
      if (extraAttributes==null)
        attributes = allAttributes;
      else
      {
        // Cloned so that merging attributes from the name does not alter the loaded set, which is
        // still used for the returned attributes.
        attributes = (Attributes)allAttributes.clone();
        
        String[] requestedAttributes = getRequiredAttributes();
        
        for (  int i=0; requestedAttributes!=null && i<requestedAttributes.length; i++)
        {
          Attribute extraAttr = extraAttributes.get(requestedAttributes[i]);
          
          if (extraAttr!=null)
          {
            // put replaces an existing attribute of the same id; when one is replaced, its values
            // are combined with the name-derived values and stored again.
            Attribute oldAttr = attributes.put(extraAttr);
            
            if (oldAttr!=null)
            {
              Attribute newAttr = (Attribute)oldAttr.clone();
              
              for (NamingEnumeration it=extraAttr.getAll(); it.hasMore(); )
                newAttr.add(it.next());
              
              attributes.put(newAttr);
            }
          }
        }
      }
      
      // Determine the base name used for filter evaluation
      
      String baseName;
      
      // The base name is the last name component; the root node, whose name is empty, uses "".
      if (!needname) baseName = null;
      else if (name.isEmpty()) baseName = "";
      else baseName = name.get(name.size()-1);
      
      // Now evaluate the filter
      
      if (!filter.evaluate(
            getBaseNames(baseName), useCaseSensitiveNames, attributes))
        return null;
      
      // See if the client wants object instances also
      if (getControls().getReturningObjFlag())
        obj = loadObject();
      else
        obj = null;
      
      // Strip all returning attributes not explicitly requested (search
      // control issues)
      attributes = BaseContext.stripAttributes(allAttributes,
                     getControls().getReturningAttributes());
      // The returned attributes come from allAttributes, so attributes taken from the name are
      // used for matching but not returned.
      return new SearchResult(name.toString(), DiskDSContext.class.getName(),
                              obj, attributes);
    }

    public void close () throws NamingException
    {
    }
  }
  
  /**
   * Enumeration of SearchNodes.  This handles the use-distinguished-names
   * optimization, as well as dereferencing aliases.
   *
   */
  class SearchNodeEnumeration extends BaseListEnumerator
  {
    /**
     * A copy of the children, keyed by file name.
     */
    Hashtable children;
    
    /**
     * An enumeration of keys from <CODE>children</CODE>.
     */
    Enumeration keys;
    
    /**
     * The name of the parent, cloned for each child so that the child
     * can add a new component representing its own name.
     */
    Name parentName;
    
    /**
     * The parent search node, used for dereferencing.
     */
    SearchNode parent;
    
    /**
     * Constructor.
     * 
     * Make a copy of the children of input enumeration.
     */
    SearchNodeEnumeration (SearchNode parent, Hashtable children, Name parentName)
    {
      // The table is cloned, but the keys are taken from the caller's table; changes to that table
      // during iteration can affect which keys are seen.
      this.children = (Hashtable)children.clone();
      this.keys = children.keys();
      this.parentName = parentName;
      this.parent = parent;
    }

    /* (non-Javadoc)
     * @see javax.naming.NamingEnumeration#hasMore()
     */
    public boolean hasMore() throws NamingException
    {
      return keys.hasMoreElements();
    }

    /* (non-Javadoc)
     * @see javax.naming.NamingEnumeration#next()
     */
    public Object next() throws NamingException
    {
      String fname = (String)keys.nextElement();
      DiskDSCacheObject child = (DiskDSCacheObject)children.get(fname);
      Name name = (Name)parentName.clone();
      String localName = null;
      
      /* Use the last component of the child's distinguished name,
         if it has one. */
      
      if (useDistinguishedNames)
      {
        try
        {
          // A child whose attributes cannot be read falls back to its decoded file name.
          Attribute attr = child.loadAttributes().get("dn");
          
          // When a dn attribute is present, the last component of the dn becomes the child's local
          // name. For example, a dn of "a/b/c" gives "c".
          if (attr!=null && attr.size()>0)
          {
            Name comps = new CompositeName((String)attr.get());
            
            if (comps.size()>0)
              localName = comps.get(comps.size()-1);
          }
        }
        catch (IOException ignored) {}
      }
      
      if (localName==null)
        localName = FileNames.decodeSpecialChars(fname);
      
      name.add(localName);
      // Each child is dereferenced as soon as it is produced, so aliases are followed lazily.
      return dereferenceSearchNode(new SearchNode(parent, child, name));
    }
  }
}
