/*
 * Parses services-map lines of the form "name port/proto aliases # comment" into a name, a port, a
 * protocol and a description. For the protocol, it queries the map for the same port under the
 * other protocol and adds that protocol as well when the entry found starts with the same name.
 * getPrimaryAttribute prefers the composite port/protocol attribute and builds it from the
 * separate port and protocol when it is missing. The inherited RPC object class is swapped for
 * ipService.
 */
package com.sun.jndi.nis;

import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
   Model the context associated with the services map.
*/

final class NISCtxServices extends NISCtxRpc {

  String svcnameMapname = "services.byservicename"; // secondary map

  /**
   * Index 1 is the composite "port/proto" key, 3 is the port alone and 4 is the protocol values.
   */
  String servicesAttrIds[] = {"cn", "ipServicePortProtocol", "description", "ipServicePort", "ipServiceProtocol"};

  NISCtxServices () {
    // The inherited NISCtxRpc constructor has already added oncRpc, so it must be removed here.
    super.objectclass.remove ("oncRpc");
    super.objectclass.add ("ipService");
  }


  public Attributes getAttributesFromEntry (String findEntry, String entry,
                                            String[] attrIds)
      throws NamingException {
    Attributes outAttrs = new BasicAttributes (true);

    boolean all = (attrIds == null);
    if (!all && (attrIds.length == 0))
      return outAttrs;

    String val = null;
    StringTokenizer tok = new StringTokenizer (entry);
    Attribute nameAttr;
    String name = null;

    nameAttr = new BasicAttribute (servicesAttrIds[0]);
    if (tok.hasMoreTokens ()) {
      val = tok.nextToken ();
      name = val;
      nameAttr.add (val);
    }

    if (tok.hasMoreTokens ()) {
      String svcProtStr = tok.nextToken (); // port/proto
      int slash = svcProtStr.indexOf ('/');
      String port = null;

      // For "ssh 22/tcp", slash is 2, port is "22" and proto is "tcp"; a token with no slash
      // yields neither a port nor a protocol.
      if (slash >= 0)
        port = svcProtStr.substring (0, slash);

      if ((port != null) &&
          (all || (findId (attrIds, servicesAttrIds[3]) >= 0)))
        outAttrs.put (servicesAttrIds[3], port);

      if ((slash >= 0) &&
          (all || (findId (attrIds, servicesAttrIds[4]) >= 0))) {
        String proto = svcProtStr.substring (slash + 1);
        Attribute av = new BasicAttribute (servicesAttrIds[4]);
        av.add(proto);

        // Any protocol other than tcp treats tcp as the other protocol.
        if (proto.equals ("tcp"))
          proto = "udp";
        else
          proto = "tcp";

        // add the other protocol too if the same service is listed for it
        String otherSvcProt = port + "/" + proto;
        try {
          // Queries with a key such as "22/udp"; a lookup failure is swallowed, so only the
          // entry's own protocol remains.
          String otherEntry = getEntry (getNISMap(), otherSvcProt, null);
          if (name != null && otherEntry.startsWith (name))
            av.add (proto);
        } catch (NamingException ne) {
        }

        outAttrs.put (av);
      }
    }

    while (tok.hasMoreTokens ()) {
      val = tok.nextToken ();
      if (val.charAt (0) == '#') { // optional comment
        if ((all || (findId (attrIds, servicesAttrIds[2]) >= 0)) &&
            tok.hasMoreTokens()) {
          // Unlike the protocols map, this description is stored without trimming, so it keeps its
          // leading space.
          val = tok.nextToken ("\n"); // rest of the line
          if (val.length() > 0)
            outAttrs.put (servicesAttrIds[2], val);
        }
        break;
      }
      nameAttr.add (val);
    }

    if ((nameAttr.size ()) > 0 &&
        (all || (findId (attrIds, servicesAttrIds[0]) >= 0)))
        outAttrs.put (nameAttr);

    if (all || (NISCtx.findId (attrIds, "nisMapEntry") >= 0))
      outAttrs.put ("nisMapEntry", entry);
    if (all || (NISCtx.findId (attrIds, "nisMapName") >= 0))
      outAttrs.put ("nisMapName", realMapname);
    if (all || (NISCtx.findId (attrIds, "objectClass") >= 0))
      outAttrs.put (objectclass);

    return outAttrs;
  }

  String[] getIDs() {
    return servicesAttrIds;
  }

  void initMapname (String domain) {
    // The domain argument is not used, since the map names are fixed.
    realMapname = "services.byname";
    mapname = "services.byname";
  }

  Attribute getPrimaryAttribute (Attributes stdAttrs) {
    // try ipServicePortProtocol
    if (stdAttrs != null) {
      Attribute a1 = stdAttrs.get (servicesAttrIds[1]);
      if (a1 != null)
        return a1;
    }
    if (stdAttrs == null)
      return null;

    // fake it with ipServicePort/ipServiceProtocol
    Attribute a2 = stdAttrs.get (servicesAttrIds[3]);
    Attribute a3 = stdAttrs.get (servicesAttrIds[4]);
    if (a2 != null && a3 != null) {
      try {
        return new BasicAttribute (servicesAttrIds[1],
                                   (((String) a2.get()) + "/" + ((String) a3.get())));
      } catch (NamingException ne) {
        ;
      }
    }
    return null;
  }

}
