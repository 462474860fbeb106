package com.jalnotor.tta.admin.common;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

///
/// LDAPSchemaParser:
/// Finds the most derived branch in a class hierarchy for LDAP
///

public class LDAPSchemaParser extends SchemaParser {

    private static final String ATTRIBUTE_DEF = "AttributeDefinition";
    protected static final String CLASS_DEF = "ClassDefinition";
    private static final String SUP = "SUP";

    public static final String BINARY = ";binary";

    private DirContext attributeContext;
    private DirContext classContext;

    ///
    /// Finds the most derived class in a set of given class attributes
    ///
    @Override
    public String getMostDerivedClass(Attribute objectClass) throws SchemaParserException {
        // A null set of classes yields null rather than an exception.
        if (objectClass == null) {
            return null;
        }
        String superType = null;
        // Lazily looks up the class definitions. This throws SchemaParserException if no schema
        // context has been set.
        init();
        // The copy is the working set, because getSubclass removes classes that have no
        // superclass. Working on a copy leaves the caller's attribute unchanged.
        Attribute singleInheritanceHierarchy = (Attribute) objectClass.clone();
        // Walks down the hierarchy from "top", one subclass at a time. If no listed class names
        // "top" as its superclass, the result is "top".
        String currentClass = "top";
        try {
            while (currentClass != null) {
                superType = currentClass;
                currentClass = getSubclass(singleInheritanceHierarchy,
                        superType);
            }
        } catch (NamingException namingEx) {
            // Any directory failure while walking the hierarchy is reported to the caller.
            throw new SchemaParserException("Couldn't walk the class hierarchy!", namingEx);
        }
        // superType is never null at this point, because the loop assigns it at least once. The
        // result is lower-cased, for example "inetOrgPerson" becomes "inetorgperson".
        return superType.toLowerCase();

    }

    ///
    /// Finds the subclass of an LDAP class in a set of class attributes.
    /// It only supports single inheritance, though, so we will only get
    /// one subclass.
    ///    
    private String getSubclass(Attribute possibleSubClasses, String superClass)
            throws NamingException {
        // Enumerates a copy, so removing entries from possibleSubClasses inside the loop does not
        // disturb the iteration.
        NamingEnumeration list = ((Attribute) possibleSubClasses.clone()).getAll();
        while (list.hasMore()) {
            String nextElement = list.next().toString();
            Attribute atts = classContext.getAttributes(nextElement).get(SUP);
            if (atts == null) {
                // classes without a superclass are dropped from the caller's set
                possibleSubClasses.remove(nextElement);
            } else if (atts.get().toString().toLowerCase().equals(superClass.toLowerCase())) {
                atts.remove(nextElement);
                return nextElement;
            }
        }
        return null;
    }

    ///
    /// Ensures that the attributeContext and classContext objects are
    /// set correctly
    ///
    private void init() throws SchemaParserException {
        // setSchemaContext must be called before any parsing.
        if (schemaContext == null) {
            throw new SchemaParserException("Need to set schema context first!");
        }
        try {
            // Each context is looked up once and then reused, so a later change of schemaContext
            // does not refresh these contexts.
            if (attributeContext == null) {
                attributeContext =
                        (DirContext) schemaContext.lookup(ATTRIBUTE_DEF);
            }
            if (classContext == null) {
                classContext = (DirContext) schemaContext.lookup(CLASS_DEF);
            }
        } catch (NamingException namingEx) {
            throw new SchemaParserException("Couldn't get stuff from the schema!", namingEx);
        }
    }
}
