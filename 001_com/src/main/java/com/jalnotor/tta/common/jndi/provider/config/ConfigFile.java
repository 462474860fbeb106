package com.jalnotor.tta.common.jndi.provider.config;

import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttribute;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.File;
import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * ConfigFile implements a hierarchical configuration of name/value mappings
 * persisted in a hierarchical set of files.
 *
 * @see PropertyFile
 */
class ConfigFile extends PropertyFile
{
    // objectclass value marking configuration entries
    public final static String OBJECTCLASS_CONFIG = "scottaconfig";

    // actual name of name/value property
    public final static String NAME_ID = 
        charSub("lorranix.config.name", '.', '-');

    // Substitutor instance used by the AttributesWrapper returned from
    // toAttributes to perform attribute value substitution.
    transient Substitutor substitutor;

    String objectclassPrefix;
    
    private static final long serialVersionUID = 8949553032502430482L;       

    public ConfigFile(File file, String objectclassPrefix, Substitutor s, DirContext schema)
	throws IOException {
	super(file, schema,/*autoschema*/false);
        this.substitutor = s;
        this.objectclassPrefix = objectclassPrefix;
    }


    /**
     * Constructs a new instance in which objectclass and substitutor parameters
     * are available.
     */
    public ConfigFile newInstance(String objectclassPrefix, 
	                          Substitutor s,
				  DirContext schema)
    {
        // The prefix and substitutor are set on the clone, but the schema is set on this instance,
        // not on the result.
        ConfigFile result = (ConfigFile)clone();
        result.objectclassPrefix = objectclassPrefix;
        result.substitutor = s;
	setSchema(schema);
        return result;
    }

    /**
     * Translates the properties file into a standard JNDI Attribute object.
     */
    public Attributes   toAttributes(String root[]) 
        throws NamingException {

        // always translate name/value properties to attributes
        Attributes attrs = super.toAttributes(root);
	
        // add the objectclasses <prefix><lorranix.config.name> and scottaconfig
        // if the name/value property is present (it may not be if there is only a fragment)
        String propertyClass = getProperty("lorranix.config.name");
	String property = null;
        if (null != propertyClass) {
            Attribute objClasses = attrs.get(AttributeNames.LCOBJECTCLASS);
            if (null == objClasses) {
                // initialise for a new object-class attribute
                objClasses = new SchemaBasedAttribute(AttributeNames.LCOBJECTCLASS, "top", schema);
                objClasses.add("javaattributisableobject");
            }
	    else {
		objClasses = (Attribute)objClasses.clone(); 
	    }
            // With prefix "scottaconfig" and class "-ssh-startup" this adds
            // "scottaconfig-ssh-startup". A null prefix adds the bare class.
            property = (objectclassPrefix!=null)?(objectclassPrefix+propertyClass):propertyClass;
            objClasses.add(property);
            objClasses.add(OBJECTCLASS_CONFIG);
	    // clone attrs and add the new modified object class to it ..
	    attrs = (Attributes)attrs.clone();
            attrs.put(objClasses);
        }
        // always wrap the attributes in order to perform placeholder substitution on
        // values when they are obtained from the attibutes!
        return new AttributesWrapper(attrs, substitutor);
    }

}
