package com.jalnotor.tta.admin.common.actions;

import java.util.Enumeration;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Validation command. 
 * 
 * This command is designed to check an attribute set against
 * the LDAP Schema and should be used within Update or Add code to check
 * the information before the operation DirContext call is made.
 *
 */
public class ValidateObjectCommand extends ValidateCommand
{      
    /**
     * Main public method.
     * @throws ValidationFailedException
     */   
    public void execute() throws ValidationFailedException {    

        // initialise context, attributes, and modify data 
        setContext();
        // Order matters: the context must be set before the schema reads, and the attributes built
        // before the objectClass is added and read back.
        makeAttributes();
 
        // set the object attribute(s)
        setObjectClass();
 
        // get the object attributes
        Attribute objectClassAtt = attributes.get(OBJECTCLASS);

        // If there is no objectClass attribute for this object, either the schema
        // is wrong, or it is not imported yet... return immediately
        if (objectClassAtt == null) {
            // Returns without error, so an object with no objectClass passes validation.
            return;
        }

        // set the list of legal attribute names for this object type 
        setObjectAttributes(objectClassAtt);
        // With no MUST attributes found, the schema read is taken to have failed and validation is
        // skipped entirely.
        if (requiredAtts.size() == 0) {   
            // must be one required attribute at least, so set is bad if size == 0
            return;
        }
        if (allowedAtts.size() == 0) {

        }

        // check list of allowed attributes
        checkAttributes();

        // check attributes set
        if (attributesSet.size() == 0) {   
            return;
        } else {
            Enumeration elements = attributesSet.elements();
            while (elements.hasMoreElements()) {
                // Attribute IDs are lower-cased to match the keys stored from the schema, which
                // are lower-cased too.
                String attribute = ((String)elements.nextElement()).toLowerCase();
                if ( requiredAtts.containsKey(attribute) ) {
                    requiredAtts.remove(attribute);
                    // "set" marks a required attribute as supplied; the missing check below looks
                    // only for the initial "" value.
                    requiredAtts.put(attribute, "set");
                } else {
                    if ( allowedAtts.containsKey(attribute) ) {
                        allowedAtts.remove(attribute);
                        allowedAtts.put(attribute, "set");
                    } else {
                        // An attribute that is neither MUST nor MAY for any of the object classes
                        // is reported, using its lower-cased name.
                        errorList.addElement(new ValidationError(UNKNOWNATT,
                                                                 attribute));
                    }
                }
            }
        }
        
        // check for missing attributes
        Enumeration elements = requiredAtts.keys();
        while (elements.hasMoreElements()) {
            String attribute = (String)elements.nextElement();
            // The naming attributes cn, o, ou and dc are never reported missing, even when the
            // schema requires them.
            if ( (requiredAtts.get(attribute).equals("")) &&
                 (!attribute.equals("cn")) &&
                 (!attribute.equals("o")) &&
                 (!attribute.equals("ou")) && 
                 (!attribute.equals("dc")) ) {

                errorList.addElement(new ValidationError(MISSINGREQUIREDATT, 
                                                         attribute));
            }
        }

        // throw caught error if exist
        if (errorList.size() != 0) {
            // Errors from every check are gathered first and thrown together in a single
            // exception.
            throw new ValidationFailedException("Validation Failed for some attributes.", errorList);
        }
    } 

    /**
     * Set required objectclass attribute
     */
    void setObjectClass() {
        // set the object class attribute
        attributes.put(CreateCommand.setObjectClassAttribute(scottaobjecttype));             
    }

    /**
     * Set default attributes for this object class 
     * @param oc
     */
    private void setObjectAttributes(Attribute oc) {
        // remove null value if there is one
        oc.remove(null);

        // A NamingException while reading the object classes stops further classes from adding
        // their MUST and MAY lists.
        NamingEnumeration e = null;
        try {
            e = oc.getAll();
            while(e.hasMore()) {
                setObjectClassAttributes(e.next().toString().toLowerCase());
            }
        } catch (NamingException ne) {
        }
        
    }
    /**
     * Set object class attributes in hash tables
     * @param ocName
     */
    private void setObjectClassAttributes(String ocName) {
        Attribute mustAtts;
        Attribute mayAtts;
        String attName;
        Attributes oca;

        try {
            // The class is read from "ClassDefinition/<ocName>" in the schema; a failure leaves
            // the tables as they stand.
            oca = ctx.getSchema("").getAttributes(new CompositeName(CLASSDEFINITION).add(ocName));
            mustAtts = oca.get(MUST);
            if (mustAtts != null) {
                NamingEnumeration e = mustAtts.getAll();
                while(e.hasMore()) {
                    attName = ((String) e.next()).toLowerCase();
                    // Names ending in ";binary" are left out, so they are neither required nor
                    // allowed and get reported as unknown if supplied.
                    if ( (attName != null) && 
                         (!attName.endsWith(";binary")) &&
                         (!requiredAtts.containsKey(attName)) ) {
                        // The MUST and MAY lists of all object classes are merged; "" marks an
                        // attribute as not yet supplied.
                        requiredAtts.put(attName, "");                 
                    }
                }
            }

            mayAtts = oca.get(MAY);
            if (mayAtts != null) {
                NamingEnumeration e = mayAtts.getAll();
                while(e.hasMore()) {
                    attName = ((String) e.next()).toLowerCase();
                    if ( (attName != null) && 
                         (!attName.endsWith(";binary")) &&
                         (!allowedAtts.containsKey(attName)) ) {

                        allowedAtts.put(attName, "");                 
                    }
                }
            }
        } catch (NamingException ne) {
        }
        return;    
    } 

}
