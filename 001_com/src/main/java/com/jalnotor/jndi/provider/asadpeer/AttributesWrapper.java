package com.jalnotor.jndi.provider.asadpeer;

import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadList;

import java.util.Enumeration;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Adapts one of our AttributeList nodes to
 * conform to the JNDI Attributes interface.
 */
public class AttributesWrapper extends SchemaBasedAttributes {

    public AttributesWrapper(AsadList iList, int iDepth,
                             DirContext iSchema)
                    throws NamingException {
        super(iSchema);
        for (Enumeration lAttributes = iList.enumerator(); lAttributes.hasMoreElements();) {
            super.put(new AttributeWrapper(
                          (AsadAttribute) lAttributes.nextElement()));
        }
        // Depth 1 never gets an added objectclass; every other depth gets one only when the host
        // sent none.
        if (iDepth != 1) {
            if (get(ISchemaConstants.LCOBJECTCLASS) == null) {
                // The set above does not add an objectclass attribute.
                // If we didn't get one from the host, add one.
                AsadContext.addObjectClass(iList, iDepth);
                for (Enumeration lAdded = iList.enumerator(); lAdded.hasMoreElements();) {
                    super.put(new AttributeWrapper(
                                  (AsadAttribute) lAdded.nextElement()));
                }
            }
        }
    }

    private static final long serialVersionUID = 7991301418124356040L;
}
