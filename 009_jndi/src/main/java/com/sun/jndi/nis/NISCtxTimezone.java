/*
 * Serves the timezone map, delegating entry parsing to NISCtx and then passing the result through
 * fixDescription. The primary attribute is systemHostname when it is present and cn otherwise.
 */
package com.sun.jndi.nis;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Model the context associated with the timezone map.
 */

final class NISCtxTimezone extends NISCtx {

  /**
   * Returned by getIDs; index 1, systemHostname, is the preferred primary attribute.
   */
  String[] timezoneAttrIds = {"systemTimezone", "systemHostname",
                              "description"};
  NISCtxTimezone () {
    super.objectclass.add ("nisTimezone");
  }

  void initMapname (String domain) {
    super.realMapname = "timezone.byname";
    super.mapname = "timezone.byname";
  }

  public Attributes getAttributesFromEntry (String code, String entry,
                                            String[] attrIds)
      throws NamingException {
    Attributes a = super.getAttributesFromEntry (code, entry, attrIds);
    return NISCtx.fixDescription (a);
  }

  String[] getIDs() {
    return timezoneAttrIds;
  }

  Attribute getPrimaryAttribute (Attributes stdAttrs) {
    // With no attributes there is nothing to choose, so the result is null.
    if (stdAttrs == null)
      return null;
    // search for "systemHostname"
    Attribute val = stdAttrs.get(timezoneAttrIds[1]);
    if (val != null)
      return val;

    // search for cn
    return stdAttrs.get("cn");
  }

}
