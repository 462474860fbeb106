package com.jalnotor.tta.admin.common;

import com.jalnotor.jndi.provider.schema.CISAttribute;
import com.jalnotor.tta.admin.authentication.AuthJNDIOp;

import java.util.Hashtable;

import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public final class AdminDirObject
  extends AdminObject
  implements IAdminDirObject, IAdminObject {

  private static final long serialVersionUID = -7010031961966026398L;

  /** The name of the object. */
  private Name dirName;

  /**
   * Per-object memo of derived values such as "jndiType".
   */
  private final Hashtable cachedData = new Hashtable();
  private static final Object SCHEMA_LOCK = new Object();
  private final Object PRIVATE_CTX_LOCK = new Object();

  /**
   * The schema parser used by this class to generate most derived type.
   */
  private static LDAPSchemaParser schemaParser = new LDAPSchemaParser();

  /** Contains values for pre-determined most derived types */
  private static Hashtable cachedMDST = new Hashtable();

  /** The number of miliseconds the attributes of the entry are 
  cached for default value is 30 seconds */
  private static final long CACHE_TIME = 30 * 1000;

  private transient DirContext ctx;
  
  private final transient CachedAttributes cachedAttributes;

  public AdminDirObject(Name dirName, DirContext ctx, Attributes atts, String vHost) 
    throws IllegalArgumentException, NamingException {
    // Null-safe only so super can run; the check that follows still rejects a null name.
    super(dirName == null ? "" : dirName.toString(), vHost);

    if(ctx == null || dirName == null)
      throw new IllegalArgumentException("Error! null something! name:" + dirName + ", ctx:" + ctx);
    
    // lookup("") yields a separate context instance, so this object does not share the caller's
    // context.
    this.ctx = (DirContext)ctx.lookup("");
    this.dirName = dirName;
    this.cachedAttributes = new CachedAttributes(atts);
  }//end constructor

  /**
   * Retrieves the value assigned to some particular key.
   * @param key
   * @return Object The object associated with the key
   */
  protected Object get(Object key){
    return cachedData.get(key);
  }


  /**
   * Puts a value into the store for later retrieval.
   * @param key
   * @param value
   * @return Object Value previously associated with key
   */
  protected Object put(Object key, Object value){
    return cachedData.put(key,value);
  }

  /**
   * Each call returns a fresh context from lookup(""), so callers may use it without contending
   * for the private one.
   */
  public DirContext getDirContext() throws NamingException {
    synchronized (PRIVATE_CTX_LOCK){
      return (DirContext)getPrivateContext().lookup("");      
    }
  }

  protected DirContext getPrivateContext(){
    return ctx;
  }

  public boolean isType(String clazz) throws NamingException {
    // Throws NullPointerException if the entry has no objectClass attribute.
    Attribute atts = getAttribute("objectClass");
    return (atts.contains(clazz));
  }//end isType


  /**
   * Returns the TTA Object Type of the Admin Object. The TTA Object Type is
   * equivalent to the JNDI Type, with the following exceptions:<ul>
   * <li> Person objects have the TTA Object Type <code>tta_profile</code>;
   * <li> Unknown object types have the TTA Object Type <code>tta_unknowntype</code>.
   * </ul> The TTA Object Type can be used for (among other things) retrieving
   * graphics for admin objects.
   *
   * @return String The TTA Object Type.
   */
  public String getTTAObjectType() {
    if (ttaObjectType == null) {
      try {
        if (isProfile()) {
          ttaObjectType = "tta_profile";
        } else {
          String type = getMostDerivedStructuralType();
          ObjectResourceBundle stcls = CCToolkit.getCCResource().getMostDerivedTypeBundle(type);
          if(stcls!=null){
            String [] auxarray=stcls.getAuxClassArray();
            // Takes the bundle's type when it names no auxiliary classes, or when the entry has
            // all of them; otherwise the type stays unknown.
            if(
              (auxarray==null) || 
              (auxarray.length==0) ||
              (auxarray[0]==null) || 
              (auxarray[0].equals("")) || 
              (checkHasAuxClasses(auxarray))
            ){
              ttaObjectType = stcls.getTTAObjectType();
              // Normalise the type to lower case
              if(ttaObjectType!=null)
                ttaObjectType=ttaObjectType.toLowerCase();
            }
          }
        }
      } catch (Exception ex) {
        AdminMiscLogPolicy.POLICY.problemWorkingOutType(getName(), ex);
      } finally {
        // Runs even after an exception, so the result is never null and is cached; a failure is
        // not retried.
        if (ttaObjectType == null) {
          ttaObjectType = "tta_unknowntype";
        }//end if
      }//end finally
    }//end if
    return ttaObjectType;
  }//end getTTAObjectType

  /**
   * A null array gives false and an empty one gives true; otherwise true only when objectClass
   * holds every listed class.
   */
  boolean checkHasAuxClasses(String[] auxarray) 
  throws NamingException {
    if(auxarray==null) return false;
    else if(auxarray.length==0) return true;

    Attribute objclass=CISAttribute.newInstance(getAttribute("objectClass"));

    for (int i=0; i<auxarray.length; i++) {
      if(!objclass.contains(auxarray[i])) return false;
    }//end for
    return true;
  }//end checkHasAuxClasses


  public Name getDirName() {
    Name name = null;
    if(dirName != null) {
      name = (Name)dirName.clone();
    }//end if
    return name;
  }//end getDirName

  /**
   * @see com.jalnotor.tta.admin.common.IAdminDirObject#getAttribute(String)
   */
  public Attribute getAttribute(String attrOID) throws NamingException {
    Attribute returnAttr = getAttributes().get(attrOID);
    // Returns a clone, so changes by the caller never touch the cache.
    return returnAttr == null ? null : (Attribute)returnAttr.clone();
  }//end getAttribute


  /**
   * @see com.jalnotor.tta.admin.common.IAdminDirObject#getAttributes()
   */
  public Attributes getAttributes() throws NamingException {
    return cachedAttributes.getAtts();
  }//end getAttributes

  public String getMostDerivedStructuralType(){
    String jndiType = (String)get("jndiType");
    if(jndiType == null){
      try {
        final Attribute clazz = getAttribute("objectClass");
        // The static cache is keyed by the objectClass Attribute, so matching entries share one
        // result and skip a schema read.
        jndiType = getCachedType(clazz);
        if(jndiType == null){
          final DirContext localCtx = getDirContext();
          try {
        
          AuthJNDIOp authJNDIOp = new AuthJNDIOp(){
              public DirContext getContext(){
                return localCtx;
              }

              public void execute() throws NamingException {
                result = getContext().getSchema("");
              }

              public String toString(){
                return this.getClass().getName() + " - GET SCHEMA for :" + getName();
              }
            };

          CCToolkit.runAuthenticatedJNDIOp(authJNDIOp);
        
          DirContext sch = (DirContext)authJNDIOp.getResult();
          // schemaParser is static and is pointed at a schema context, so setting the context and
          // parsing must stay under one lock.
          synchronized(SCHEMA_LOCK){
            schemaParser.setSchemaContext(sch);          
            try
            {
              jndiType = schemaParser.getMostDerivedClass(clazz);
              cacheType(clazz, jndiType);
            }
            catch (SchemaParserException e)
            {
              AdminJndiLogPolicy.POLICY.schemaParsingFailed(getName(), e);
            }//end catch        
          }
          } finally {
            localCtx.close();
          }
        }//end if
      } catch(Exception ne){
        AdminMiscLogPolicy.POLICY.problemWorkingOutType(getName(), ne);
      } finally{
        // Any failure falls back to "top", which is then memoized for this object.
        if(jndiType == null){
          jndiType = "top";
        }//end if
        put("jndiType",jndiType);
      }//end finally
    }//end if
    return jndiType;
  }//end getMostDerivedStructuralType()

  protected static synchronized String getCachedType(Object clazz){
    return (String)cachedMDST.get(clazz);
  }//end getCachedType

  protected static synchronized void cacheType(Object clazz, String type){
    cachedMDST.put(clazz, type);
  }//end cacheType

  protected boolean isProfile()
    throws NamingException{
    return isProfile(this);
  }//end isProfile

  protected static boolean isProfile(IAdminDirObject admin)
    throws NamingException{
    boolean isProf = false;
    if(admin.isType("person") && 
       CCToolkit.inSpecialContainer(admin.getDirName())){
      isProf = true;
    }//end if
    return isProf;
  }//end isProfile

  /**
   * Only IAdminDirObject instances can be equal; the comparison itself is left to AdminObject.
   */
  public boolean equals(Object obj){
    boolean retVal = false;
    if(obj instanceof IAdminDirObject){
      retVal = super.equals(obj);
    }//end if
    return retVal;
  }//end equals

  public int hashCode(){
    // Always throws, so these objects cannot be used as HashMap or Hashtable keys or in hash sets.
    throw new UnsupportedOperationException();
  }//end hashCode()

  /**
   * Attribute snapshot that is re-read from the directory once it is more than CACHE_TIME (30 s)
   * old or not yet loaded.
   */
  protected class CachedAttributes{
    private long timeCached;
    private Attributes atts;

    public CachedAttributes(){
      setTime();
    }//end constructor

    public CachedAttributes(Attributes attrs){
      // A stamp taken at construction lets passed-in attributes count as fresh for 30 s; null
      // attributes force a read on first use.
      this();
      atts = attrs;
    }//end constructor


    private void setTime(){
      timeCached = System.currentTimeMillis();
    }//end setTime()

    public Attributes getAtts() throws NamingException{
      if(expired()){
        final DirContext myCtx = getDirContext();
        
        AuthJNDIOp authJNDIOp = new AuthJNDIOp(){
            public DirContext getContext(){
              return myCtx;
            }

            public void execute() throws NamingException {
              // Reads by getName(), the string form of the entry's name.
              result = myCtx.getAttributes(getName());
            }//end execute

            public String toString(){
              return this.getClass().getName() + " GET ATTRIBUTES for :" + getName();
            }//end toString
          };
        
        try
        {
          CCToolkit.runAuthenticatedJNDIOp(authJNDIOp);
        }
        catch (NamingException e)
        {
          throw e;
        }
        catch (Exception ex)
        {
          InterruptedNamingException intex;
          intex = new InterruptedNamingException
            ("Unexpected problem getting attributes for :" + getName());
          intex.setRootCause(ex);
          throw intex;
        }//end catch        
        finally
        {
          myCtx.close();
        }
        atts = (Attributes)authJNDIOp.getResult();
        // The stamp is reset only after a successful read; on an exception the old attributes stay
        // in place and stay expired.
        setTime();
      }//end if
      return atts;
    }//end getAtts()
  
    public boolean expired(){
      boolean retVal = false;
      // Example: cached at t=1000 ms, it expires once the clock passes 31000 ms.
      if(atts == null || (timeCached + CACHE_TIME) < System.currentTimeMillis()){
        retVal = true;
      }//end if
      return retVal;
    }//end expired()
  }//end inner class CachedAttributes

}//end class AdminDirObject
