/*
 * Builds the result object of an object operation step by step. Operations call addObject first,
 * then setAtomClass, then addAttribute for each attribute and addValue for each of its values.
 * Values always go to the attribute added last, and the nested DataObject and Attribute classes
 * keep everything in insertion order. getResultObject turns the collected data into an AsadObject
 * with dump. Calling setAtomClass, addAttribute or addValue before its predecessor fails, because
 * currentObject or currentAttribute is still null.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadName;
import com.jalnotor.tta.common.asad.AsadObject;
import com.jalnotor.tta.common.asad.AsadObjectHeader;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asad.AsadValue;
import com.jalnotor.tta.common.asadutils.AsadConvert;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

public class ObjectCtx extends BaseCtx implements IObjectCtx
{
    /**
     * Protected so that ObjectsCtx can keep each new object right after super.addObject.
     */
    protected DataObject currentObject;
    private Object source;
    /**
     * This is the nested Attribute class, not javax.naming.directory.Attribute; it is the target
     * of addValue.
     */
    private Attribute currentAttribute;
    private int  infolevel;

    public ObjectCtx(Object source, DirContext userContext, boolean peer, String FQName, int infolevel)
    {
        super(userContext, peer, FQName);

        this.source = source;
        this.infolevel = infolevel;
    }

    public int getInfolevel()
    {
        return infolevel;
    }

    public Object getSource()
    {
        return source;
    }


    /**
     * Replaces any earlier object, so only the last named object remains reachable through this
     * context.
     */
    public void addObject(String FQName)
    {
        currentObject = new DataObject(FQName);
    }

    public void setAtomClass(int atomClass)
    {
        currentObject.setAtomClass(atomClass);
    }

    public void addAttribute(String name)
    {
        currentAttribute = new Attribute(name);
        currentObject.add(currentAttribute);
    }

    public void addValue(Object value, String langCode, String syntax)
    {
        // Each value is converted at once with the given language code and syntax, so the stored
        // list holds ready AsadValues.
        currentAttribute.add(AsadConvert.mapToAsadValue(value, langCode,syntax));
    }

    /**
     * Requests no attribute selection by default; LookupCtx overrides this with the requested
     * names.
     */
    public String[] getDesiredAttribNames()
    {
        return null;
    }

    public AsadObject getResultObject()
    {
        // Null until addObject has run.
        return null == currentObject ? null : currentObject.dump();

    }

    protected static class DataObject
    {
        private String fullyQualifiedName;
        private int type;
        private Vector attribs;

        DataObject(String FQName)
        {
            // The type stays 0 until setAtomClass is called.
            type = 0;
            fullyQualifiedName = FQName;
            attribs = new Vector();
        }

        void setAtomClass(int atomClass)
        {
            type = atomClass;
        }

        void add(Attribute attrib)
        {
            attribs.addElement(attrib);
        }

        AsadObject dump()
        {
            AsadObjectHeader header = new AsadObjectHeader();
            header.name(new AsadName(fullyQualifiedName));
            header.typeatom(type);
            // Serial, refresh and both TTL fields are always 0; only the name and type carry data.
            header.serial(0);
            header.refresh(0);
            header.minimum_ttl(0);
            header.maximum_ttl(0);

            AsadList asadattribs = new AsadList(AsadAttribute.class);
            Enumeration enumeration = attribs.elements();
            while (enumeration.hasMoreElements())
            {
                Attribute attrib = (Attribute) enumeration.nextElement();
                asadattribs.add(attrib.dump());
            }

            AsadObject object = new AsadObject();
            object.header(header);
            // The length field and the list both come from attribs, so they always agree.
            object.attributes_length(attribs.size());
            object.attributes(asadattribs);

            return object;
        }

        String getName()
        {
            return fullyQualifiedName;
        }

    }

    private static class Attribute
    {
        private String name;
        private Vector values;

        Attribute(String name)
        {
            this.name = name;
            values = new Vector();
        }

        void add(AsadValue value)
        {
            values.addElement(value);
        }

        AsadAttribute dump()
        {
            AsadList asadvalues = new AsadList(AsadValue.class);
            Enumeration enumeration = values.elements();
            while (enumeration.hasMoreElements())
                asadvalues.add((AsadValue) enumeration.nextElement());

            AsadAttribute attribute = new AsadAttribute();
            attribute.name(new AsadString(name));
            attribute.values_length(values.size());
            attribute.values(asadvalues);

            return attribute;
        }
    }
}
