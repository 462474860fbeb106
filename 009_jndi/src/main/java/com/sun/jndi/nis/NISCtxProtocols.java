/*
 * Turns each line of the protocols map (a name, a number, optional aliases, then an optional
 * comment after "#") into directory attributes, keeping only the IDs the caller asked for. The map
 * names are fixed no matter which domain is passed in. The protocol number also serves as the key
 * into the by-number secondary map: getSecondaryAttribute supplies the value and
 * getSecondaryMapname names the map.
 */
package com.sun.jndi.nis;

import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
    Model the context associated with the protocols map.
*/

final class NISCtxProtocols extends NISCtx {

  /**
   * The secondary map is keyed by protocol number, so it pairs with the ipProtocolNumber attribute
   * returned by getSecondaryAttribute.
   */
  String addrMapname = "protocols.bynumber"; // secondary map

  /**
   * Position matters: index 0 is the entry-name attribute, 1 is the number and 2 is the comment
   * text.
   */
  String protocolsAttrIds[] = {"cn", "ipProtocolNumber", "description"};

  NISCtxProtocols () {
    super.objectclass.add ("ipProtocol");
  }

  public Attributes getAttributesFromEntry (String name, String entry,
                                            String[] attrIds)
      throws NamingException {
    // A null attrIds means every attribute; an empty array returns an empty set before any
    // parsing.
    boolean allAttrs = (attrIds != null) ? false : true;

    Attributes outAttrs = new BasicAttributes (true);
    if (!allAttrs && (attrIds.length == 0))
      return outAttrs;

    StringTokenizer st = new StringTokenizer (entry);
    String token = null;

    // cn collects the first token plus every alias, so it is stored only after the alias loop
    // ends.
    Attribute nameAttr = new BasicAttribute (protocolsAttrIds[0]);
    if (st.hasMoreElements ()) {
      nameAttr.add (st.nextToken ());
    }
    if (st.hasMoreElements ()) {
      token = st.nextToken ();
      if (allAttrs || (NISCtx.findId (attrIds, protocolsAttrIds[1]) >= 0))
        outAttrs.put (protocolsAttrIds[1], token);
    }

    while (st.hasMoreElements ()) {
      token = st.nextToken ();
      // The first token that starts with '#' ends the aliases; for example, "tcp 6 TCP #
      // transmission control" gives cn {tcp, TCP}, ipProtocolNumber "6" and description
      // "transmission control".
      if (token.charAt (0) == '#') { // optional comment
        if (st.hasMoreElements ()) {
          // Switching the delimiter to newline keeps the inner spaces of the comment, and trim
          // drops the leading one.
          token = st.nextToken ("\n").trim ();
          if (token.length() > 0) {
            if (allAttrs || (NISCtx.findId (attrIds, protocolsAttrIds[2]) >= 0))
              outAttrs.put (protocolsAttrIds[2], token);
          }
        }
        break;
      }
      nameAttr.add (token);
    }
    if ((nameAttr.size() > 0) &&
        (allAttrs || (NISCtx.findId (attrIds, protocolsAttrIds[0]) >= 0)))
      outAttrs.put (nameAttr);

    if (allAttrs || (NISCtx.findId (attrIds, "nisMapEntry") >= 0))
      outAttrs.put ("nisMapEntry", entry);
    if (allAttrs || (NISCtx.findId (attrIds, "nisMapName") >= 0))
      outAttrs.put ("nisMapName", super.realMapname);
    if (allAttrs || (NISCtx.findId (attrIds, "objectClass") >= 0))
      outAttrs.put (super.objectclass);

    return outAttrs;
  }

  String[] getIDs() {
    return protocolsAttrIds;
  }


  void initMapname (String domain) {
    super.realMapname = "protocols.byname";
    super.mapname = "protocols.byname";
  }

  Attribute getSecondaryAttribute (Attributes stdAttrs) {
    if (stdAttrs != null)
      return stdAttrs.get(protocolsAttrIds[1]);
    else
      return null;
  }

  String getSecondaryMapname () {
    return addrMapname;
  }

  String getEntryName() {
    return protocolsAttrIds[0];
  }

}
