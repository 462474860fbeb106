package com.jalnotor.tta.common.jndi.provider.config;

import com.jalnotor.cid.common.LocaleHelper;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.jndi.provider.properties.PropertyFileContext;
import com.jalnotor.jndi.toolkit.provider.BaseContext;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.tta.common.jndi.auth.GlobalAdminPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.ModificationItem;

/**
 * ConfigContext provides access to the hierarchical JNDI configuration
 * service, backed by property files, and audits changes made through it.
 *
 * @see PropertyFileContext
 * @see ConfigFile
 * @see ConfigContextFactory
 */
public class ConfigContext extends PropertyFileContext
{
    /**
     * One lock shared by every ConfigContext in the JVM, so operations from separate contexts over
     * the config namespace run one at a time.
     */
    private static Object namespaceLock = new Object(); 

    // identity substitutor used when admin operations (modifyAttrs) are invoked
    static Substitutor             IDENTITY_SUBSTITUTOR = new Substitutor()
    {
     public String getPlaceHolder(String attrSyntax)
         { return attrSyntax; }

     public String setPlaceHolder(String attrSyntax, String attrValue)
         { return attrValue; }
     
     public boolean shouldExpandPlaceholders(Attribute attr) 
         throws NamingException
     { return false; }
    };
    
    static final ConfigLogPolicy POLICY = ConfigLogPolicy.POLICY;

    /** The entry's attributes before the change this copy makes in f_modifyAttributes. */
    private Attributes modifiedFrom;

    /**
     * Constructs an instance of subcontexts
     */
    protected ConfigContext(Hashtable environment, ConfigContext parent,
			    String name, File dir)
	throws NamingException {
	super(environment, parent, name, dir);
	// Only the root context runs the environment hook here, so the read-only substitutor is set up
	// once for the whole tree.
	if (parent == null) {
	    environmentChangedEvent();
	}
    }

    /**
     * Constructs an copy instance of the ConfigContext.
     */
    public ConfigContext(ConfigContext other)
	throws NamingException {
	super(other);
    }

    /**
    * Returns the resource bundle used for this service, localised from the
    * environment's language setting if present.
    */
    ResourceBundle getBundle()
        throws NamingException
    {
        String bundlename="com.jalnotor.tta.common.jndi.provider.diskds.DiskDSResourceBundle";

        Locale locale = Locale.getDefault();
        // Only the first colon-separated tag is used. For "fr-CA:en", the locale comes from
        // "fr-CA". Without the property, the JVM default locale is used.
        String language = (String)getEnvironment().
                                get(Context.LANGUAGE);
        if (language != null) {
            StringTokenizer tok = new StringTokenizer(language,":");
            if (tok.hasMoreTokens()) {
                String rfc1766_Tag=tok.nextToken();
                locale = LocaleHelper.parseRFC1766(rfc1766_Tag);
            }
        }

        return ResourceBundle.getBundle(bundlename, locale);
    }

    /**
     * Returns the principal names of the caller, or a localised placeholder
     * name if none are known.
     */
    protected String[] getPrincipalName()
	throws NamingException {
        IAuthAgent authAgent = getAuthAgent();
        String[] pname = (authAgent==null)?null:authAgent.getNames(getEnvironment());
        // A null or empty name list from the agent gets a localised placeholder, so audit messages
        // always have a principal to show.
        if ( (pname == null) || (pname.length == 0) ) {
            ResourceBundle bundle = getBundle();
            if (authAgent == null) {
		pname = new String[] {
		    MessageFormat.format(bundle.getString("unknown"),"")
		};
	    } else {
		pname = new String[] {
		    MessageFormat.format(bundle.getString("authuser"),
			                 authAgent.toString())
		};
	    }
	}
        return pname;
    }

    // This override enables a read-only configuration service  
    // to be constructed by simply modifying the namespace's 
    // startup properties file.
    //
    protected void environmentChangedEvent()
	throws NamingException {

        super.environmentChangedEvent(); 

	boolean       readOnly 
            = getPropertyBoolean("provider.substitute.readonly", false);
	Substitutor   substitutor
	    = (Substitutor)(getEnvironment().get(ConfigContextFactory.SUBSTITUTOR_PROPERTY));

	// if the ConfigContext environment does not have a read-only flag set
	// and the current placeholder is a ReadonlySubstitutor instance then
	// replace the ReadonlySubstitutor with the one it wraps/delegates to
	//
	// conversely, if there is a read-only flag set and current placeholder
	// is not a ReadonlySubstitutor then replace the current placehold with
	// a ReadonlySubstitutor that wraps it
	//
	if (!readOnly && (substitutor instanceof ReadonlySubstitutor)) {
	    // Unwraps one level only. Turning read-only off restores the substitutor that was wrapped
	    // when it was turned on.
	    substitutor = ((ReadonlySubstitutor)substitutor).substitutor;
	    getEnvironment().put(ConfigContextFactory.SUBSTITUTOR_PROPERTY, substitutor);
	} else if (readOnly && !(substitutor instanceof ReadonlySubstitutor)) {
	    substitutor = new ReadonlySubstitutor(substitutor);
	    getEnvironment().put(ConfigContextFactory.SUBSTITUTOR_PROPERTY, substitutor);
	}
    }
    
    
    // override this method to provide exclusive serialisation of 
    // operations from the multiple config contexts
    // 
    protected final Object namespaceLock() {
    	return configNamespaceLock(); 
    }

    public static Object configNamespaceLock() {
    	return namespaceLock;
    }


    protected IAuthPolicy getAuthPolicy()
        throws NamingException {
        return GlobalAdminPolicy.GLOBALADMIN_POLICY;
    }

    /**
     * Specialised subclasses of ConfigFile are now constructed .. this implementation
     * passes the TTA attribute prefix and also configures an appropriate substitutor 
     * for managing attribute syntaxes using placeholders.
     */
    protected PropertyFile newPropertyFile(Hashtable environment, 
                                           File file, String name)
	throws NamingException, IOException {
	return new ConfigFile(file, 
                              (String)environment.get(ConfigContextFactory.OBJECTCLASS_PREFIX_PROPERTY),
                              (Substitutor)environment.get(ConfigContextFactory.SUBSTITUTOR_PROPERTY),
                              getPropertiesSchema());
    }

    /**
     * override this method to translate the config service's scottaconfig 
     * objectclass to the properties objectclass required by the PropertyFileContext
     * code. (i.e. the objectclass attribute is replaced by "properties").
     */
    protected PropertyFile filefromAttributes(File   root,
                                              Attributes attrs, 
                                              DirContext schema,
                                              boolean	create,
                                              Continuation c)
	throws NamingException {

        // translate objectclass attribute if necessary
        Attribute objectclass=attrs.get(AttributeNames.LCOBJECTCLASS);
        if ( (objectclass != null) && objectclass.contains(ConfigFile.OBJECTCLASS_CONFIG) ) {
            // Cloned before the objectclass is replaced, so the caller's Attributes is never
            // modified.
            attrs = (Attributes)attrs.clone();
            attrs.put(AttributeNames.LCOBJECTCLASS, "properties");
        }
        // always pass through to the super class
        return super.filefromAttributes(root, attrs, schema, create, c);
    }

    protected void validateAttributes(Attributes attrs, Continuation c) 
	throws NamingException {
        // Null attributes are rejected here, before schema validation dereferences them.
        if (attrs == null) {
            throw namingException(InvalidAttributesException.class,
				  "Missing attributes.", c);
        }
        schemaValidateAttributes(attrs, getPropertiesSchema(), null, null, c, true);
        // Rewrapped with the schema so the following lookups use the schema's attribute-name
        // matching.
        attrs = SchemaBasedAttributes.newInstance(attrs, getSchema(""));

        Attribute objectclass = attrs.get(AttributeNames.LCOBJECTCLASS);
        // end of further processing if this is one of the configuration containers
        if (objectclass.contains("directory")) return;
        // otherewise the objectclass must be supported!
        if (!objectclass.contains(ConfigFile.OBJECTCLASS_CONFIG)) {
            throw namingException(InvalidAttributesException.class,
				  "Missing value: " + ConfigFile.OBJECTCLASS_CONFIG, c);
        }

        // finally there must also be a value for the above value plus the class name
        // (i.e. scottaconfig, scottaconfig-ssh-startup, etc)
        Attribute nameID = attrs.get(ConfigFile.NAME_ID);
        // The required class is the environment prefix followed by the name-id value. With prefix
        // "scottaconfig" and value "-ssh-startup" this gives "scottaconfig-ssh-startup".
        String name = (String)getEnvironment().get(ConfigContextFactory.OBJECTCLASS_PREFIX_PROPERTY)
                      + nameID.get();
	if (!objectclass.contains(name)) {
            throw namingException(InvalidAttributesException.class,
                                  "Missing class: " + name, c);
	}
    }

    protected void f_bind(FlatName name, Object obj, Attributes attrs,
			  Continuation c)
	throws NamingException {
	// Only named entries bound without an object are validated. Binding the empty name or a real
	// object skips the config objectclass checks.
	if (!isEmpty(name) && (obj == null)) {
	    validateAttributes(attrs, c);
	}
	super.f_bind(name, obj, attrs, c);
    }

    protected void f_rebind(FlatName name, Object obj, Attributes attrs,
			    Continuation c)
	throws NamingException {
	if (!isEmpty(name) && (obj == null)) {
	    validateAttributes(attrs, c);
	}
	super.f_rebind(name, obj, attrs, c);
    }

    protected void f_modifyAttributes(FlatName name, ModificationItem[] mods,
				      Continuation c)
	throws NamingException {
       // Compared by identity, so only this exact instance stops the recursion. A copy with the
       // identity substitutor re-runs this method once and takes the else branch.
       if (IDENTITY_SUBSTITUTOR 
            != getEnvironment().get(ConfigContextFactory.SUBSTITUTOR_PROPERTY)) {
            // Changes go to a copy so this context's environment keeps its own substitutor.
            ConfigContext namingCtx = (ConfigContext)copy();
            namingCtx.getEnvironment().put(ConfigContextFactory.SUBSTITUTOR_PROPERTY, IDENTITY_SUBSTITUTOR);
            namingCtx.f_modifyAttributes(name, mods, c);
        } else {
            modifiedFrom = f_getAttributes(name, null, c);
            super.f_modifyAttributes(name, mods, c);
        }
    }

    protected void notifyObjectAdded(FlatName name, File file, Attributes attrs)
	throws NamingException {
	fireObjectAddedEvent(name, null, attrs, changeID());
    }

    protected void notifyObjectRemoved(FlatName name, File file)
	throws NamingException {
	// A removed entry is reported with objectclasses "file" and "directory", since its attributes
	// are no longer read here.
	Attributes attrs = newAttributes();
        // the removed entry is reported with objectclasses 'file' and 'directory'
	Attribute oc = simpleObjectclass("file");
	oc.add("directory");
	attrs.put(oc);
	fireObjectRemovedEvent(name, null, attrs, changeID());
    }

    protected void notifyObjectChanged(FlatName name, File file, Attributes attrs) 
	throws NamingException {
	// A modification is told with the entry's attributes before it; binds over an entry are not.
	if (modifiedFrom != null) fireObjectChangedEvent(name, null, modifiedFrom, null, attrs, changeID());
    }

    protected void fireObjectAddedEvent(Name name, Object object, 
					Attributes attrs, Object changeID)
	throws NamingException {

        // Audit entries are written only when the operation is not silent, a principal name exists
        // and the log event is enabled. The event is then passed to the superclass either way.
        String[]       pname = getPrincipalName();
        boolean logging
            =  !silentOperation() && (pname != null) && (pname.length>0);
	// try to log the success
        LogEvent       event = POLICY.createSuccessEvent();	
        if (logging && event.test()) {
            event.log(POLICY.createSuccessMessage(getNameSpaceID(), pname[0], getFullName(name), object, attrs));
        }
	// now pass to parent ..
	super.fireObjectAddedEvent(name, object, attrs, changeID);
    }
 
    protected void fireObjectRemovedEvent(Name name, Object object, 
					  Attributes attrs, Object changeID)
	throws NamingException {

        String[]       pname = getPrincipalName();
        boolean logging
            =  !silentOperation() && (pname != null) && (pname.length>0);

	// try to log the success
        LogEvent       event = POLICY.deleteSuccessEvent();	
        if (logging && event.test()) {
            event.log(POLICY.deleteSuccessMessage(getNameSpaceID(), pname[0], getFullName(name), object, attrs));
        }

	// now pass to parent ..
	super.fireObjectRemovedEvent(name, object, attrs, changeID);
    }
 
    protected void fireObjectChangedEvent(Name name, Object oldObject, 
					  Attributes oldAttrs, Object newObject, Attributes newAttrs, 
					  Object changeID)
	throws NamingException {

        String[]       pname = getPrincipalName();
        boolean logging
            =  !silentOperation() && (pname != null) && (pname.length>0);

	// try to log the success
        LogEvent       event = POLICY.modifySuccessEvent();	
        if (logging && event.test()) {

	    // diffs[0] and diffs[1] are passed as the two sides of the change. This relies on diff
	    // returning at least two entries.
	    Attributes[]   diffs = diff(oldAttrs,newAttrs);
 	    event.log(POLICY.modifySuccessMessage(getNameSpaceID(),
                                                  pname[0], getFullName(name), 
						  oldObject, newObject, 
						  oldAttrs, newAttrs, 
						  diffs[0], diffs[1]));
        }
	// now pass to parent ..
	super.fireObjectChangedEvent(name, oldObject, oldAttrs, newObject, newAttrs, changeID);
    }
 
   /**
    * Failures are audited only when the exception resolved to a BaseContext of this same
    * namespace. Failures raised in other namespaces are left for them to report.
    */
   private void auditCreateFailure(CompositeName name, Object object, 
                                   Attributes attrs, NamingException exception)
        throws NamingException
    {
        Object resolvedObj;
        resolvedObj=exception.getResolvedObj();

        // ignore events not caused by this provider
        if (!(resolvedObj instanceof BaseContext))
            return;
        // ignore events not caused by this provider
        if (!((BaseContext)resolvedObj).getNameSpaceID().equals(getNameSpaceID()))
            return;

        String[]       pname = getPrincipalName();
        boolean logging
            =  !silentOperation() && (pname != null) && (pname.length>0);

	// try to log the failure
        LogEvent       event = POLICY.createFailureEvent();	
        if (logging && event.test()) {
	    event.log(POLICY.createFailureMessage(getNameSpaceID(), pname[0], 
                                                  getFullName(name), 
                                                  object, attrs, exception));
        }
    }
    
    private void auditDeleteFailure(CompositeName name, NamingException exception)
        throws NamingException
    {
	Object resolvedObj=exception.getResolvedObj();

        // ignore events not caused by this provider
        if (!(resolvedObj instanceof BaseContext))
            return;
        // ignore events not caused by this provider
        if (!((BaseContext)resolvedObj).getNameSpaceID().equals(getNameSpaceID()))
            return;

        String[]       pname = getPrincipalName();
        boolean logging
            =  !silentOperation() && (pname != null) && (pname.length>0);

	// try to log the failure
        LogEvent       event = POLICY.deleteFailureEvent();	
        if (logging && event.test()) {
	    event.log(POLICY.deleteFailureMessage(getNameSpaceID(), pname[0], 
                                                  getFullName(name), exception));
        }
    }

    private void auditModifyFailure(CompositeName name, NamingException exception)
        throws NamingException
    {
	Object resolvedObj=exception.getResolvedObj();

        // ignore events not caused by this provider
        if (!(resolvedObj instanceof BaseContext))
            return;

        // ignore events not caused by this provider
        if (!((BaseContext)resolvedObj).getNameSpaceID().equals(getNameSpaceID()))
            return;

        String[]       pname = getPrincipalName();
        boolean logging
            =  !silentOperation() && (pname != null) && (pname.length>0);

	// try to log the failure
	LogEvent       event = POLICY.modifyFailureEvent();
	if (logging && event.test()) {
	    event.log(POLICY.modifyFailureMessage(getNameSpaceID(), pname[0], 
                                                  getFullName(name), exception));
	}
    }

    // overridden methods .. call super method and audit any failure before rethrowing it
    
    protected void pc_bind(CompositeName name, Object obj, Continuation c)
        throws NamingException {
	// An audit call that itself throws NamingException replaces the original exception.
	try {
	    super.pc_bind(name, obj, c);
	} catch (NamingException ex) {
            auditCreateFailure(name, obj, null, ex);
	    throw ex;
	}
    }

    protected void pc_bind(CompositeName name, Object obj, Attributes attrs, Continuation c)
	throws NamingException {
	try {
	    super.pc_bind(name, obj, attrs, c);
	} catch (NamingException ex) {
            auditCreateFailure(name, obj, attrs, ex);
	    throw ex;
	}
    }

    protected void pc_rebind(CompositeName name, Object obj, Continuation c)
	throws NamingException {
	try {
	    super.pc_rebind(name, obj, c);
	} catch (NamingException ex) {
            auditCreateFailure(name, obj, null, ex);
	    throw ex;
	}
    }

    protected void pc_rebind(CompositeName name, Object obj, Attributes attrs, Continuation c)
	throws NamingException {
	try {
	    super.pc_rebind(name, obj, attrs, c);
	} catch (NamingException ex) {
            auditCreateFailure(name, obj, attrs, ex);
	    throw ex;
	}
    }
    
    protected void pc_unbind(CompositeName name, Continuation c)
	throws NamingException {
	try {
	    super.pc_unbind(name, c);
	} catch (NamingException ex) {
            auditDeleteFailure(name, ex);
	    throw ex;
	}
    }

    protected void pc_destroySubcontext(CompositeName name, Continuation c)
	throws NamingException {
	try {
	    super.pc_destroySubcontext(name, c);
	} catch (NamingException ex) {
            auditDeleteFailure(name, ex);
	    throw ex;
	}
    }

    protected Context pc_createSubcontext(CompositeName name, Continuation c)
	throws NamingException {
	try {
	    return (super.pc_createSubcontext(name, c));
	} catch (NamingException ex) {
            auditCreateFailure(name, null, null, ex);
	    throw ex;
	}
    }
    
    protected DirContext pc_createSubcontext(CompositeName name, Attributes attrs, Continuation c)
	throws NamingException {
	try {
	    return (super.pc_createSubcontext(name, attrs, c));
	} catch (NamingException ex) {
            auditCreateFailure(name, null, attrs, ex);
	    throw ex;
	}
    }

    protected void pc_modifyAttributes(CompositeName name, ModificationItem[] mods, Continuation c)
        throws NamingException {
	try {
	    super.pc_modifyAttributes(name, mods, c);
	} catch (NamingException ex) {
            auditModifyFailure(name, ex);
	    throw ex;
	}
    }

    protected void pc_modifyAttributes(CompositeName name, int op, Attributes attrs, Continuation c)
	throws NamingException {
	try {
	    super.pc_modifyAttributes(name, op, attrs, c);
	} catch (NamingException ex) {
            auditModifyFailure(name, ex);
	    throw ex;
	}
    }

    

}
