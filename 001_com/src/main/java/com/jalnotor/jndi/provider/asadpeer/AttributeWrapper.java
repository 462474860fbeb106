package com.jalnotor.jndi.provider.asadpeer;

import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttribute;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadValue;
import com.jalnotor.tta.common.asadutils.AsadConvert;

import java.util.Enumeration;

import javax.naming.NamingException;

/**
 * Adapts one of our Attribute nodes to conform
 * to the JNDI Attribute interface.
 */
class AttributeWrapper extends SchemaBasedAttribute {

    /**
     * Each value of the node is converted and added in enumeration order; the syntax is chosen
     * from the first value only, before any value is added.
     */
    public AttributeWrapper(AsadAttribute iAttribute) throws NamingException {
        super(iAttribute.name().toString(), null, getSyntaxOID(iAttribute));
        for (Enumeration lValues = iAttribute.values().enumerator(); lValues.hasMoreElements();) {
            super.add(AsadConvert.mapFromAsadValue((AsadValue) lValues.nextElement()));
        }
    }

    /**
     * Return our best guess at the syntax of this
     * attribute.
     *
     * @param iAttribute The attribute node
     * @return String The syntax oid or null if
     *          none could be found.
     */
    protected static String getSyntaxOID(AsadAttribute iAttribute) {
        // A null attribute or one with no values yields a null syntax rather than failing.
        if ((iAttribute != null) && (iAttribute.values_length() != 0)) {
            AsadValue lFirst = (AsadValue) iAttribute.values().elementAt(0);
            return(AsadConvert.getSyntaxOID(lFirst));
        }
        return(null);
    }

    static final private long serialVersionUID = 1305071638169923370L;

}
