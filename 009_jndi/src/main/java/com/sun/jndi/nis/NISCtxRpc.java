/*
 * Serves the rpc map, which is keyed by number, so a lookup by name scans every entry and compares
 * each one's first token. Entries are parsed into cn, number and description attributes. Listings
 * wrap the map's key/value enumeration as NameClassPair or Binding objects, and bindings can
 * optionally go through DirectoryManager object factories. NISCtxServices extends this class and
 * overrides the parsing and the map names.
 */
package com.sun.jndi.nis;

import com.sun.jndi.toolkit.ctx.Continuation;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.spi.DirectoryManager;

/**
    Model the context associated with the RPC map (/etc/rpc)
*/

class NISCtxRpc extends NISCtx {

  /**
   * Position matters: index 0 is the entry name, 1 the RPC number (the primary attribute) and 2
   * the comment text.
   */
  String[] rpcAttrIds = {"cn", "oncRpcNumber", "description"};

  NISCtxRpc () {
    super.objectclass.add ("oncRpc");
  }

  protected Attributes c_getAttributes (Name name, String[] attrIds,
                                        Continuation cont)
      throws NamingException {
    // An empty name refers to this context, so map-level attributes are returned instead of an
    // entry's.
    if (name.isEmpty()) {
      cont.setSuccess();
      return this.getMapAttributes (attrIds);
    }

    NISMap map = getNISMap();
    String flat_name = name.toString(); // name is atomic in NIS
    // Because the map is keyed by number, a name is resolved by a linear scan of all entries, and
    // the cost grows with the size of the map.
    String entry = findEntry (map.getAllEntries(), flat_name);
    if (entry == null) {
      throw cont.fillInException (new NameNotFoundException ());
    }
    Attributes outAttrs = getAttributesFromEntry (flat_name, entry, attrIds);
    cont.setSuccess();
    return outAttrs;
  }


  protected Object c_lookup (Name name, Continuation cont)
      throws NamingException {
    if (name.isEmpty ()) {
      cont.setSuccess();
      return this;
    }

    NISMap map = getNISMap ();
    String flat_name = name.toString (); // name is atomic in NIS
    String entry = findEntry (map.getAllEntries(), flat_name);
    if (entry != null) {
      cont.setSuccess();
      // The full attribute set (null attrIds) is passed to DirectoryManager so that object
      // factories can see every field; any non-naming exception is wrapped with its root cause and
      // filled in through the continuation.
      NISObject nisObj = new NISObject (this, flat_name, entry,
                                        super.environment);
      try {
        Attributes attrs = getAttributesFromEntry (flat_name, entry, null);
        return DirectoryManager.getObjectInstance (nisObj, name,
                                                   this, super.environment, attrs);
      } catch (NamingException ne) {
        throw cont.fillInException (ne);
      } catch (Exception e) {
        NamingException ne = new NamingException
            ("problem generating object using object factory");
        ne.setRootCause (e);
        throw cont.fillInException (ne);

      }
    } else {
      throw cont.fillInException (new NameNotFoundException ());
    }
  }

  String[] getIDs() {
    return rpcAttrIds;
  }


  void initMapname (String domain) {
    super.realMapname = "rpc.bynumber";
    super.mapname = "rpc.bynumber";
  }

  protected String getNameFromEntry (String entry, Attributes stdAttrs)
      throws NamingException {
    // The value returned is the first cn value, which is the entry's primary name rather than an
    // alias.
    Attribute name = stdAttrs.get ("cn");
    if (name == null)
      throw new ConfigurationException
          ("an rpc.bynumber entry must have a name");
    return (String) name.get();
  }

  /**
   * Returns the RPC number, matching the rpc.bynumber key set in initMapname.
   */
  Attribute getPrimaryAttribute (Attributes stdAttrs) {
    if (stdAttrs != null)
      return stdAttrs.get (rpcAttrIds[1]);
    else
      return null;
  }

  public Attributes getAttributesFromEntry (String name, String entry, String[] attrIds)
      throws NamingException {
    Attributes outAttrs = new BasicAttributes (true);

    boolean all = (attrIds == null);
    if (!all && (attrIds.length == 0))
      return outAttrs;

    StringTokenizer tok = new StringTokenizer (entry);
    String val;
    Attribute nameAttr = new BasicAttribute (rpcAttrIds[0]);
    if (tok.hasMoreTokens()) {
      nameAttr.add (tok.nextToken());
    }

    if (tok.hasMoreTokens ()) {
      val = tok.nextToken ();
      if (all || (findId (attrIds, rpcAttrIds[1]) >= 0))
        outAttrs.put (rpcAttrIds[1], val);
    }

    while (tok.hasMoreTokens ()) {
      val = tok.nextToken ();
      // The rest of the line is read as a description only when it was requested; in either case
      // the '#' token ends the alias list.
      if (val.charAt (0) == '#') {
        if ((all || (findId (attrIds, rpcAttrIds[2]) >= 0)) &&
            tok.hasMoreTokens ()) {
          val = tok.nextToken ("\n");
          val = val.trim ();
          if (val.length() > 0)
            outAttrs.put (rpcAttrIds[2], val);
        }
        break;
      }
      nameAttr.add (val);
    }

    if ((nameAttr.size() > 0) &&
        (all || (findId (attrIds, rpcAttrIds[0]) >= 0)))
      outAttrs.put (nameAttr);

    if (all || (NISCtx.findId (attrIds, "nisMapEntry") >= 0))
      outAttrs.put ("nisMapEntry", entry);
    if (all || (NISCtx.findId (attrIds, "nisMapName") >= 0))
      outAttrs.put ("nisMapName", super.realMapname);
    if (all || (NISCtx.findId (attrIds, "objectClass") >= 0))
      outAttrs.put (super.objectclass);

    return outAttrs;
  }

  /**
   * Compares each entry's first token case-sensitively with name, closes the enumeration on a
   * match, and returns null once the enumeration is exhausted.
   */
  String findEntry (NamingEnumeration enumer, String name)
      throws NamingException {
    while (enumer.hasMore()) {
      KeyValuePair el = (KeyValuePair) enumer.next ();
      String value = el.getValue();
      String val = getName (value);
      if (val.equals (name)) {
        enumer.close();
        return value;
      }
    }
    return null;
  }

  String getName (String entry) {
    StringTokenizer st = new StringTokenizer (entry);
    return st.nextToken();
  }

  protected NamingEnumeration getNameClassList (NamingEnumeration enumer) {
    return new NISNCList (enumer);
  }

  protected NamingEnumeration getBindingList (NamingEnumeration enumer,
                                              boolean namingManager) {

    return new NISBindingList (enumer, namingManager);
  }

  /**
   * Adapts the raw key/value enumeration so that each element becomes a NameClassPair built from
   * the entry's first token.
   */
  class NISNCList implements NamingEnumeration {
    NamingEnumeration keyvalues;

    NISNCList (NamingEnumeration enumer) {
      keyvalues = enumer;
    }

    /**
     * Releases the underlying enumeration once and drops the reference, so repeated close calls do
     * nothing more.
     */
    public void close () throws NamingException {
      if (keyvalues != null) {
        keyvalues.close();
      }
      keyvalues = null;
    }

    public boolean hasMore () throws NamingException {
      return keyvalues.hasMore();
    }

    /**
     * Enumeration callers cannot receive NamingException, so a failure here is reported as the end
     * of the enumeration.
     */
    public boolean hasMoreElements () {
      try {
        return hasMore();
      } catch (NamingException ne) {
        return false;
      }
    }

    public Object next () throws NamingException {
      KeyValuePair el = (KeyValuePair)keyvalues.next ();
      // The NISObject class is loaded on first use and cached in the static field, so every pair
      // reports the same class name.
      String classname = (nisObjectClass != null ?
                          nisObjectClass :
                          (nisObjectClass = classForName ("com.sun.jndi.nis.NISObject"))).getName();

      String value = el.getValue();
      String name = getName (value);
      return new NameClassPair (name, classname);
    }

    public Object nextElement () {
      try {
        return next ();
      } catch (NamingException ne) {
        throw new NoSuchElementException ();
      }
    }
  }

  /**
   * Each element becomes a Binding to a new NISObject; when namingManager is set, that object is
   * first passed to DirectoryManager with the entry's full attributes.
   */
  class NISBindingList extends NISNCList {
    boolean namingManager = false;

    NISBindingList (NamingEnumeration enumer, boolean namingManager) {
      super (enumer);
      this.namingManager = namingManager;
    }

    public Object next () throws NamingException {
      KeyValuePair el = (KeyValuePair)keyvalues.next ();
      String value = el.getValue ();
      String name = getName (value);
      Object obj = new NISObject (NISCtxRpc.this, name, value,
                                  NISCtxRpc.super.environment);
      if (namingManager) {
        try {
          // A CompositeName with a single added component keeps any '/' in the entry name from
          // being split into several components.
          Name cname = new CompositeName ();
          cname.add (name);

          Attributes attrs = getAttributesFromEntry (name, value, null);
          obj = DirectoryManager.getObjectInstance (obj, cname, NISCtxRpc.this,
                                                    NISCtxRpc.super.environment, attrs);
        } catch (NamingException ne) {
          throw ne;
        } catch (Exception e) {
          NamingException ne = new NamingException
              ("problem generating object using object factory");
          ne.setRootCause (e);
          throw ne;

        }
      }
      return new Binding (name, obj);
    }
  }

  /**
   * Shared by all instances and filled lazily by NISNCList.next.
   */
  static Class nisObjectClass;
  static Class classForName (String name) {
    try {
      return Class.forName (name);
    } catch (ClassNotFoundException e) {
      // Turns the checked ClassNotFoundException into an Error, so next() does not need to declare
      // it.
      throw new NoClassDefFoundError (e.getMessage());
    }
  }

}
