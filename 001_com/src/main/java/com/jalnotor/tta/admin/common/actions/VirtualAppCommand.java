package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCToolkit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.NoSuchAttributeException;

/**
 * Manage Virtual Application Command
 * Use this command to add and remove virtual application mappings.
 *
 */
public class VirtualAppCommand extends BaseCommand
{
    /** the default resource */
    public final static String DEFAULT   = "default";
    /** create operation */
    public final static String CREATE  = "create";
    /** add a mapping operation */
    public final static String ADD_MAPPING = "add_mapping";
    /** remove a mapping operation */
    public final static String REMOVE_MAPPING = "remove_mapping";

    /**
     * Main public method.
     * @throws Exception
     */
    public void execute() throws Exception {
        // An unknown operation type does nothing; a null optype throws NullPointerException.
        if (optype.equals(CREATE)) 
        {
            createVirtualApplication();
        }
        else if (optype.equals(ADD_MAPPING))
        {
            addMapping();
        }
        else if (optype.equals(REMOVE_MAPPING))
        {
            removeMapping();
        }
    }
    
    /**
     * Create a new Virtual Application object
     * 
     * @throws NamingException
     */
    private void createVirtualApplication() throws NamingException
    {
        BasicAttributes attrs = new BasicAttributes();
        attrs.put(new BasicAttribute("objectClass".toLowerCase(),
            "scottavirtualapplication"));

        Attribute mappingAtt = new BasicAttribute("mapping");
        Iterator<String> mit = mappings.iterator();
        while(mit.hasNext())
        {
            String map = mit.next();
            // Every mapping must name an object that can be looked up before the new object is
            // created.
            verifyMapping(map);
            mappingAtt.add(map);
        }
        attrs.put(mappingAtt);

        makeAttributes();
        Attribute attr = this.attributes.get("description");
        if (attr != null) 
        {
            attrs.put(attr);
        }
        attr = this.attributes.get("sgdcustomlaunchcontrols");
        if (attr != null) 
        {
            attrs.put(attr);
        }
        // If no icon is given, the default icon for virtual applications is taken from the
        // attribute bundle.
        setIcon(attrs);

        ctx.createSubcontext(dn, attrs);        
    }
    
    /**
     * Add Mappings to a Virtual Application Object.
     * 
     * @throws NamingException
     */
    private void addMapping() throws NamingException
    {
        Attribute mappingAtt = new BasicAttribute("mapping");
        
        Attribute oldMappings = getCurrentMappings();
        // Holds only the type part (before '=') of each existing mapping, so only one mapping per
        // type is allowed.
        ArrayList<String> types = new ArrayList<String>(oldMappings.size());
        NamingEnumeration it = oldMappings.getAll();
        while (it.hasMore())
        {
            types.add(getType(it.next().toString()));
        }
        
        // Secondary check for case where duplicates are in 'mappings' list
        ArrayList<String> adding = new ArrayList<String>();
        
        Iterator<String> mit = mappings.iterator();
        while(mit.hasNext())
        {
            String map = mit.next();
            String mtype = verifyMapping(types, map);
            if (adding.contains(mtype))
            {
                // The type is already being added in this same request.
                throw new InvalidAttributesException(mtype);
            }
            adding.add(mtype);
            mappingAtt.add(map);
        }

        BasicAttributes attrs = new BasicAttributes();
        attrs.put(mappingAtt);
        
        ctx.modifyAttributes(dn, DirContext.ADD_ATTRIBUTE, attrs);        
    }
    
    /**
     * Remove Mappings from a Virtual Application Object.
     * 
     * @throws NamingException
     */
    private void removeMapping() throws NamingException
    {
        Attribute mappingAtt = new BasicAttribute("mapping");
        
        Attribute oldMappings = getCurrentMappings();
        
        NamingEnumeration it = oldMappings.getAll();
        while (it.hasMore())
        {
            String m = it.next().toString();
            String type = getType(m);
            if (mappings.contains(type))
            {
                // Mappings are removed by type: the supplied list holds type names, and each
                // existing mapping of that type is removed.
                mappingAtt.add(m);                
            }
        }
        if (mappingAtt.size() == 0)
        {
            // Fails when none of the supplied types matches an existing mapping.
            throw new AttributeModificationException(
                "Invalid mapping types supplied");
        }
        BasicAttributes attrs = new BasicAttributes();
        attrs.put(mappingAtt);

        ctx.modifyAttributes(dn, DirContext.REMOVE_ATTRIBUTE, attrs);        
    }
    
    /**
     * Get Existing Application Mappings or a new empty list.
     * 
     * @return Attribute containing mappings
     * @throws NamingException
     */
    private Attribute getCurrentMappings() throws NamingException
    {
        Attribute attr = null;
        try
        {
            DirContext obj = (DirContext) ctx.lookup(dn);
            try
            {
                attr = obj.getAttributes("").get("mapping");
            }
            finally
            {
                obj.close();
            }
        }
        catch (NamingException ex)
        {
        
        }
        if (attr == null)
        {
            // When the object or its mapping attribute cannot be read, an empty attribute is
            // returned, so there are no existing types.
            attr = new BasicAttribute("mapping");
        }
        return attr;
    }
    
    /**
     * Verify that the mapping exists for the new type and that a mapping does 
     * not exist for that type on an object.
     * 
     * @param map
     * @throws NamingException
     */
    private String verifyMapping(String map) throws NamingException
    {
        return verifyMapping(null, map);
    }
    
    /**
     * Verify that the mapping exists for the new type and that a mapping does 
     * not exist for that type on an object.
     * 
     * @param map
     * @throws NamingException
     */
    private String verifyMapping(ArrayList<String> types, String map)
    throws NamingException
    {
        if (map.indexOf("=") < 0)
        {
            throw new NoSuchAttributeException(map);
        }
        String type = getType(map);
        // A mapping is "type=name"; for "a=b/c" the type is "a" and the name "b/c".
        String name = map.substring(type.length() + 1, map.length());
        if ((types != null) && (types.contains(type)))
        {
            // An object may hold only one mapping per type.
            throw new InvalidAttributesException(type);
        }
        DirContext toc = null;
        try
        {
            toc = getObjCtx(name);
            toc.close();
        }
        catch (NameNotFoundException ex)
        {
            // Only a name that is not found rejects the mapping; other lookup failures are
            // ignored.
            throw new NoSuchAttributeException(name);
        }
        catch (NamingException ex)
        {
        }
        return type;
    }
    
    /**
     * Get the naming context for the given name. If the name does not
     * start with the path to _ens, it is looked up relative to _ens.
     * 
     * @param name
     * @return DirContext
     * @throws NamingException
     */
    private DirContext getObjCtx(String name) throws NamingException
    {
        DirContext toc = null;
    
        // A relative name is looked up under ".../_ens"; a full ".../_ens" path is used as given.
        if (!name.startsWith(".../_ens"))
        {
            DirContext ens = (DirContext) ctx.lookup(".../_ens");
            try
            {
                toc = (DirContext) ens.lookup(name);
            }
            finally
            {
                ens.close();
            }
        }
        else
        {
            toc = (DirContext) ctx.lookup(name);
        }

        return toc;
    }


    /**
     * Returns a string containing the type of a mapping
     * 
     * @param map
     * @return String containing type
     */
    private String getType(String map)
    {
        // A mapping without '=' makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        return map.substring(0, map.indexOf("="));
    }
    
    /**
     * Ensures that an icon is set for the object.
     */
    private void setIcon(Attributes attrs)
    {
        Attribute attribute = this.attributes.get("scottaicon");
        if (attribute == null)
        {
            ResourceBundle bundle =
                CCToolkit.getCCResource().getAttributeBundle();
            StringBuilder key = new StringBuilder("scottaicon");
            key.append(".");
            key.append(DEFAULT);
            key.append("_");
            key.append("tta_virtualapplication");
            attribute = 
                new BasicAttribute("scottaicon", bundle.getString(key.toString()));
        }
        attrs.put(attribute);
    }
}
