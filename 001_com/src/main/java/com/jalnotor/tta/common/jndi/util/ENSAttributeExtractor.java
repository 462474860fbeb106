package com.jalnotor.tta.common.jndi.util;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 *
 * Implementation of ENSAttributeAggregation where the
 * expected result is some attribute value and its entity name
 */
public class ENSAttributeExtractor
             extends ENSAttributeAggregation {

    private Name ensName;
    /**
     * Starts as an empty builder, so getAttributeValue() gives "" rather than null before the
     * first nextObject().
     */
    private StringBuilder attrValue = new StringBuilder();

    /**
     * Create a ENSAttributeExtractor instance using given
     * <em>rootContext</em> under the given <em>treeName</em>
     * for attribute values of <em>attrName</em> limiting search range to
     * sub-contexts of <em>treeName</em>
     *
     * @param rootContext the DirContext in which to perform lookups
     * @param attrName    the attribute name to extract values from
     * @param treeName    the name of the object to retrieve attribute of
     *
     * @throws NamingException if an error occurs
     */
    public ENSAttributeExtractor(DirContext rootContext,
                                 String attrName,
                                 String treeName)
                                 throws NamingException {
        super(rootContext,
              attrName,
              new CompositeName(treeName),
              new CompositeName(".../_ens"));
    }

    /**
     * Return the last returned attribute value
     * <em>nextObject</em><br/>
     * attribute values may be returned in a single string with
     * values seperated, where cardinality is greater than 1
     *
     * @return the attribute value or null
     *
     * @throws NamingException if an error occurs
     */
    public String getAttributeValue()
                  throws NamingException {

        if (attrValue == null) {
            return null;
        }

        return attrValue.toString();

    }

    /**
     * Return the relative ensName of the last returned attribute
     * <em>nextObject</em>
     *
     * @return the ensName or null
     *
     * @throws NamingException if an error occurs
     */
    public String getEnsName()
                  throws NamingException {

        if (this.ensName == null) {
            return null;
        }

        return this.ensName.toString();

    }

    /**
     * Return the next object in this enumeration, automatically aggregating if
     * necessary.
     *
     * @returns the next object in this enumeration
     */
    public String nextObject()
                  throws NamingException {
        // Both fields are reset so a call that finds no more values leaves ensName null and the
        // value empty.
        this.ensName  = null;
        attrValue = new StringBuilder();

        // Values come in object order; consecutive values of the same object are joined with
        // single spaces, e.g. "a", "b" for one object give "a b". The first value of the next
        // object stops the loop and is left unread for the following call.
        while (hasMore()) {
            if (this.ensName == null) {
                // The object name is read before next(), so it belongs to the value about to be
                // taken.
                this.ensName = getObjectName();
                attrValue.append(next().toString());
                continue;
            }
            if (!this.ensName.equals(getObjectName())) {
                break;
            }
            attrValue.append(" ");
            attrValue.append(next().toString());
        }

        return getAttributeValue();
    }
}
