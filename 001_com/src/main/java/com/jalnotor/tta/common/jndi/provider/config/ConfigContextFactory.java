package com.jalnotor.tta.common.jndi.provider.config;

import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.jndi.provider.properties.RefPropertyFileContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * The ConfigContextFactory class provides methods that a JNDI provider will 
 * used in order to return contexts that represent a hierarchical service 
 * for server side configuration.
 */
public class ConfigContextFactory extends RefPropertyFileContextFactory
{

    private static final int     INITIAL_SIZE = 512;
    private static HashMap<File,PropertyFile> files 
                            = new HashMap<File,PropertyFile>(INITIAL_SIZE);

    public final static String SUBSTITUTOR_PROPERTY = "java.naming.config.substitutor";
    public final static String DEFAULT_SUBSTITUTOR_PREFIX = "lorranix.config.placeholder";
    public final static String OBJECTCLASS_PROPERTY = "lorranix.config.name"; 
    public final static String OBJECTCLASS_PREFIX_PROPERTY = "java.naming.config.objectclass.prefix";


    /**
     * Returns a new instance of a context that represents a manageable set of
     * configuration parameters. This method is called either directly (with
     * all parameters <code>null</code>) or by the JNDI framework (with actual
     * parameters).
     *
     * @param obj      the object containing the naming information
     * @param name     the name of this object in the namespace
     * @param ctx      the context within which the object exist
     * @param env      the environment hashtable
     * @return the context.
     */
    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env)
        throws Exception
    {
        if (env==null) {
            return null;
        }
        
        // The environment is cloned before the default prefix is added, so the caller's hashtable
        // is not changed.
        if (!env.containsKey(OBJECTCLASS_PREFIX_PROPERTY)) {
            // need a copy of the hashtable in order to safely add 
            // the prefix ... 
            env = (Hashtable)env.clone();
            env.put(OBJECTCLASS_PREFIX_PROPERTY,
                    ConfigFile.OBJECTCLASS_CONFIG);
        }

        // A call with everything null except env returns the root context, built over an
        // environment that always carries a substitutor.
        if ((obj == null) && (name == null) && (ctx == null) && (env != null))
            return new ConfigContext(getInitialEnvironment(env), null, null, null);
        else if ((obj != null) && (obj instanceof File) && 
                 (ctx != null) && (ctx instanceof ConfigContext) &&
                 (name != null) && (name instanceof FlatName)) {
            // An empty FlatName returns a copy of the given context rather than a new subcontext.
            if (name.isEmpty()) {
                return new ConfigContext((ConfigContext)ctx);
            } else {
                File dir = (File)obj;
                // A name pointing to a File that is not a directory falls through to the
                // superclass factory.
                if (dir.isDirectory()) {
                    return new ConfigContext(env, (ConfigContext)ctx, 
                                             name.get(0), (File)obj);
                }
            }
        }
        if ((obj != null) && (obj instanceof PropertyFile) && 
                   (ctx != null) && (ctx instanceof ConfigContext) &&
                   (name != null) && name.isEmpty()) {
	    return new ConfigContext((ConfigContext)ctx);
        }
        
        // override to add config tree substitution of property values
        obj=super.getObjectInstance(obj, name, ctx, env); 
	// Property files from the superclass are rebuilt so they carry this environment's prefix and
	// substitutor.
	if ( (obj != null) && obj instanceof ConfigFile) {
            ConfigFile file = (ConfigFile)obj;
            String     prefix
                = (String)env.get(OBJECTCLASS_PREFIX_PROPERTY);
            // rebuild the file using the objectclass prefix and substitutor ...
            Substitutor   substitutor
                = (Substitutor)env.get(SUBSTITUTOR_PROPERTY);
            return file.newInstance(prefix, substitutor, file.getSchema());
        }
	
	return obj;
    }

    /**
     * Gets the initial environment for a ConfigContext, adding a default
     * substitutor if the environment does not already contain one.
     *
     * @param env the environment.
     * @return the initial environment to construct an initial context with.
     * @throws NamingException if the default substitutor cannot be created.
     */
    protected Hashtable getInitialEnvironment(Hashtable env)
        throws NamingException
    {
        // An environment that already has a substitutor is returned as is, not copied.
        if (env.containsKey(SUBSTITUTOR_PROPERTY)) {
            return (env);
        }
        // Clone the environment hashtable before changing anything!
        Hashtable newEnv = (Hashtable)(env.clone());
        // Add the substitutor to the cloned environment
        Substitutor   subs
            = new DefaultSubstitutor(newEnv, DEFAULT_SUBSTITUTOR_PREFIX);
        newEnv.put(SUBSTITUTOR_PROPERTY, subs);
        return (newEnv);
    }

    /**
     * The file cache is static, so every factory instance shares one table of loaded property
     * files.
     */
    protected HashMap<File,PropertyFile> getFileTable()
    {
        return files;
    }

}
