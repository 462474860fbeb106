/*
 * Checks the values in the inherited `attributes` set against the directory schema (integer
 * syntax, object references, single-valued) and against rules in the attribute resource bundle
 * (min/max bounds, allowed values). Failures are collected as ValidationError objects in errorList
 * instead of being thrown. setContext must run before checkAttributes because every schema lookup
 * and reference check goes through ctx. checkAttributes also records each attribute ID it visits
 * in attributesSet, so a subclass can later compare what was supplied with requiredAtts and
 * allowedAtts. The static helpers build bundle keys of the form "<attID>.<suffix>" and read
 * definitions under AttributeDefinition/<name> in the schema.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.server.schema.AttributeSyntax;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

/**
 * Validation command. 
 * 
 * This command is designed to validate individual attribute properties
 * and should be used within Update or Add code to check
 * the properties before the operation DirContext call is made.
 *
 */
public class ValidateCommand extends BaseCommand
{
    /**
     * MIN, MAX and TITLE are suffixes joined to an attribute ID with "." to form bundle keys, so
     * MIN for attribute "port" reads key "port.min".
     */
    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String TITLE = "title";
    /**
     * Names of attributes read from a schema attribute definition, not from the object being
     * validated.
     */
    private static final String SYNTAX = "SYNTAX";
    private static final String SINGLEVALUE = "SINGLE-VALUE";

    public static final String MUST = "MUST";
    public static final String MAY = "MAY";

    private static final String ATTRIBUTEDEFINITION = "AttributeDefinition";
    public static final String CLASSDEFINITION = "ClassDefinition";

    /**
     * Error codes stored in ValidationError.errorType. MISSINGREQUIREDATT and UNKNOWNATT are never
     * raised in this class; they are protected so a subclass can report them.
     */
    private static final int OUTOFRANGE = 1;
    protected static final int MISSINGREQUIREDATT = 2;
    protected static final int UNKNOWNATT = 3;
    private static final int NOTALLOWEDVALUE = 4;
    private static final int NOTMULTIVALUED = 5;
    private static final int VALUEMUSTBEINT = 6;
    private static final int DNNOTFOUND = 7;

    /**
     * Not filled in this class; they stay empty unless a subclass populates them.
     */
    protected Hashtable requiredAtts = new Hashtable();
    protected Hashtable allowedAtts = new Hashtable();
    /**
     * Both vectors grow with each checkAttributes call and are never cleared here, so running the
     * checks twice on one instance duplicates entries.
     */
    protected Vector attributesSet = new Vector();
    protected Vector errorList = new Vector();  

    /**
     * Return the error list.
     * @return Vector
     */  
    public Vector getErrors() {
       // Returns the live vector, so later checks on this instance also show up in a list the
       // caller already holds.
       return errorList;
    }

    /**
     * Main public method.
     * @throws ValidationFailedException
     */
    public void execute() throws ValidationFailedException {  
    } 

    /**
     * Sets the naming context.
     */
    protected void setContext() {
        try {
            // A dn starting with "..." resolves the context from its first two components; any
            // other dn, or none, uses the default context. On NamingException ctx keeps its
            // previous value, possibly null, in which case the schema helpers return -1 and false.
            if (dn != null && dn.toString().startsWith("...")){   
                ctx = CCContextProvider.resolveToContextInTFN(dn.getPrefix(2).toString());
            }
            else {
                ctx = CCContextProvider.getDefaultContext();
            }   
        } catch (NamingException e) {
        }
    }

    /**
     * Performs all checks, generates error list if necessary.
     */
    protected void checkAttributes() {
        // A NamingException or NullPointerException anywhere, including a null `attributes`, ends
        // the whole loop; errors already recorded for earlier attributes remain in errorList.
        try {
            NamingEnumeration e = attributes.getAll();
            String attID;
            String attMin;
            String attMax;
            Vector attValues;
            Attribute currentAttribute;
            ResourceBundle myResource;

            while (e.hasMore()) {
                currentAttribute = (Attribute)e.next();
                
                // The ID is recorded before any check, so an attribute counts as supplied even
                // when its values fail validation.
                attributesSet.addElement(currentAttribute.getID());
           
                // If the schema lookup fails, getAttributeSyntax returns -1, which falls to the
                // default case and skips the syntax check.
                checkSyntax(currentAttribute, 
                            getAttributeSyntax(currentAttribute.getID(), ctx));

                checkSingleValued(currentAttribute, 
                                  getAttributeIsSingleValued(currentAttribute.getID(), ctx));

                attID = currentAttribute.getID();
                myResource = CCToolkit.getCCResource().getAttributeBundle();
                if (myResource != null) {
                    attMin = getAttributeMinValue(myResource, attID);
                    attMax = getAttributeMaxValue(myResource, attID);                    
                    // Range checking runs only when at least one bound is configured. A missing
                    // bound leaves that side open.
                    if ( (attMin != null) || (attMax != null) ) {
                        checkMinMax(currentAttribute, attMin, attMax);
                    }

                    attValues = getAttributeAllowedValues(myResource, attID);
                    // The attribute "scottatheme" is exempt from allowed-value checks even when
                    // the bundle lists values for it.
                    if ( (attValues != null) && !(currentAttribute.getID().equals("scottatheme")) ) {
                        checkAllowedValues(currentAttribute, attValues);
                    }
                }
            }
        } catch (NamingException|NullPointerException ne) {
        }
    }

    /**
     * Check allowed values against a given set
     * @param att
     * @param allowedValues
     */    
    protected void checkAllowedValues(Attribute att, Vector allowedValues) {
        String attValue;
        String possibleValues[];
        int i;
        NamingEnumeration e;
        Enumeration elements;

        // A null list means no rule is configured, so nothing is reported.
        if (allowedValues == null) {
            return;
        }

        if (att == null) {
            return;
        }

        // The list is copied into an array for the error objects. Every error raised in this call
        // shares that same array.
        possibleValues = new String[allowedValues.size()];
        i = 0;
        elements = allowedValues.elements();
        while (elements.hasMoreElements()) {
            possibleValues[i] = (String)elements.nextElement();
            i++;
        }

        // look in the vector to find the attribute value provided
        try {
            e = att.getAll();
            while (e.hasMore()) {
                attValue = (String)e.next();
                // Matching uses exact String equality. With allowed values "a|b", the value "A"
                // produces a NOTALLOWEDVALUE error.
                if (!allowedValues.contains(attValue)) {
                    errorList.addElement(new ValidationError(NOTALLOWEDVALUE, 
                                                             att.getID(), 
                                                             attValue,
                                                             possibleValues));
                }
            }
        } catch (NamingException ex) {
        }
    }

    /**
     * Check min and max values
     * @param att
     * @param attMin
     * @param attMax
     */
    private void checkMinMax(Attribute att, String attMin, String attMax) {
        int attValueInt;
        // The -1 placeholders are never compared, because each bound is tested only when its
        // string is non-null.
        int minInt = -1;
        int maxInt = -1;
        NamingEnumeration e;
        String value; 

        if (att == null) {
            return;
        }

        // If either configured bound is not an integer, the whole range check is skipped for this
        // attribute.
        try {
            if (attMin != null) {
                minInt = Integer.parseInt(attMin);
            }
            if (attMax != null) {
                maxInt = Integer.parseInt(attMax);
            }
        } catch (NumberFormatException ne) {
            return;
        }

        // loop through attribute values and check if within range
        try {   
            e = att.getAll();
            while (e.hasMore()) {            
                value = (String)e.next();
                try {                
                    // Values that are not integers are skipped here. checkSyntax reports them
                    // instead when the schema syntax requires integers.
                    attValueInt = Integer.parseInt(value);
                } catch (NumberFormatException ne) {
                    continue;     
                }

                // With min 1 and max 10, "0" and "11" each produce one OUTOFRANGE error and "5"
                // produces none. The continue below keeps a value from being reported twice.
                if (attMin != null) {
                    if (attValueInt < minInt) {
                        errorList.addElement(new ValidationError(OUTOFRANGE, 
                                                                 att.getID(), 
                                                                 value,
                                                                 attMin,
                                                                 attMax));
                        // out of range error found, no need to check any further                                                    
                        continue;
                    }
                }

                if (attMax != null) {                
                    if (attValueInt > maxInt) {
                        errorList.addElement(new ValidationError(OUTOFRANGE, 
                                                                 att.getID(), 
                                                                 value,
                                                                 attMin,
                                                                 attMax));
                    }
                }
            }
        } catch (NamingException ne) {
        }
    }

    /**
     * Check syntax
     * @param att
     * @param syntax
     */
    private void checkSyntax(Attribute att, int syntax) { 

        String value;
        NamingEnumeration e;

        if (att == null) {
            return;
        }

        try {
            // The syntax code comes from getAttributeSyntax, where -1 means the definition could
            // not be read.
            switch (syntax) {

                // values must be integers
                case 5:
                    e = att.getAll();
                    while (e.hasMore()) {
                        value = (String)e.next();

                        // For number syntax, we allow empty strings
                        if (value.equals("")) {
                            continue;
                        } 

                        try {
                            // Parsing is only a validity test. "-3" and "007" pass, while "1.5"
                            // and values beyond the int range fail.
                            Integer.parseInt(value);                    
                        } catch (NumberFormatException ne) {
                           errorList.addElement(new ValidationError(VALUEMUSTBEINT, 
                                                 att.getID(), 
                                                 value));
                        }
                    }
                    break;
                
                // values must name existing objects
                case 2:
                    e = att.getAll();
                    while (e.hasMore()) {
                        value = (String)e.next();
                        try {
                            // Any NamingException from the lookup is reported as DNNOTFOUND, not
                            // only a missing name. A null ctx throws NullPointerException, which
                            // ends the check silently.
                            ctx.lookup(value);
                        } catch (NamingException ne) {
                            errorList.addElement(new ValidationError(DNNOTFOUND, 
                                                                     att.getID(), 
                                                                     value));                            
                        }
                    }
                    break;

                // These syntaxes, and any unrecognized code, have no value check.
                case 1:
                case 3:
                case 4:                
                case 6: 
                default:
                    break;
            }
        } catch (NamingException|NullPointerException ne) {
        }
    }

    /**
     * Check whether values are of the same type
     * @param att
     * @param isSingleValued
     */
    private void checkSingleValued(Attribute att, boolean isSingleValued) {
        
        if (att == null) {
            return;
        }

        // getAttributeIsSingleValued also returns false when the schema definition can't be read,
        // so unknown attributes are never flagged here.
        if (!isSingleValued) {
            return;
        }

        // Only one error is added per attribute, however many extra values it carries.
        if (att.size() > 1) {
            errorList.addElement(new ValidationError(NOTMULTIVALUED, 
                                                     att.getID()));
        }
    }
    
    /**
     * Returns the allowed values, stored in the resource bundle
     * @param myResource
     * @param attID
     * @return Vector
     */
    public static Vector getAttributeAllowedValues(ResourceBundle myResource, String attID) {
        Vector attValues = null;
        StringBuilder s = new StringBuilder();
        s.append(attID);
        s.append(".");
        s.append("allowedvalues");
        // The key is "<attID>.allowedvalues" and values are separated by "|". StringTokenizer
        // drops empty tokens, so "a||b" gives [a, b], while an empty property gives an empty
        // vector rather than null, and then every value fails.
        String allowedValues = getValue(myResource, s.toString());
        
        if (allowedValues != null) {
            attValues = new Vector();
            StringTokenizer st = new StringTokenizer(allowedValues, "|");
            while (st.hasMoreTokens()) {
                attValues.addElement(st.nextToken());
            }
        }
        return attValues;
    }
    
    /**
     * Returns the minimum value, stored in the resource bundle
     * @param myResource
     * @param attID
     * @return String
     */
    public static String getAttributeMinValue(ResourceBundle myResource, String attID) {
        StringBuilder s = new StringBuilder();
        s.append(attID);
        s.append(".");
        s.append(MIN);
        return getValue(myResource, s.toString());
    }
    
    /**
     * Returns the maximum value, stored in the resource bundle
     * @param myResource
     * @param attID
     * @return String
     */    
    public static String getAttributeMaxValue(ResourceBundle myResource, String attID) {
        StringBuilder s = new StringBuilder();
        s.append(attID);
        s.append(".");
        s.append(MAX);
        return getValue(myResource, s.toString());
    }
    
    /**
     * Returns the title value, stored in the resource bundle
     * @param myResource
     * @param attID
     * @return String
     */
    public static String getAttributeTitleValue(ResourceBundle myResource, String attID) {
        StringBuilder s = new StringBuilder();
        s.append(attID);
        s.append(".");
        s.append(TITLE);
        return getValue(myResource, s.toString());
    } 
    
    /**
     * Returns the resource specified with the key provided.
     * @param myResource
     * @param key
     * @return String
     */
    private static String getValue(ResourceBundle myResource, String key) {
        // A null bundle or missing key yields null, which callers treat as "no rule configured".
        String value = null;        
        try {
            value = myResource.getString(key);
        } catch (MissingResourceException|NullPointerException mre) {
        }
        return value;
    }

    /**
     * Returns the syntax for this attribute, if defined.
     * @param attributeName
     * @param ctx
     * @return int
     */
    public static int getAttributeSyntax(String attributeName, DirContext ctx) {
        String tmpSyntax;
        DirContext schema;
        CompositeName attributeDefRoot;

        try {
            // A definition with no SYNTAX attribute makes get(SYNTAX) return null, and the
            // resulting NullPointerException is mapped to -1 below.
            schema = ctx.getSchema(""); 
            attributeDefRoot = (CompositeName) new CompositeName(ATTRIBUTEDEFINITION).add(attributeName);
            tmpSyntax = (String)schema.getAttributes(attributeDefRoot).get(SYNTAX).get();

        } catch (NamingException ne) {
            return -1;
        } catch (NullPointerException ne) {
            return -1;
        }
        
        return AttributeSyntax.OIDToSyntax(tmpSyntax);
    } 

    /**
     * Returns whether this attribute is single valued, if defined.
     * @param attributeName
     * @param ctx
     * @return boolean
     */    
    public static boolean getAttributeIsSingleValued(String attributeName, DirContext ctx) {
        DirContext schema;
        Attribute isSingleValuedAtt;    
        CompositeName attributeDefRoot;
        boolean isSingleValued = false;

        try { 
            schema = ctx.getSchema(""); 
            attributeDefRoot = (CompositeName) new CompositeName(ATTRIBUTEDEFINITION).add(attributeName);
            // A definition without SINGLE-VALUE leaves the attribute null, which is treated as
            // multi-valued.
            isSingleValuedAtt = schema.getAttributes(attributeDefRoot).get(SINGLEVALUE);

        } catch (NamingException ne) {
            return false;
        } catch (NullPointerException ne) {
            return false;
        }

        if (isSingleValuedAtt != null) {
            try {
                // Only the value "TRUE", in any letter case, counts as single-valued. Any other
                // value gives false.
                isSingleValued = ((String) isSingleValuedAtt.get()).toUpperCase().equals("TRUE") ? true : false;
            } catch (NamingException ne) {
                return false;
            }
        }

        return isSingleValued;
    }
}
