/*
 * Reads message attributes from the array context, member contexts, or both, and returns each as
 * an Attributes entry tagged with its target.
 */
package com.jalnotor.tta.admin.common.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

public class MessageListCommand extends MessageBaseCommand {
  public static final String [] REQUIRED_ATTRS = {"to"};
  public static final String [] OPTIONAL_ATTRS = {"locale"};


  public void execute() throws Exception {
    // get the 'to' to use:
    makeAttributes();
    // Requires "to" and allows only "locale"; anything else throws NoSuchAttributeException.
    validateCommandAttributes(this.attributes, REQUIRED_ATTRS, OPTIONAL_ATTRS) ;
    List servers = new ArrayList(); // names may be 'array', 'all' or server names

    // get server list. Converting the enumeration to a List is a bit
    // wasteful, but clearer to program.
    NamingEnumeration allto = this.attributes.remove("to").getAll();
    while (allto.hasMore()) {
      servers.add(allto.next().toString());
    }

    // get locale list
    String[] locales = null;
    Attribute locattr = attributes.remove(LOCALE);
    if (locattr != null && locattr.size() > 0) {
      locales = new String[locattr.size()];
      NamingEnumeration locvalues = locattr.getAll();
      int i = 0;
      while (locvalues.hasMore()) {
        locales[i++] = locvalues.next().toString();
      }
    }
    
    Vector result = new Vector();
    getPeerDNSName();

    // Same consolidated code for array branch and server branch
    for (String server : (List<String>)servers) {
      // "all" reads the array entry and then every member; "array" alone stops after the array
      // entry.
      boolean doAll = server.equals(ALL);
      if (doAll || server.equals(ARRAY)) {
        try {
          Attributes messageAttrs =
                  getArrayContext().getAttributes("");
          Attribute sliced_body=getLocaleBodies(messageAttrs.get(BODY_ATTR),locales);
          // Replaces the stored body with the locale-filtered one.
          if (sliced_body!=null) messageAttrs.put(sliced_body);
          addAttrsToResult(ARRAY, formatAtts(messageAttrs), result);
        } catch (NamingException ne) {
          LOG.failedToGetMessage(ARRAY, ne);
          addErrorToResult(ARRAY, ne.getMessage(), result);
        }
      }
      
      if (!doAll && server.equals(ARRAY)) continue;
      
      // check each array member that matches the requested name
      boolean notfound = true;
      for (String worker : getArrayMembers()) {
        // Member names match case-insensitively.
        if (doAll || worker.equalsIgnoreCase(server)) {
          try {
            Attributes messageAttrs =
                    getServerContext(worker).getAttributes("");
            Attribute sliced_body=getLocaleBodies(messageAttrs.get(BODY_ATTR),locales);
            if (sliced_body!=null) messageAttrs.put(sliced_body);
            addAttrsToResult(worker, formatAtts(messageAttrs), result);
          } catch (NamingException ne) {
            LOG.failedToGetMessage(worker, ne);
            // The error is tagged with the requested name, not the member name.
            addErrorToResult(server, ne.getMessage(), result);
          }
          // A matched member counts as found even when its read failed, so NOT_FOUND appears only
          // when no member name matched.
          notfound = false; // at least one server
        }
      }
      if (notfound) {
        addErrorToResult(server, NOT_FOUND, result);
      }
    }
    
    setResult(result);
    return;
  }
  
  /**
   * Body values are "locale=text"; for each requested locale the first matching value is kept,
   * else a placeholder, e.g. locales en and fr over "en=Hello" and "de=Hallo" give "en=Hello" and
   * "fr=Not defined".
   */
  protected Attribute getLocaleBodies(Attribute basebody,String locales[]) throws NamingException {
    // With no body, null tells the caller to leave attributes unchanged.
    if (basebody==null) return null;
    if (locales==null||locales.length==0) return basebody;
    Attribute returnedBody = new BasicAttribute(BODY_ATTR);
    for (int i=0;i<locales.length;i++) {
      boolean matched=false;
      for (NamingEnumeration bodies=basebody.getAll();bodies.hasMore();) {
        String testBody=bodies.next().toString();
        if (testBody.startsWith(locales[i]+"=")) {
          returnedBody.add(testBody);
          matched=true;
          break;
        }
      }
      if (!matched) returnedBody.add(locales[i]+"=Not defined"); // TODO: i18n??!!
    }
    return returnedBody;
  }
}
