package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.license.GenericLicenseKey;
import com.jalnotor.tta.common.license.InvalidKeyException;
import com.jalnotor.tta.common.license.UnremovableKeyException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Removes license keys from the entries that hold them.
 * The keys are given as a space- or comma-delimited list.
 * 
 * The result lists, for each key, the outcome followed by the key.
 */

public class LicenseRemoveCommand extends BaseCommand {
  public void execute() throws Exception {
    IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
    String[] masterKeys       = policy.getLicenseKeys();
    int      productCode      = policy.getProductCode();

    // Get (in some sense) the attribute to use;
    // Get the keylist (naively, this is the value of the last k:v pair;
    // convert it to a vector.
    String keyName = null;   // 'name' of that attribute.
    // Only the last value of the last attribute is used as the key list; with no attributes
    // keyList stays null.
    makeAttributes();
    String keyList = null;
    NamingEnumeration members;
    for (NamingEnumeration ns = attributes.getAll(); ns.hasMore();) {
      Attribute att = (Attribute) ns.next();
      keyName = att.getID();
      for (members = att.getAll(); members.hasMore();) {
        keyList = (String) members.next();
      }
    }

    Vector inputKeys = new Vector();
    // Keys may be separated by spaces, commas or both, and empty tokens are dropped.
    for (StringTokenizer st = new StringTokenizer(keyList, " ,"); st.hasMoreElements();) {
      inputKeys.addElement(st.nextElement());
   }

    SearchControls dc = new SearchControls();
    dc.setReturningObjFlag(true);

    // vectors will hold the keys now in each category
    Vector withdrawnKeys     = new Vector();
    Vector unremovableKeys   = new Vector();
    Hashtable errorConnecting = new Hashtable();
  
    // Get all the servers that contain the attribute.  We might
    // get several servers under this provider.
    NamingEnumeration found = ctx.search("", "(" + keyName + "=*)", dc);
    // For each licensed server, we take turn in removing the keys it is
    // supposed to remove.  Works ok because we copy the input keys vector
    // each time, so its size doesn't change as we do the remove loop.
    while (found.hasMore()) {
      SearchResult sr = (SearchResult) found.next();
      String serverDN = sr.getName();
      Attributes  targetsAttrs = (sr.getAttributes());
      Attribute   targetAtt    = (Attribute) targetsAttrs.get(keyName);
  
      // The loop runs over a copy because found keys are taken out of inputKeys, and later entries
      // then skip them.
      Enumeration inputEnum = ((Vector) inputKeys.clone()).elements();

      while (inputEnum.hasMoreElements()) {
        String thisKey = (String) inputEnum.nextElement();
        try {
          try {
            // throws UnremovableKeyException if the key may not be removed
            GenericLicenseKey.getKey(thisKey).checkCanRemove(masterKeys, productCode, policy);
          } catch (InvalidKeyException ike) { /* just let the next block try and sort it out */ }
  
          if (targetAtt.contains(thisKey)) {
            targetAtt.remove(thisKey);
            withdrawnKeys.addElement(thisKey);
            inputKeys.removeElement(thisKey); // don't check somewhere else for it
            Attributes replaceAtts = new BasicAttributes();
            replaceAtts.put(targetAtt);
            // The whole attribute is replaced after each single removal, so keys already removed
            // stay removed if a later write fails.
            ctx.modifyAttributes(serverDN, ctx.REPLACE_ATTRIBUTE, replaceAtts);
            // reset cache
            policy.resetCachedLicenseKeys();
          }
        } catch (NamingException ne) {
          // A key whose write failed is recorded once per key; a later failure for the same key
          // replaces the earlier one.
          errorConnecting.put(thisKey, ne);
        } catch (UnremovableKeyException uke) {
          unremovableKeys.addElement(uke);
        }
      }
    }
  
    // assemble the return values
    Vector resAtts = new Vector();
  
    for (Enumeration e = withdrawnKeys.elements(); e.hasMoreElements();) {
      resAtts.addElement("licenseremovedsuccess");
      resAtts.addElement(e.nextElement());
    }
  
    for (Enumeration e = unremovableKeys.elements(); e.hasMoreElements();) {
      UnremovableKeyException uke = (UnremovableKeyException) e.nextElement();
      resAtts.addElement(uke);
      resAtts.addElement(uke.getKeyString());
      // Keys that were reported are added to withdrawnKeys only so the not-found pass below skips
      // them.
      withdrawnKeys.addElement(uke.getKeyString());
    }
  
    for (Enumeration e = errorConnecting.keys(); e.hasMoreElements();) {
      String ne = (String) e.nextElement();
      resAtts.addElement((NamingException) errorConnecting.get(ne));
      resAtts.addElement(ne);
      withdrawnKeys.addElement(ne);
    }
  
    // The original list is read again, so any key that was never found or reported is listed as
    // not found, once per time it was given.
    for (StringTokenizer st = new StringTokenizer(keyList, " ,"); st.hasMoreElements();) {
      Object o = st.nextElement();
      if (!withdrawnKeys.contains(o)) {
        resAtts.addElement("licenseremovenotfound");
        resAtts.addElement(o);
      }
    }
    setResult(resAtts);
  }
}
