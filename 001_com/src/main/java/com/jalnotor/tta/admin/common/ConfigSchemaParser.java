/*
 * Finds directory objects whose object class can hold a given attribute, by reading class
 * definitions from the context's schema and then searching the context for objects of those
 * classes. Attribute-to-class lookups are cached in a static map shared by all methods, and
 * config-name results are cached in separate local and global maps. After the first lookup for an
 * attribute, the schema is not read again for it.
 */
package com.jalnotor.tta.admin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ConfigSchemaParser extends LDAPSchemaParser 
{
    /* Constants for Configuration Schema Parsing */
    public static final String ATTRIBUTEDEFINITION = "AttributeDefinition";
    public static final String SCHEMA_TRUE = "TRUE";

    /**
     * Return Vector of the names of objects whose object class holds the
     * given attribute, or an empty Vector if the attribute is not of the
     * desired type.
     */
    public static Vector getObjectContainingAtt(String attr,
                                                DirContext context,
                                                String desiredType)
        throws NamingException
    {
        // Returned empty, not null, when the attribute is not of the desired type.
        Vector objects = new Vector();
        // Create SearchControls for all parsing opeations. 
        SearchControls sc = new SearchControls();
        sc.setReturningObjFlag(true);
        
        // Class names come from the shared cache first; getAttributeTypes fills that cache on a
        // miss, so the type check below always sees parsed types.
        String[] types = (String[])sm_ObjectAttToType.get(attr);
        if (types == null)
        {
            types = getAttributeTypes(attr, context, sc);
        }
        // Check whether this is an attribute of desired type
        if (!isAttributeOfDesiredType(attr,desiredType))
        {        
            return objects;
        }
        
        NamingEnumeration objs;
        for (int i = 0; i < types.length; i++)
        {
            // Null entries are skipped; an object whose classes include two of the types is found
            // by both searches and its name is added twice.
            if (types[i] != null)
            {
                // The search base is the context itself with the default one-level scope, so only
                // direct children of the context are matched.
                objs = context.search("","(objectclass=" + types[i]+")", sc);
                while (objs.hasMore())
                {
                    SearchResult sr = (SearchResult)objs.next();
                    objects.addElement(sr.getName());
                }
            }
        }
        return objects;
    }
    
    /**
     * Uses the cache for local configuration names; the global variant below differs only in the
     * map passed.
     */
    public static Vector getLocalConfigObjectContainingAtt(String attr,
                                                           DirContext context)
        throws NamingException
    {
        return getConfigObjectContainingAtt(attr,context,sm_LocalAttToType);
    }
    public static Vector getGlobalConfigObjectContainingAtt(String attr,
                                                            DirContext context)
        throws NamingException
    {
        
        return getConfigObjectContainingAtt(attr,context,sm_GlobalAttToType);
    }
    private static Vector getConfigObjectContainingAtt(String attr,
                                                       DirContext context,
                                                       Map map)
        throws NamingException
    {
        // A cache hit returns the stored Vector itself, keyed by attribute only, so a later call
        // with a different context gets the first call's names, and changes a caller makes to it
        // show up in later results.
        Vector attributes = (Vector)map.get(attr);
        if (attributes != null)
        {
            return attributes;    
        }
        
        Vector objects = new Vector();
        // Create SearchControls for all parsing opeations. 
        SearchControls sc = new SearchControls();
        sc.setReturningObjFlag(true);
        
        // Unlike getObjectContainingAtt, there is no desired-type filter here: every holding class
        // is searched.
        String[] types = (String[])sm_ObjectAttToType.get(attr);
        if (types == null)
        {
            types = getAttributeTypes(attr, context, sc);    
        }
        
        for (int i = 0; i < types.length; i++)
        {
            NamingEnumeration objs = context.search("","(objectclass=" + types[i]+")", sc);
            while (objs.hasMore())
            {
                SearchResult sr = (SearchResult)objs.next();
                // Determine name to retrieve
                Attributes at = sr.getAttributes();
                // Objects without a lorranix-config-name attribute are left out, and only the
                // first value of that attribute is used.
                Attribute nameAtt = at.get("lorranix-config-name");
                if (nameAtt != null)
                {
                    objects.addElement((String)nameAtt.get(0));
                }
            }
        }
        
        // An empty result is cached too, so the directory is not searched again for that
        // attribute.
        map.put(attr,objects);
        return objects;
    }
    public static boolean isAttributeOfDesiredType (String attrName,String type)
    {
        // Returns true when it cannot decide: either argument is null, or the attribute's classes
        // are not cached yet.
        if ((attrName== null)||(type == null))
        {
            return true;
        }
        String[] types = (String[])sm_ObjectAttToType.get(attrName);
        // If we haven't parsed it, lets' try anyways
        if (types == null)
        {
            return true;
        }
        // Example: cached types {"A","B"} with type "B" returns true; with type "C" the loop ends
        // and false is returned.
        for (int i = 0; i < types.length; i++)
        {
            if (type.equals(types[i]))
            {
                return true;
            }                                                        
        }
        return false;
    }
    private static String[] getAttributeTypes(String attr,                                               
                                              DirContext ctx,
                                              SearchControls sc)
        throws NamingException
    {
        // Classes listing the attribute as optional (MAY) are used, and only when none exists are
        // those listing it as mandatory (MUST) searched. Example: optional in no class and
        // mandatory in X yields {"X"}; optional in Y and mandatory in X yields only {"Y"}.
        DirContext classDefContext = (DirContext)ctx.getSchema("").lookup("ClassDefinition");
        NamingEnumeration objs =  classDefContext.search("","(MAY="+attr+")",sc);
        if (! objs.hasMore())
        {
            objs =  classDefContext.search("","(MUST="+attr+")",sc);
        }
        List typesList = new ArrayList();
        while (objs.hasMore())
        {
            SearchResult sr = (SearchResult)objs.next();
            typesList.add(sr.getName());                                            
        }
        String[] types = new String[typesList.size()];
        typesList.toArray(types);
        // Cached even when empty, which makes getObjectContainingAtt search nothing and return an
        // empty Vector for that attribute.
        sm_ObjectAttToType.put(attr,types);
        return types;
    }

    /**
     * Static caches shared by all callers for the life of the class; nothing here removes entries.
     * The first maps attribute names to holding class names, the other two map them to config-name
     * Vectors.
     */
    private static final Map sm_ObjectAttToType = new HashMap();
    private static final Map sm_LocalAttToType = new HashMap();
    private static final Map sm_GlobalAttToType = new HashMap();
}
