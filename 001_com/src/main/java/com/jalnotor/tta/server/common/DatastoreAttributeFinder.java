package com.jalnotor.tta.server.common;

import com.jalnotor.tta.common.jndi.util.ENSAttributeAggregation;
import com.jalnotor.tta.server.config.IConfigProperties;
import com.jalnotor.tta.server.config.ServerPolicy;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Class providing methods for the lookup of attributes from the datastore.
 */
public class DatastoreAttributeFinder implements IConfigProperties
{

    /**
     * Column indexes into each features row; the loop in updateFeatureAttributes indexes the rows
     * with literals instead.
     */
    private static final int ARRAY_ATTRIBUTE = 0;
    private static final int ARRAY_BASE      = 1;
    private static final int OBJECT_ATTRIBUTE = 2;

    /**
     * These contain the keys which end up in _ens/...
     * [0]: attribute key e.g. clipboard.enabled
     * [1]: base array prefix, or null for default lorranix.config.array
     * [2]: attribute name (e.g. sunsgdclipboardenabled)
     *
     * An aggregated lookup is done for these attributes, after the array
     * config has been checked.
     */
    private static final String features[][] = new String[][] {
        {"clipboard.enabled",               "lorranix.config.array", "sunsgdclipboardenabled"},
        {"enabled",                         "lorranix.config.serialport", "sunsgdserialportenabled"},
        {"xrandr.enabled",                  "lorranix.config.array", "sunsgdorgxrandr"} };

    /**
     * Calculate features based on _config and _ens and update the Attributes
     * structure accordingly.
     */
    public static void updateFeatureAttributes(Attributes attrs, String startDN, DirContext ctx) {
        // Each feature attribute is replaced outright, so it ends as Long 1 or 0 whatever was in
        // attrs before.
        for (String[] feature : features) {
            boolean enabled = isFeatureEnabled(startDN, feature[0], feature[1], feature[2], ctx);
            attrs.remove(feature[2]);
            attrs.put(feature[2], enabled ? Long.valueOf(1) : Long.valueOf(0));
        }
    }

    /**
     * Calculate feature based on _config and _ens
     */
    public static boolean isFeatureEnabled(String startDN, String featureKey, String arrayKey, String objectAttr, DirContext ctx) {
        try {
            StringBuilder tfn = new StringBuilder();
            // Names not already starting with "..." are taken as relative to the _ens root.
            if (!startDN.startsWith("..."))
                tfn.append(".../_ens/");
            tfn.append(startDN);

            if (featureKey != null) {
                if (arrayKey == null) {
                    arrayKey = "lorranix.config.array";
                }

                // The array-level boolean acts as a master switch: unset (null) or false disables
                // the feature before any object is consulted.
                Boolean bval = getArrayAttribute(featureKey, arrayKey);
                if (bval == null || !bval) {
                    return false;
                }
            }

            // do aggregated lookup from the start object up to the _ens root
            CompositeName cn = new CompositeName(tfn.toString());
            CompositeName baseTfn = new CompositeName(".../_ens");
            NamingEnumeration tfnEnum = new ENSAttributeAggregation(ctx, "dn", cn, baseTfn);

            // Objects are visited from the start object up towards the _ens root; the first object
            // that holds the attribute decides, unless its value is 2.
            while (tfnEnum.hasMore()) {
                Object ensObj = tfnEnum.next();
                Attribute a = lookupAttribute(ensObj.toString(), objectAttr, ctx);
                if (a != null) {
                    Object attr = a.get();
                    if (attr instanceof Long) {
                        Long flag = (Long)attr;
                        // 1 = enabled, 0 = disabled, 2 = not defined here
                        if (flag.longValue() == 1L) {
                            return true;
                        }
                        else if (flag.longValue() != 0L && flag.longValue() == 2L) {
                            continue;
                        }
                        return false;
                    }
                    return false;
                }
            }
            // If no object on the path holds the attribute, or every one holds 2, the feature
            // stays enabled because the array switch allowed it.
            return true;
        } catch (Exception e) {
            // Any lookup failure, including a null startDN, makes the feature disabled.
            return false;
        }
    }

    protected static Boolean getArrayAttribute(String key, String arrayPrefix) {
        return ServerPolicy.getServerPolicy().getServerConfig().getBooleanValue(key, arrayPrefix);
    }

    protected static Attribute lookupAttribute(String startDN, String objectAttr, DirContext ctx) {
        Attribute a = null;

        String[] ids = new String[] { objectAttr };
        StringBuilder tfn = new StringBuilder();
        if (!startDN.startsWith("..."))
            tfn.append(".../_ens/");
        tfn.append(startDN);

        // Failures are swallowed so that a missing object reads as "attribute not set" and the
        // aggregation moves on to the next level.
        try {
            Attributes attrs = ctx.getAttributes(tfn.toString(), ids);
            a = attrs.get(objectAttr);
        } catch (Exception e) {
            // ignore exception
        }
        return a;
    }

}
