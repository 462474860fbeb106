/*
 * Turns a set of Java directory attributes into an Asad object. Each constructor first requires an
 * object class attribute, then fills the header, converts every attribute and its values into an
 * Asad attribute list, and records the list's length. One constructor starts with the given name
 * and zero serial, refresh and TTLs, while the other copies those header fields from an existing
 * Asad object.
 */
package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadName;
import com.jalnotor.tta.common.asad.AsadObject;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asadutils.AsadConvert;
import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidAttributesException;

/**
 * Wrapper for Asad object
 */
public class AsadObjectWrapper extends AsadObject
{

  private static final long serialVersionUID = 7399437061754039522L;

  /**
   * Create a new Asad object from
   * set of Java attributes.
   */
  public AsadObjectWrapper(CompositeName name, Attributes attrs)
    throws NamingException
  {
    // The check runs before any header field is set, so an entry without an object class is
    // rejected before anything is filled in.
    if (attrs.get(AttributeNames.LCOBJECTCLASS) == null)
    {
      throw new InvalidAttributesException("no objectclass");
    }

    super.header().name(new AsadName(name.toString()));
    super.header().serial(0);
    super.header().refresh(0);
    super.header().maximum_ttl(0);
    super.header().minimum_ttl(0);
    super.header().typeatom(1);

    super.attributes(convertToAsadAttributes(attrs));
    // Reads the length back from the list just assigned, so the length field matches the number of
    // converted attributes.
    super.attributes_length(super.attributes().length());
   
  }

  /**
   * Here we have an Asad object and a set of Java attributes;
   * the header values are taken from the Asad object.
   */
  public AsadObjectWrapper(AsadObject ao, Attributes attrs)
    throws NamingException
  {
    if (attrs.get(AttributeNames.LCOBJECTCLASS) == null)
    {
      throw new InvalidAttributesException("no objectclass");
    }
    super.header().name(ao.header().name());
    super.header().serial(ao.header().serial());
    super.header().refresh(ao.header().refresh());
    super.header().maximum_ttl(ao.header().maximum_ttl());
    super.header().minimum_ttl(ao.header().minimum_ttl());
    // Unlike the name, serial, refresh and TTLs, the type atom is not copied from the source
    // object but always set to 1.
    super.header().typeatom(1);

    super.attributes(convertToAsadAttributes(attrs));
    super.attributes_length(super.attributes().length());
   
  }

  protected static AsadList convertToAsadAttributes(Attributes attrs)
    throws NamingException
  {
    AsadList attribute_list = new AsadList(AsadAttribute.class);
    // A null set yields an empty list rather than an error, though both constructors have already
    // called get on their attributes.
    if (attrs != null)
    {
      NamingEnumeration ne = attrs.getAll();
      while (ne.hasMore())
      {
        attribute_list.add(convertToAsadAttribute((Attribute)ne.next()));
      }
    }
    return attribute_list;
  }

  /**
   * Convert javax.naming.directory.Attribute to an
   * Asad Attribute.
   */
  protected static AsadAttribute convertToAsadAttribute(Attribute attrib)
    throws NamingException
  {
    AsadAttribute asad_attr = new AsadAttribute();
    asad_attr.name(new AsadString(attrib.getID()));

    NamingEnumeration val_ne = attrib.getAll();
    while (val_ne.hasMore())
    {
      // Values are converted one by one through AsadConvert, in the order the enumeration returns
      // them.
      asad_attr.values().add(AsadConvert.mapToAsadValue(val_ne.next()));
    }
    // Set after the loop so it counts every converted value, for example 0 for an attribute with
    // no values.
    asad_attr.values_length(asad_attr.values().length());

    return asad_attr;
  }
} // end class AsadObjectWrapper
