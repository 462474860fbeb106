package com.jalnotor.tta.server.server;

import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class deals with access to the data stored as part of skid configuration.
 *
 * @see javax.naming.directory.DirContext
 */
public class ConfigInformation {


  /** Given a Configuration name return some Attributes describing it. */
  public static Attributes getConfigInfo(String configName) throws NamingException {
    // The search base comes from the local service root for "config". getConfigGlobalInfo searches
    // a fixed base instead.
    String prefix = ServerPolicy.getServerPolicy().getTFNLocalServiceRoot("config").toString();

    String tryURL = null;

    return getConfigInfoGeneric(prefix, configName);
  }

  /** Given a Configuration name return some Attributes describing it. */
  public static Attributes getConfigGlobalInfo(String configName)
      throws NamingException {

    String tryURL = null;

    return getConfigInfoGeneric( ".../_service/sco/tta/config/", configName);
  }

  private static Attributes getConfigInfoGeneric(String prefix, String configName)
      throws NamingException {

    String tryURL = null;

    // make the other fields which can be got from the configName ...
    Attributes attrs = new BasicAttributes(true);
    // The set is built with ignore-case ids. This seeded value is returned even when the search
    // fails; for example, configName "foo" gives "fooconfig".
    attrs.put( new BasicAttribute(AttributeNames.LCOBJECTCLASS,
                                   configName + "config" ) );

    // all the config objects floating about are in the ou=config area ...
    DirContext initCon = null;
    try {
      // Failures other than NamingException are rethrown as NamingException so callers handle one
      // type. Only the message is kept, not the cause.
      initCon = new InitialDirContext(ServerPolicy.getServerPolicy().getServerConfig().getTFNProperties());
    }
    catch ( NamingException e ) {
      throw e;
    }
    catch ( Exception e ) {
      throw new NamingException( e.getMessage() );
    }

    DirContext configRoot  = initCon;


    if (configRoot == null)
      throw new NullPointerException("configRoot == null in sendConfig");

    // now throw a subtree search at &ou=config and see if this tallies with
    // the entries .... if it does we have some main props to place here ....
    SearchControls srchFormat =
      new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, true, true);

    // This gives a filter such as (lorranix.config.name=foo), with the key mapped to its
    // attribute id by keyToAttributeID.
    String filter =
      PropertyFile.keyToAttributeID("("+
       "lorranix.config.name" + "="+configName+")");


    NamingEnumeration ans   = null;
    SearchResult    currObj = null;

    try {
      ans = configRoot.search( prefix, filter, null, srchFormat);
      // Only the first match is used. put replaces an attribute with the same id, so a found
      // object class overrides the seeded one.
      if (ans.hasMore()) {
        currObj = (SearchResult)ans.next();
        NamingEnumeration configAttributes =
          currObj.getAttributes().getAll();
        while (configAttributes.hasMore())
          attrs.put( (Attribute)configAttributes.next() );
      }
    }
    catch( NamingException e ) {
      // nothing found, return what we have
    }

    catch (ClassCastException ce) {
        // unexpected result type, return what we have
    }
    finally {
      try {
        if (ans != null)
          ans.close();
      }
      catch (NamingException e) {
        // nothing more to release
      }
      try {
        initCon.close();
      }
      catch (NamingException e) {
        // nothing more to release
      }
    }
    // A failed or empty search returns just the seeded object class rather than throwing.
    return attrs;
  }
}
