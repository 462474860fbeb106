/*
 * Applies requested global configuration edits through the config context of the primary and
 * reports one status line for each attribute edit it handles. execute delegates to doEdit and
 * turns a failure to reach the primary into "cantcontactprimary". doEdit walks the requested
 * attributes and skips the names that getBeanName recognises. An ID of the form "attribute.object"
 * edits that one object, and a plain attribute name edits every global config object that defines
 * it. Each write sends a freshly reset BasicAttributes, so a call carries only the attribute being
 * edited.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.ConfigSchemaParser;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * This class provides the implementation for edit action.
 * It edits global configuration attributes through the config
 * context of the primary.
 */
public class ArrayEditCommand extends ArrayBaseCommand {

	public void execute() throws Exception {
		        Vector result = new Vector();
			try {
                            result = doEdit();
			} catch (CommunicationException ce) {
			    result.addElement("cantcontactprimary");
			} catch (InterruptedNamingException ine) {
			    result.addElement("cantcontactprimary");
			}
			
			setResult(result);
	}


	protected Vector doEdit() throws Exception {
            Vector results = new Vector();

            BasicAttributes current = new BasicAttributes();

            // The context gets the read-only substitution setting and the caller's credentials
            // before any lookup or write goes through it.
            DirContext primaryctx = CCContextProvider.resolveToContextInTFN(
                            ".../_service/sco/tta/config/");
            primaryctx.addToEnvironment(
                      "java.naming.provider.substitute.readonly", "true");
            addAuthToContext(primaryctx);

	        // makeAttributes runs before the loop below reads attributes.
	        makeAttributes();
			
			for (NamingEnumeration e=attributes.getAll(); e.hasMore(); /* nothing */ ) {

				Attribute currentatt = (Attribute)e.next();
				String attName = currentatt.getID();
		                // Names that getBeanName recognises are skipped completely and add no
		                // result line.
		                if (getBeanName(attName) != null) {
                                    continue;
                                }

                                String subAttName = null;
                                // The ID is split at its first dot into an attribute and an
                                // object. For example, "timeout.mailer" gives attribute "timeout"
                                // and object "mailer", and "a.b.c" gives attribute "a" and object
                                // "b.c".
                                int dotPos = attName.indexOf('.');

                                if (dotPos > -1) {
                                    String objName = attName.substring(0,dotPos);
			            subAttName = attName.substring(dotPos+1,attName.length());
                                    attName = objName;
			        }

                                // This lists the global config objects that define the attribute.
                                // The list is used to check a named object, or to fan the edit out
                                // to every object in the plain case.
                                Vector configObjects =
                                     ConfigSchemaParser.getGlobalConfigObjectContainingAtt(
                                         attName, primaryctx);

                                if (subAttName != null) {
				    if (configObjects.contains(subAttName)) {
                                        String objectName = getConfigObject(subAttName, primaryctx);
				        if (objectName != null) {
                                            // The values are copied under the short attribute
                                            // name, because the ID of currentatt still carries the
                                            // ".object" suffix.
                                            BasicAttribute modAtt =
                                                   new BasicAttribute(attName);
                                            for (NamingEnumeration n = currentatt.getAll();
                                                      n.hasMore(); ) {
                                                 modAtt.add(n.next());
                                            }
                                            current.put(modAtt);
					    primaryctx.modifyAttributes(objectName, DirContext.REPLACE_ATTRIBUTE, current);
                                            results.addElement(attName+"."+subAttName+":edited");
                                            // current is reset after each write, so the next
                                            // modifyAttributes call sends only its own attribute.
                                            current = new BasicAttributes();
				        } else {
					    results.addElement(attName+"."+subAttName+":not found");
				        }
		                    } else {
					results.addElement(attName+"."+subAttName+":not found");
                                    }
                                } else {
			            if (configObjects.size() > 0) {
                                       // When "host" is among the defining objects, nothing is
                                       // written and no result line is added for this attribute.
                                       if (configObjects.contains("host")) {
                                           // do nothing for now
                                       } else {
                                            for (Enumeration objects=configObjects.elements();
                                                  objects.hasMoreElements(); ) {
        
                                                 String objName = (String)objects.nextElement();
						 String objectName = getConfigObject(objName, primaryctx);
                                                 current.put(currentatt);
    			                         primaryctx.modifyAttributes(objectName, DirContext.REPLACE_ATTRIBUTE, current);
                                                 // With one defining object the label is
                                                 // "timeout:edited". With several, each write is
                                                 // labelled by its object, as in
                                                 // "timeout.mailer:edited".
                                                 if (configObjects.size() == 1) 
					             results.addElement(attName+":edited");
                                                 else
					             results.addElement(attName+"."+objName+":edited");
                                                 current = new BasicAttributes();
			                    }
                                       }
                                } else {
				     results.addElement(attName+":not found");
                                }
                            }
				
			}
	
		// apply the remaining changes to dn
		if (dn != null) {
                        primaryctx.addToEnvironment(
                              "java.naming.provider.substitute.readonly", "true");
		        primaryctx.modifyAttributes(dn,DirContext.REPLACE_ATTRIBUTE,current);
        	}
		return results;
	}

        /**
         * Only the text before the first "-" is tested. It counts as a bean name if it starts with
         * "com." and has at least two dots, or if it ends with ".properties". For example,
         * "com.foo.Bar-x" tests "com.foo.Bar", which has dots at 3 and 7 and matches. "com.x" has
         * a single dot, so first equals last and it doesn't match. "mailer.properties" matches by
         * its suffix. Names that don't match return null.
         */
        private String getBeanName(String name) {
               String beanName = null;
               String endirName = name;
               int index = name.indexOf("-");
               if (index > -1)
                   endirName = name.substring(0,index);

               int firstdot = endirName.indexOf('.');
               int lastdot = endirName.lastIndexOf('.');
               boolean foundDots = firstdot < lastdot;

               if (foundDots && endirName.startsWith("com.")) {
                   beanName = endirName;
               }
               if (endirName.endsWith(".properties")) {
                   beanName = endirName;
               }
            
               return beanName;
        }

}
