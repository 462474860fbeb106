package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.jndi.provider.schema.ISchemaConstantsEnum;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.ObjectResourceBundle;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;

public class CreateCommand extends BaseCommand {
    
  private static final String DEFAULT = "default";
    
  public void execute() throws Exception {

    makeAttributes();
    removeEmptyAtts();
    // The objectclass must be set before setDefaults, which derives the attribute list from it.
    attributes.put( CreateCommand.setObjectClassAttribute(scottaobjecttype) );
      
    // Defaults are filled in only for attributes still absent after empty ones were removed.
    setDefaults();
      
    // If the object has a bundle derived from the TTA object 
    // base class and its DN prefix is not the same as the default
    // DN prefix in the RDN of the object name, set the prefix attribute.
    setPrefix(scottaobjecttype);
    
    addAuthToContext(ctx);
      
    // Authentication is added just before the write, after all attributes are settled.
    ctx.createSubcontext( dn, attributes );
  }
  
  /**
   * Remove atts that have no value or an empty string value
   */
  protected void removeEmptyAtts() throws NamingException {
    NamingEnumeration ne = attributes.getAll();
    while( ne.hasMoreElements() ) {
      Attribute a = (Attribute)ne.nextElement();
      // A first value that is not a String throws ClassCastException here.
      if ( a.size() == 0 || ((String)a.get(0)).equals("") ) {
        attributes.remove( a.getID() );
      }
    }
  }
  
  
  /**
   * Sets the prefix for an object from the CCResourceBundles
   * @param objectName Full name of an object
   */
  protected void setPrefix( String objectName ) {

    if ( objectName == null ) {
      return;
    }

    ObjectResourceBundle ttaObjectBundle = CCToolkit.getCCResource().getTTAObjectBundle(objectName);
    if ( ttaObjectBundle == null ) {
      return;
    }
      
    String rdntoset = ttaObjectBundle.getNewObjectDN();
   
    String rdntomatch = rdntoset;
    // A DN prefix like "cn=" is matched as the attribute name "cn".
    if ( rdntoset.endsWith("=") ) {
        rdntomatch = rdntoset.substring( 0, rdntoset.length()-1 );
    }
   
    
    Name dname = this.dn;
    // Uses the last component of dn as the RDN.
    String fullRdn = dname.get(dname.size()-1);
    
    // When the RDN has another prefix, its value after "=" is stored under the bundle's attribute,
    // e.g. "ou=x" with prefix "cn=" sets cn to "x".
    if ( !fullRdn.startsWith( rdntoset ) ) {
      int equals = fullRdn.indexOf("=");
      if ( equals > -1 ) {
        String defaultName = fullRdn.substring( equals + 1, fullRdn.length());
        attributes.put( rdntomatch, defaultName );
      }
    }
      
  } 
  
  /**
   * Set any attributes that have default values, and are absent from the attributes collection
   */
  protected void setDefaults()  {
      
    // force an inversion of the schema
    Vector attributeNames = getObjectAttributes( attributes.get(OBJECTCLASS) );

    if ( attributeNames != null ) {
    
      ISchemaConstantsEnum isce;
    
      Enumeration e = attributeNames.elements();
      while( e.hasMoreElements() ) {
        String attributeName = (String)e.nextElement();
            
        // no defaults for these naming attributes
        isce = ISchemaConstantsEnum.getEnum(attributeName);
        // Naming attributes come from the DN, so they never get defaults.
        if ( (isce == ISchemaConstantsEnum.O) ||
             (isce == ISchemaConstantsEnum.OU) ||
             (isce == ISchemaConstantsEnum.CN) ) {

            // do nothing
        } else if ( attributes.get(attributeName) == null ){
          String value = getAttributeDefault(attributeName);
          if ((value != null) && value.length() != 0) {
            attributes.put(attributeName, value);
          }
        }
        
      }
    }

  }
    
  /**
   * Return an Attribute for the following objectclass
   * @param objectName Full name of object (e.g. com.jalnotor.tta.defaultobject)
   * @return A BasicAttribute containing the most derived type and any auxiliary classes
   */
  protected static Attribute setObjectClassAttribute( String objectName ) {
        
    if ( objectName == null ) {
      return null;
    }
        
    ObjectResourceBundle ttaObjectBundle = CCToolkit.getCCResource().getTTAObjectBundle(objectName);
    // The objectclass lists the most derived type first, then any auxiliary classes.
    Attribute ocattr = new BasicAttribute(OBJECTCLASS);
    
    if ( ttaObjectBundle == null ) {
      return null;
    }
    
    try {
      String mostDerivedType = ttaObjectBundle.getMostDerivedType();
      ocattr.add(mostDerivedType);
    } catch ( MissingResourceException mre ) {
      // Without a most derived type there is no objectclass to return, so null is put.
      return null;
    }
    
    try {
      String[] auxClassArray = ttaObjectBundle.getAuxClassArray();
      if (auxClassArray != null) {
        for (String str : auxClassArray) {
          ocattr.add(str);
        }
      }
    } catch ( MissingResourceException mre ) {
      // It's ok here . It just means it doesn't have any AuxClasses
    } 
    return ocattr;
  }
  
  /**
   * Return the default for this attribute on this object type, or else the general default for the attribute
   * @param attribute The full name of the attribute to lookup
   * @return The string value of the default passed into the bundle
   */
  public String getAttributeDefault( String attribute ) {
    
    String defaultstr = null;
    
    ResourceBundle allattrs = CCToolkit.getCCResource().getAttributeBundle();
	    
    if ( allattrs != null ) {
      StringBuilder sb = new StringBuilder();
      // Looks up "attr.default_type" first, then falls back to "attr.default".
      sb.append(attribute).append(".").append( CreateCommand.DEFAULT );
      String objectDefaultKey = sb.toString();
      try {
        sb.append("_").append(scottaobjecttype);
        defaultstr = allattrs.getString(sb.toString());
      } catch (MissingResourceException mre ) {
        try {
          defaultstr = allattrs.getString( objectDefaultKey );
        } catch (MissingResourceException mre2) {
            // ignore
        }
      } catch (NullPointerException npe) {
        // ignore
      }
    }
    return defaultstr;
  }
  
  
  /**
   * Invert the schema to find all attributes of all objects
   * @param objectClasses An attribute containing a set of objectClasses (e.g. objectClass: com.jalnotor.tta.discserver)
   * @return A Vector containing all the attribute names that the classes require
   */
  private Vector getObjectAttributes( Attribute objectClasses ) {
  
    if ( objectClasses == null ) {
      return null;
    }
  
    Vector results = new Vector();
  
    Set foundcn = new HashSet();
  
    // Drop any null object class value, which has no schema entry
    objectClasses.remove(null);
    
    try {
      NamingEnumeration ne = objectClasses.getAll();
      while ( ne.hasMore() ) {
        String clazz = ne.next().toString();

        // Class names are lowercased before the schema lookup.
        clazz = clazz.toLowerCase();
      
        setObjectClassAttributes( clazz, results, foundcn );
      }
    } catch (NamingException ne) {
      // ignore problem
    }
  
    return results;

  }  
  
  private void setObjectClassAttributes( String objectclass, Vector results, Set foundcn ) {

    try {
      DirContext schemactx = ctx.getSchema("");
      Name obj = new CompositeName().add("ClassDefinition").add(objectclass);
      Attributes atts = schemactx.getAttributes(obj);
      Attribute ma = atts.get("MUST");
      if ( ma != null ) {
        NamingEnumeration ne = ma.getAll();
        while( ne.hasMore() ) {
          String attname = (String)ne.next();
          if ( attname != null ) {
            // Binary attributes are skipped since defaults here are string values.
            if ( !attname.endsWith(";binary") ) {
              // foundcn keeps each attribute name once across MUST and MAY of all classes.
              if ( !foundcn.contains(attname) ) {
                results.addElement(attname);
                foundcn.add(attname);
              }
            }
          }
        }
      }
      Attribute mma = atts.get("MAY");
      if ( mma != null ) {
        NamingEnumeration ne = mma.getAll();
        while( ne.hasMore() ) {
          String attname = (String)ne.next();
          if ( attname != null ) {
            if ( !attname.endsWith(";binary") ) {
              if ( !foundcn.contains(attname) ) {
                results.addElement(attname);
                foundcn.add(attname);
              }
            }
          }
        }
      }
    } catch (NamingException ne) {
      // ignore problem
    }
  }

}
