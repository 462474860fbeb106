/*
 * Holds server configuration as key/value tables and answers typed lookups against them. The
 * constructor drops system-prefixed and junk keys from the supplied table and seeds the working,
 * default and TFN tables from what remains. setLoadedProperties later rebuilds the working table
 * as the defaults overlaid by loaded values, then recomputes the TFN table and merges back entries
 * added with addTFNProperty. Every typed getter goes through getValue, which tries scoped names
 * from most to least specific before asking a fallback config. Setters write only into the working
 * table, under the composed scoped name. Change listeners and directory search always throw.
 */
package com.jalnotor.tta.common.config;

import com.jalnotor.cid.common.util.EasyCloneHashtable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Keeps three views of the configuration: properties (defaults overlaid with loaded values),
 * defaults, and tfn, which is properties filtered of junk and of most lorranix.config keys, plus
 * anything added through addTFNProperty.
 */
public abstract class BaseServerConfig implements IServerConfig
{

    /**
     * Read by every getter and written by setValue. It is rebuilt from defaults plus loaded values
     * on each setLoadedProperties, so entries written through setValue are lost at the next load.
     */
    protected Hashtable properties;
    /**
     * Base layer copied into properties on each load; getDefaultProperties hands out clones of it.
     */
    protected Hashtable defaults;

    /**
     * Clone of the table last passed to setLoadedProperties; null until the first load.
     */
    protected Hashtable loaded;
    protected Hashtable tfn;
    /**
     * Remembers addTFNProperty entries so that setLoadedProperties can merge them back after it
     * rebuilds tfn.
     */
    protected Hashtable tfnAdditional;

    /**
     * Asked by the three-argument getValue only when no scoped name gives a value; null turns the
     * fallback off.
     */
    protected IServerConfig fallbackDefaults;
    
    
    /**
     * The argument is only read. The filtered result becomes properties, and defaults and tfn are
     * cloned from it, so all three start with the same keys before tfn is filtered further.
     */
    public BaseServerConfig(Hashtable defaults)
    {
        // Remove any system properties
        Hashtable htProperties = new Hashtable();
        Enumeration propertyNames = defaults.keys();
        while (propertyNames.hasMoreElements())
        {
            boolean addToList = true;
            String name = (String)propertyNames.nextElement();
            
            // Filter any system properties out of the list
            for (String notMember : SYSTEM_LIST)
            {
                // Prefix match, so "user.home" and "os.name" are dropped because they start with
                // "user." and "os.".
                if (name.startsWith(notMember))
                {
                    addToList = false;
                    break;
                }
            }
            // If we should add to the list, then make sure it isn't one of the junk properties
            if (addToList)
            {
                for (String junkProp : JUNK_LIST)
                {
                    // Exact match only: "debug.default.file" is dropped, but a longer key that
                    // merely starts with it is kept.
                    if (name.equals(junkProp))
                    {
                        addToList = false;
                        break;
                    }
                }
            }
            if (addToList)
            {
                htProperties.put(name, defaults.get(name));
            }
        }

        
        // Using an 'EasyCloneHashtable' here allows us to simply do
        // "properties.clone()" and get the same "EasyCloneHashtable" type.
        properties = EasyCloneHashtable.getECHTclone(htProperties);
        
        // Cloned from the filtered table, not from the constructor argument, so defaults never
        // holds system or junk keys.
        this.defaults = (Hashtable) properties.clone();
        
        tfnAdditional = new Hashtable();
        // Filtered on a clone because removeUnwantedTFNProperties deletes keys from the table it
        // is given; passing properties itself would strip those keys from the working view too.
        tfn = (Hashtable) properties.clone();
        tfn = removeUnwantedTFNProperties(tfn);
    }
    
    /**
     * Remove unwanted properties from the TFN Hashtable
     * @param htProperties the table to filter; rejected keys are removed from it
     * @return a new table holding the remaining properties
     */
    Hashtable removeUnwantedTFNProperties(Hashtable htProperties)
    {
        // Rejects a key when it equals a JUNK_LIST entry, or when it starts with "lorranix.config"
        // and is not in SPECIAL_TFN_KEYS. For example, "lorranix.config.host.dns.peer" is kept,
        // "lorranix.config.other" is removed, and "server.port" is kept. Keys must be Strings, or
        // the cast fails.
        EasyCloneHashtable newProperties = null;
        // Locks the argument so that code synchronizing on the same table cannot change it between
        // the scan, the removals and the copy.
        synchronized (htProperties)
        {
            // Rejected keys are only collected here and removed after the scan, so the table is
            // not changed while its key Enumeration is in use.
            List<String> rej = new ArrayList<String>();
            Enumeration propertyNames = htProperties.keys();
            while (propertyNames.hasMoreElements())
            {
                String key = (String)propertyNames.nextElement();
                boolean found = false;
                // Filter any junk properties
                for (String junkProp : JUNK_LIST)
                {
                    if (key.equals(junkProp))
                    {
                        rej.add(key);
                        found = true;
                        break;
                    }
                }
                // Continue if keys were handled
                if (found)
                {
                    // A junk key has already been rejected, so the lorranix.config check is
                    // skipped for it.
                    continue;
                }
                // Check for lorranix.config values
                if (key.startsWith("lorranix.config"))
                {
                    // Set when the lorranix.config key is one of the SPECIAL_TFN_KEYS that must
                    // survive.
                    boolean checkValueExists = false;
                    // Allow the special_tfn list through
                    for (int ndx = SPECIAL_TFN_KEYS.length-1; ndx >= 0 ; ndx--)
                    {
                        if (key.equals(SPECIAL_TFN_KEYS[ndx]))
                        {
                            checkValueExists = true;
                            break;
                        }
                    }
                    if (checkValueExists)
                    {
                        continue;
                    }
                    // Filter all other lorranix.config values
                    rej.add(key);
                }
            }
            // Filter rejected keys
            for (String curKey : rej)
            {
                htProperties.remove(curKey);
            }
            // Copy into a new table that is returned.
            newProperties = new EasyCloneHashtable((int) (htProperties.size()*1.5));
            Enumeration en = htProperties.keys();
            while (en.hasMoreElements())
            {
                Object key = en.nextElement();
                newProperties.put(key, htProperties.get(key));
            }
        }
        // A fresh EasyCloneHashtable, so later clone() calls on tfn keep that type.
        return newProperties;
    }
    
    
    
    protected Hashtable getDefaultProperties()
    {
        // A shallow copy: callers can add or remove keys without touching defaults, but the value
        // objects are shared.
        return (Hashtable) defaults.clone();
    }    
    
    protected void setDefaultProperties(Hashtable newDefaults)
    {
        // Does not rebuild properties or tfn, and unlike the constructor applies no system or junk
        // filtering; the new defaults take effect at the next setLoadedProperties.
        defaults = EasyCloneHashtable.getECHTclone(newDefaults);
    }
    
    /**
     * Loaded values override defaults key by key. For example, defaults {a=1, b=2} with loaded
     * {b=3} give properties {a=1, b=3}. The method holds this object's lock, and it also locks the
     * argument while cloning and reading it.
     */
    protected synchronized void setLoadedProperties(Hashtable newProperties)
    {
        synchronized (newProperties)
        {
            loaded = (Hashtable) newProperties.clone();
            
            properties = (Hashtable) defaults.clone();

            Enumeration names = newProperties.keys();
            while ( names.hasMoreElements() )
            {
                Object key = names.nextElement();
                properties.put(key, newProperties.get(key));
            }
        }
        // Cloned so that the filtering below cannot remove keys from properties.
        tfn = (Hashtable) properties.clone();
        
        // The tfn value may have had items manually added through the 'add TFN property'
        // method.  We add any values which are not in the current set of TFN properties
        Enumeration names = tfnAdditional.keys();
        while ( names.hasMoreElements() )
        {
            Object key = names.nextElement();
            // A key already present from defaults or loaded values keeps that value, not the added
            // one. Added entries still pass through the filter below, so junk keys and non-special
            // lorranix.config keys are dropped again here.
            if (!tfn.containsKey(key))
            {
                tfn.put(key, tfnAdditional.get(key));
            }
        }
        
        tfn = removeUnwantedTFNProperties(tfn);
    }
    
    /**
     * Shallow copy, so callers cannot change the working table through the result.
     */
    public synchronized Hashtable getAllProperties() throws ConfigException
    {
        // Using an 'EasyCloneHashtable' here allows us to simply do
        // "properties.clone()" and get the same "EasyCloneHashtable" type.
        return (Hashtable)properties.clone();
    }

    public synchronized Hashtable getTFNProperties() throws ConfigException
    {
        return (Hashtable)tfn.clone();
    }
    
    
    /**
     * Goes into tfn at once without filtering, and is also remembered in tfnAdditional so it
     * survives reloads. Returns the previous tfn value, or null if there was none.
     */
    public synchronized Object addTFNProperty(String key, Object value)
    {
        tfnAdditional.put(key, value);
        return tfn.put(key, value);
    }

    
    public void setDefaultConfig(IServerConfig config)
    {
    	fallbackDefaults = config;
    }

    
    /**
     * Exact-key lookup with no scope expansion and no fallback.
     */
    public Object getValue(String key)
    {
        return properties.get(key);
    }

    
    /**
     * Candidates run from most to least specific. For fullname "port", scope "server" and relscope
     * "peer", the names tried are "server.peer.port", then "server.port", then "port". A null
     * fullname returns null at once.
     */
    public Object getValue(String fullname, String scope, String relscope)
    {
        String[] nameLookups;
        Object value = null;
        String name;
        if ( fullname == null )
        {
            return value;
        }
        int i = 0;
        if ( relscope != null )
        {
            nameLookups = new String[3];
            name = scope + "." + relscope + "."
                    + fullname;
            nameLookups[i++] = name;

            name = scope + "." + fullname;
            nameLookups[i++] = name;

            name = fullname;
            nameLookups[i++] = name;
        }
        else
        {
            nameLookups = new String[2];
            name = scope + "." + fullname;
            nameLookups[i++] = name;

            name = fullname;
            nameLookups[i++] = name;
        }
        // Use the most specific name that has a value
        i = 0;
        // Stops at the first candidate that has a non-null value.
        while ( (value == null) && (i < nameLookups.length) )
        {
            value = properties.get(nameLookups[i++]);
        }
        if ( value == null && fallbackDefaults != null )
        {
        	// The fallback gets the unscoped parts, not the composed names, and does its own
        	// lookup.
        	value = fallbackDefaults.getDefaultValue( fullname, scope, relscope );
        }
        return value;
    }

    
    /**
     * Always null here, so an instance used as another config's fallback adds nothing unless a
     * subclass overrides this method.
     */
    public Object getDefaultValue(String fullname, String scope, String relscope)
    {
    	return null;
    }


    public Integer getIntValue(String fullname, String scope)
    {
        return getIntValue(fullname, scope, null);
    }

    
    /**
     * An Integer value is returned as is; anything else is parsed from toString. For example,
     * "8080" gives 8080, while "80a", "" or " 80" raise NumberFormatException and give null.
     */
    public Integer getIntValue(String fullname, String scope, String relscope)
    {
        Integer intValue;
        try
        {
            Object value = getValue(fullname, scope, relscope);
            if ( value == null )
            {
                return null;
            }
            if ( value instanceof Integer )
            {
                intValue = (Integer) value;
            }
            else
            {
                intValue = Integer.valueOf(value.toString());
            }
        }
        catch (NumberFormatException e)
        {
            intValue = null;
        }
        return intValue;
    }

    
    public String getStringValue(String fullname, String scope)
    {
        return getStringValue(fullname, scope, null);
    }


    public String getStringValue(String fullname, String scope, String relscope)
    {
        String string;
        Object value = getValue(fullname, scope, relscope);
        if ( value == null )
        {
            string = null;
        }
        else
        {
            string = value.toString();
        }
        return string;
    }


    /**
     * A stored array is returned as the same array object, not a copy; a single value is wrapped,
     * so "a" gives a one-element array holding "a".
     */
    public Object[] getArrayValue(String fullname, String scope, String relscope)
    {
    	Object value = getValue(fullname, scope, relscope);
        if ( value == null )
        {
            return null;
        }
        if ( value instanceof Object[] )
        {
            return (Object[]) value;
        }
        Object[] result = new Object[1];
        result[0] = value;
        return result;
    }


    public String[] getStringArrayValue(String fullname, String scope)
    {
        return getStringArrayValue(fullname, scope, null);
    }


    /**
     * Every element must be a String, or the cast throws ClassCastException.
     */
    public String[] getStringArrayValue(String fullname, String scope, String relscope)
    {
        Object[] values = getArrayValue(fullname, scope, relscope);
        if ( values == null )
        {
            return null;
        }
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; ++i)
        {
            strings[i] = (String) values[i];
        }
        return strings;
    }


    public Boolean getBooleanValue(String fullname, String scope)
    {
        return getBooleanValue(fullname, scope, null);
    }


    /**
     * Only the first character decides. "yes", "True" and "1" give TRUE; "no", "2" and "" give
     * FALSE; a missing value gives null.
     */
    public Boolean getBooleanValue(String fullname, String scope, String relscope)
    {
        Boolean bool;
        Object o = getValue(fullname, scope, relscope);
        if ( o == null )
        {
            bool = null;
        }
        else if ( o instanceof Boolean )
        {
            bool = (Boolean) o;
        }
        else
        {
            String s = o.toString();
            if ( s.length() == 0 )
            {
                bool = Boolean.FALSE;
            }
            else if ( "yYtT1".indexOf(s.charAt(0)) >= 0 )
            {
                bool = Boolean.TRUE;
            }
            else
            {
                bool = Boolean.FALSE;
            }
        }
        return bool;
    }

    
    /**
     * Unlike getBooleanValue, an unrecognised value gives null. "Yes" gives TRUE, "0" gives FALSE,
     * and "maybe" or "" give null, because both patterns need at least one character.
     */
    public Boolean getBooleanValueIfValid(String fullname, String scope, String relscope)
    {
        Boolean bool;
        Object o = getValue(fullname, scope, relscope);
        if ( o == null )
        {
            bool = null;
        }
        else if ( o instanceof Boolean )
        {
            bool = (Boolean) o;
        }
        else
        {
            String s = o.toString();
            // allow true/false or yes/no or y/n
            if( s.matches( "^[yYtT1].*" )) //$NON-NLS-1$
            {
            	bool = Boolean.TRUE;
            }
            else if( s.matches( "^[nNfF0].*" )) //$NON-NLS-1$
            {
            	bool = Boolean.FALSE;
            }
            else
            {
            	bool = null;
            }
        }
        return bool;
    }



    /**
     * Writes only to properties, not to tfn or defaults, under the name built by getFullName, and
     * returns that name.
     */
    public String setValue(String value, String fullname, String scope, String relscope)
    {
        String name;
        name = getFullName(fullname, scope, relscope);

        properties.put(name, value);

        return name;
    }


    /**
     * Builds the same name as getValue's most specific candidate. For example, "port", "server"
     * and null give "server.port"; a null fullname gives null.
     */
    public String getFullName(String fullname, String scope, String relscope)
    {
        String name;
        if ( fullname == null )
        {
            return null;
        }
        if ( relscope != null )
        {
            name = scope + "." + relscope + "." + fullname;

        }
        else
        {
            name = scope + "." + fullname;
        }
        return name;
    }
    

    public void setValues(String[] fullnames, String[] values, String scope, String relscope)
    {
        // Nothing is written when the arrays are empty or differ in length; null arrays throw
        // NullPointerException.
        if ( fullnames.length <= 0 || fullnames.length != values.length )
        {
            return;
        }
        for (int i = 0; i < fullnames.length; ++i)
        {
            setValue(fullnames[i], values[i], scope, relscope);
        }
    }


    public String setStringValue(String value, String fullname, String scope)
    {
        return setStringValue(value, fullname, scope, null);
    }


    public String setStringValue(String value, String fullname, String scope, String relscope)
    {
        return setValue(value, fullname, scope, relscope);
    }


    public String setIntValue(Integer value, String fullname, String scope)
    {
        return setIntValue(value, fullname, scope, null);
    }


    public String setIntValue(Integer value, String fullname, String scope, String relscope)
    {
        // Stored as a decimal string, so getIntValue parses it back. A null value throws
        // NullPointerException.
        return setValue(value.toString(), fullname, scope, relscope);
    }


    // --------------------------------------------
    // interface extensions
    // --------------------------------------------
    public void addConfigChangeListener(ConfigChangeListener listener) throws
            ConfigException
    {
        // Thrown unconditionally: this class keeps no listener list, so it never delivers change
        // events.
        throw new ConfigException("Config events not supported.");
    }


    public void removeConfigChangeListener(ConfigChangeListener listener) throws
            ConfigException
    {
        throw new ConfigException("Config events not supported.");
    }


    public NamingEnumeration search(String filter) throws NamingException
    {
        // Both search overloads always throw this NamingException subclass.
        throw new OperationNotSupportedException( "This is DefaultServerConfig." );
    }


    public NamingEnumeration search(String filter, Object[] filterArgs) throws NamingException
    {
        throw new OperationNotSupportedException( "This is DefaultServerConfig." );
    }
    
    
    
    // The system list is a list of prefixes of system property names
    // that are not put into the properties.
    private static final String[] SYSTEM_LIST = {
        "file.",
        "java.awt",
        "java.class.",
        "java.endorsed",
        "java.ext",
        "java.home",
        "java.io.tmpdir",
        "java.library",
        "java.protocol",
        "java.runtime",
        "java.specification",
        "java.vendor",
        "java.version",
        "java.vm",
        "line.",
        "os.",
        "path.",
        "sun.",
        "sys.",
        "user.",
    };
    
    /** JUNK_LIST is a list of junk properties to look for */
    private static final String[] JUNK_LIST = {
        "com.jalnotor.arch.full",
        "com.jalnotor.arch.system",
        "com.jalnotor.arch.version",
        "com.jalnotor.cid.xml.pkgs",
        "com.jalnotor.tta.admin.auth.IS_PRIVILEGED",
        "com.jalnotor.tta.admin.auth.IS_ROOT",
        "com.jalnotor.tta.admin.peid",
        "com.jalnotor.tta.common.connection.josi.address.bind",
        "com.jalnotor.tta.common.config.events",
        "com.jalnotor.tta.config.getsessions.status.timeout",
        "com.jalnotor.tta.config.notresponding.status.timeout",
        "debug.default.file",
        "java.naming.webcache.provider.ignoreProtocol",
        "java.naming.webcache.provider.ignorePort",
    };
    
    // lorranix.config keys that are kept in the TFN properties
    static final String[] SPECIAL_TFN_KEYS = new String[]
    {
       "lorranix.config.passcache.cryptkey",              // crypt key
       "lorranix.config.host.dns.peer",                   // server-specific 
       "lorranix.config.host.dns.master",                 // master host name
       "lorranix.config.placeholder.%%PEERPORT%%",        // our placeholder values
       "lorranix.config.placeholder.%%PEERHOST%%",
       "lorranix.config.placeholder.%%REMOTEHOST%%",
       "lorranix.config.server.servertfnprefix"           // prefix for some server config keys
    }; 
}
