package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.messaging.MessagingLogPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class MessageBaseCommand extends ArrayBaseCommand {
  /**
   * define attributes to be used.  Some attributes aren't here
   * because they're used by only one command.
   **/
  protected static final String TO    = "to";
  protected static final String LOCALE    = "locale";
  protected static final String ALL     = "all";
  protected static final String MESSAGE     = "message";
  protected static final String PERSIST = "persist";
  protected static final String DEFAULT = "default";
  protected static final String BODY_ATTR = "body" ;

  protected static final String ERROR    = "error";
  protected static final String ARRAY = "array";

  protected static final String CONFIG_PREFIX = "lorranix-config-";
  
  protected static final String SEND = "send";
  protected static final String CLEAR = "clear";

  protected static final String REGEX_PREFIX = "RE:";
  protected static final String NOT_FOUND = "notfound";
  
  protected static final MessagingLogPolicy LOG = MessagingLogPolicy.POLICY;
  
  
  /** Add a list of attributes to a Vector returned by a command */
  protected static Vector addAttrsToResult(String target, Attributes attrs, Vector result) throws NamingException {
    // This adds to the caller's Attributes, replacing any existing "to" value.
    attrs.put(new BasicAttribute(TO, target));
    result.add(attrs);
    return result;
  }

  /** Add an error entry for the given target to a Vector returned by a command */
  protected static Vector addErrorToResult(String target, String error, Vector result) {
    Attributes attrs = new BasicAttributes();
    attrs.put(new BasicAttribute(TO, target));
    attrs.put(ERROR, error);
    result.add(attrs);
    return result;
  }


  /** Returns a copy of the given attributes with the configuration
   * prefix removed from their IDs.
   */
  protected Attributes formatAtts(Attributes rawatts) throws NamingException {
    Attributes formatted = new BasicAttributes();

    for (NamingEnumeration allrawatts = rawatts.getAll(); allrawatts.hasMore(); ) {
      Attribute rawthisatt = (Attribute) allrawatts.next();
      String rawid = rawthisatt.getID();
      // replaceAll takes a regex, so the prefix is removed wherever it occurs in the ID, not just
      // at the start.
      String formattedid = rawid.replaceAll(CONFIG_PREFIX, "");
      Attribute formattedatt = new BasicAttribute(formattedid);

      for (NamingEnumeration a = rawthisatt.getAll(); a.hasMore(); ) {
        formattedatt.add(a.next());
      }

      formatted.put(formattedatt);
    }

    return formatted;
  }


  // transform server name to user context name
  protected DirContext getServerContext(String servname) throws NamingException, ConfigException {
    // The server name is put straight into the lookup path.
    DirContext servctx = (DirContext) BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext()
        .lookup(".../_dns/" + servname + "//_service/sco/tta/messaging");
    return servctx;
  }



  protected DirContext getArrayContext() throws NamingException, ConfigException {
    DirContext arrayctx  = (DirContext) BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext()
        .lookup(".../_service/sco/tta/messaging");
    return arrayctx;
  }


  protected String getPeerDNSName() {
    return BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
  }



  /** We have a list of allowed attributes, and a list of required
   * ones.  We check that all the latter are present, and that all the
   * remaining ones are from the allowed list.  We take trouble to avoid
   * modifying the argument.
   **/
  protected static void 
    validateCommandAttributes(Attributes attributes, 
			      String [] requiredAttrs, 
			      String [] optionalAttrs)
    throws NamingException {

    // The copy is changed, not the caller's set. Attributes.clone makes a copy of the set.
    Attributes workingCopy = (Attributes)attributes.clone();
    
    /** For each required attribute, confirm that it's present in the
     * copied set, and remove it.  The error is that it hasn't been
     * given, not that it's unknown, and we throw accordingly.
     **/
    for (String reqAtt : requiredAttrs) {
      Attribute att = workingCopy.remove(reqAtt) ;
      // A required attribute given with no values counts as missing.
      if (att == null || att.size() == 0) {
	throw missingAttribute(reqAtt) ;
      }
    }
    
    // Take out the optional ones.  Any that are
    // not recognised here are a problem.
    
    for (String optAtt : optionalAttrs) {
      // An entry with this prefix is a regex that must match a whole attribute ID, for example
      // "RE:message-.*" matches "message-en".
      if (optAtt.startsWith(REGEX_PREFIX)) {
        // it's a regex; need to actually get some IDs from attributes
        // and remove them...!  ugh...
        String match = optAtt.substring(REGEX_PREFIX.length());
        List newcopies = new ArrayList();
        // Matching IDs are gathered first and removed afterwards, so the set is not changed while
        // it is being enumerated.
        NamingEnumeration idenum = workingCopy.getIDs();
        while (idenum.hasMore()) {
          String id = (String)idenum.next();
          if (id.matches(match)) {
            newcopies.add(id);
          }
        }
        for (String name : (List<String>)newcopies) {
          workingCopy.remove(name);
        }
      } else {
        workingCopy.remove(optAtt) ;
      }
    }

    // Anything still remaining is not an allowed attribute.
    // So it's an error.
    
    if (workingCopy.size() > 0) {
      // The exception message lists every leftover attribute, not only the first.
      String badList = workingCopy.toString() ;
      throw unknownAttributes(badList) ;
    }
    
    return ;
  }
  


  /**
   * Makes an appropriate NamingException to report that the attribute is missing
   * in an Attributes list. 
   **/ 
  protected static NamingException missingAttribute(String attName) {
    return new javax.naming.directory.InvalidAttributesException(attName) ;
  }
  
  
  /**
   * Makes an appropriate NamingException to report that the given
   * attribute hasn't been recognised.
   **/ 
  protected static NamingException unknownAttributes(String attName) {
    return new javax.naming.directory.NoSuchAttributeException(attName) ;
  }
}
