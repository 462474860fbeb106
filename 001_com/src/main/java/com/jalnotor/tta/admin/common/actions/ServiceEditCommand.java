/*
 * Edits one service entry. "name" selects the entry, and an optional "position" moves it in the
 * ordered list after the attribute write. The other attributes are converted to their long names;
 * a new URL must be processable, unique and match the stored type. A single value of "" or "{}"
 * deletes an attribute, and white-list values are written by two separate modifies. The result is
 * a Vector of messages.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.server.directoryservices.ConnectionDetails;

import java.util.ArrayList;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.InvalidAttributesException;

public class ServiceEditCommand extends ServiceBaseCommand {

  /**
   * Attributes whose values are written through modifyOrderedAttributes; m_orderedAttrs holds the
   * same names for contains checks.
   */
  private final static String[] ORDERED_ATTRS = new String[] {
    LONG_WHITE_LIST
  };
  
  private static ArrayList<String> m_orderedAttrs = new ArrayList<String>();

  static {
    for (String attr : ORDERED_ATTRS) {
      m_orderedAttrs.add(attr);
    }
  }

  public void execute() throws Exception {
    makeAttributes();
    
    Object returnVal = null;
    
    // Removed so that the name itself is never written as an attribute.
    Attribute name = attributes.remove(NAME);
    if (name == null) {
      throw new InvalidAttributesException("No name supplied");
    }

    String serviceName = name.get().toString();

    // Checked before position is removed, so a request holding only a position passes and then
    // skips the attribute block below.
    if (attributes.size() == 0) {
      throw new InvalidAttributesException("No data to modify");
    }
    
    int position = -1; 

    Attribute positionAttr = attributes.remove(POS); 

    if (positionAttr != null) { 
    	// A non-numeric position throws NumberFormatException; 0 is rejected later in
    	// updateServiceObjectOrderedList.
    	position = Integer.parseInt(positionAttr.get().toString());

    }  
    
    Vector results = new Vector();
    
    BasicAttributes newAttrs = new BasicAttributes();
    if (attributes.size() > 0) {
    	//check url uniqueness and validity for its type
    	convertAttributeNames(attributes, newAttrs); 
    	Attribute urlAttr = newAttrs.get(LONG_URL);
    	
        if (urlAttr != null) {
        	boolean isInvalid = false;
        	String url = urlAttr.get().toString();
        	ConnectionDetails connData = new ConnectionDetails();
        	boolean processResult = connData.setUrl(url);
        	
        	// setUrl returns false for a URL it cannot process; uniqueness ignores this service's
        	// own entry.
        	if (!processResult || !isUniqueUrl(ctx, url, serviceName)) {
        		isInvalid= true;
        	}
        	
        	if (!isInvalid) {
	        	// A service with no stored type gives null, which isValidType rejects. The type
	        	// check uses the URL as ConnectionDetails holds it.
	        	String type = getExistingType(ctx, serviceName);
	        	isInvalid = !isValidType(type, connData.getUrl());
        	}
        	
        	if (isInvalid) {
     			throw new InvalidAttributeValueException("Invalid url");
        	}
        }
        
        ArrayList<String> orderedAttrs = new ArrayList<String>();
        for (NamingEnumeration atrs = newAttrs.getAll(); atrs.hasMore();) {
      	   Attribute attr = (Attribute) atrs.next();
      	   // A single value of "" or "{}" empties the attribute, so the REPLACE below deletes it
      	   // from the entry; such an attribute skips the ordered path even if it is a white list.
      	   if (attr.size() == 1 && (attr.get().toString().length() == 0 || attr.get().toString().equals("{}"))) {
      		   attr.clear();
      	   } else  if (m_orderedAttrs.contains(attr.getID())) {
      		   orderedAttrs.add(attr.getID());
      	   }
         }

        StringBuilder dn = new StringBuilder(".../_service/sco/tta/config/");
        dn.append(SERVICES_DIR);
        dn.append(serviceName);
        dn.append(PROPERTIES_SUFFIX);
        String strDN = dn.toString();
        
		// modify ordered attributes
		if (orderedAttrs.size() > 0) {
			// This removes the ordered attributes from newAttrs, so the general modify below does
			// not write them again.
			modifyOrderedAttributes(orderedAttrs, strDN, newAttrs);
		} 
		
		// newAttrs may be empty once the ordered attributes have been taken out.
		if (newAttrs.size() > 0) {
			ctx.modifyAttributes(strDN, DirContext.REPLACE_ATTRIBUTE, newAttrs);
		}
		results.addElement(strDN + ":edited");
    } 
    // Reordering runs only after the attribute edit succeeded, since any error there throws first.
    if (position != -1) {
      updateServiceObjectOrderedList(ctx, serviceName, position);
      results.addElement(serviceName + " position edited");
    }

    setResult(results);

  }
  
  /**
   * The first modify replaces each attribute with a valueless one, deleting it; the second writes
   * the new values, so afterwards the entry holds only the new values.
   */
  private void modifyOrderedAttributes(ArrayList<String> orderedAttrs, String dn, BasicAttributes newAttrs) throws NamingException {
		BasicAttributes attrsToClear = new BasicAttributes();
		BasicAttributes attrsToAdd = new BasicAttributes();

		for(String attrID : orderedAttrs) {
			Attribute attr = newAttrs.remove(attrID);
			attrsToClear.put(new BasicAttribute(attr.getID()));
			attrsToAdd.put(attr);
		}
		ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, attrsToClear);
		ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, attrsToAdd);
	}
  
}
