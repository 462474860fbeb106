package com.jalnotor.tta.admin.common.actions;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * ModifyAttributesCommand
 * <br/> - removes attributes passed with an empty value
 * <br/> - adds attributes the entry does not have yet
 * <br/> - replaces attributes the entry already has
 */

public class ModifyAttributesCommand extends BaseCommand {

    /**
    * Performs the command.
 <br/> - modifies the attributes as passed in the Attributes parameter.
    * @throws    Exception by an action, or internal exceptions.
    */
    public void execute()
        throws Exception {

        makeAttributes();   // convert any parms to attributes

        // The entry is read before any change so each input attribute can be sorted into remove,
        // add or replace against its current state.
        String pDN = dn.toString();
        Attributes objAttrs = ctx.getAttributes(pDN);

        Attributes addedAttributes = new BasicAttributes();
        Attributes removedAttributes = new BasicAttributes();
        Attributes modifiedAttributes = new BasicAttributes();

        Attribute matchAttr = null;
        int nAttrs = 0;
        Object objAttr = null;
        
        NamingEnumeration eValues = attributes.getAll();
        while (eValues.hasMore()) {
            Attribute inputAttr = (Attribute) eValues.next();
            if (inputAttr != null) {
                objAttr = inputAttr.get();
                // The cast assumes string values; a non-string value throws ClassCastException. A
                // null first value falls to the add/replace branch.
                if ((objAttr != null) && (((String) objAttr).equals(""))) {
                    // empty attribute == remove this one
                    matchAttr = objAttrs.get(inputAttr.getID());
                    // Removing an attribute the entry lacks is skipped, so an empty value for an
                    // absent attribute does nothing.
                    if (matchAttr != null) {
                        removedAttributes.put(matchAttr);
                    }
                } else {
                    matchAttr = objAttrs.get(inputAttr.getID());
                    // Add is used only for attributes the entry lacks, since adding to an existing
                    // one would merge values rather than replace them.
                    if (matchAttr == null) {
                        addedAttributes.put(inputAttr);
                    } else {
                        modifiedAttributes.put(inputAttr);
                    }
                }
            }
            nAttrs++;
        }
        // Authentication goes on the context only after the read above and before the writes
        // below.
        addAuthToContext(ctx);
        // Each kind of change is sent as its own call in this order, so a failure in a later call
        // leaves the earlier ones applied.
        if (removedAttributes.size() > 0) {
            // Delete attributes
            ctx.modifyAttributes(pDN, DirContext.REMOVE_ATTRIBUTE, removedAttributes);
        }
        if (addedAttributes.size() > 0) {
            // Add attributes
            ctx.modifyAttributes(pDN, DirContext.ADD_ATTRIBUTE, addedAttributes);
        }
        if (modifiedAttributes.size() > 0) {
            // Replace attributes
            ctx.modifyAttributes(pDN, DirContext.REPLACE_ATTRIBUTE, modifiedAttributes);
        }
    }    
}
