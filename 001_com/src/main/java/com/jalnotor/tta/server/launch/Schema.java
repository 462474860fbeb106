package com.jalnotor.tta.server.launch;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

/**
 * This class has the same simple name as the toolkit Schema it calls, so that one is always
 * referenced by its full name.
 */
public class Schema
{
    /**
     * Returns the ordered structural object classes of 'classNames' as a list,
     * in reverse order of the schema toolkit's enumeration.
     *
     * This method should be used in the context of extracting inherited attributes up the class inheritance hierarchy.
     * The ordering is obtained from the JNDI schema resolving logic.
     */
    protected static List<String> orderObjectClasses(Attribute classNames, DirContext schemaCtx) throws NamingException {
        NamingEnumeration<?> nameEnum;
        nameEnum = com.jalnotor.jndi.toolkit.utils.Schema.getOrderedStructuralObjectClasses(
            (DirContext) schemaCtx.getSchema("").lookup("ClassDefinition"), classNames);
        ArrayList<String> list = new ArrayList<String>();
        // each element is inserted at the head of the list, reversing the
        // order of the enumeration.
        while (nameEnum.hasMore()) {
            // Inserting at index 0 reverses the toolkit's order, so a list enumerated as
            // specific-first becomes general-first. Each insert is O(n), which is acceptable for
            // short class chains.
            list.add(0, (String) nameEnum.nextElement());
        }
        return list;
    }
}
