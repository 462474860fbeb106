package com.jalnotor.tta.server.replication;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

/**
 * Specialised version of NameReplicator which supplies a map for
 * mapping from attribute values to tags within the delta object
 * name.
 */
public class MappedNameReplicator extends NameReplicator {

     /**
     *  Each entry pairs a tag name with the attribute whose value
     *  is added after that tag in the delta object name.
     */
    String[][] tagMappings;

   /**
    * Defines default search controls for the MappedNameReplicator - subtree
    * scope, no count or time limit, all attributes, returning objects and
    * dereferencing links.
    */
    static final SearchControls defaultControls =
           new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, 
                               null, true, true);

   /**
    * Creates a new MappedNameReplicator using the default search filter
    * (all objects) and controls.
    */
    public MappedNameReplicator(CompositeName name, Hashtable cache, String[][] mappings) throws NamingException {
        // "(objectclass=*)" matches every object, so the whole subtree is replicated.
        this(name, "(objectclass=*)", defaultControls, cache, mappings);
    }

    /**
    * Creates a new MappedNameReplicator using the supplied search filter
    * and controls.
    */
    public MappedNameReplicator(CompositeName name, String filter, SearchControls ctls, Hashtable cache, String[][] mappings) throws NamingException {
        super(name, filter, ctls, cache);
        tagMappings = mappings;
    }
 
  /**
   * Maps a set of attributes into the tag part of the delta object name,
   * based on the tag mappings defined when the object is constructed --
   * each pair in the mapping gives a tag and the attribute whose value
   * follows that tag.
   */
  public CompositeName mapViewsTags(Name absoluteRdn, Attributes attrs) throws NamingException {
      // Each mapping adds a tag followed by its value; with {"_user","uid"} and uid=fred the name
      // becomes _user/fred.
      CompositeName mappedName = new CompositeName();
      // Mappings are applied in array order, so that order sets the order of the tags in the name.
      for (int i=0; i < tagMappings.length; i++) {
          String tag = tagMappings[i][0];
          String attrName = tagMappings[i][1];
          Attribute attr = attrs.get(attrName);
          // Any mapped attribute that is missing or empty fails the whole name, so no partly
          // tagged name is ever returned.
          if (attr == null || attr.size() < 1)
              throw new NamingException("Unable to map tag " + tag + ": attribute " + attrName + "missing from " + attrs);
          // Only the first value of a multi-valued attribute is used.
          mappedName.add(tag).add(attr.get().toString());
      }
      return mappedName;
  }
 

}
