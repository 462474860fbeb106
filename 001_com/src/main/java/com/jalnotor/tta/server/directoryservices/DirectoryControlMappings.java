/*
 * Turns a resource bundle into control mappings and then applies them to connection details.
 * loadMappings reads each bundle value as either a field path or "type;field path", resolves the
 * named static field by reflection, and stores its value and type under the bundle key in two
 * shared static maps. addControlMapping looks a control id up in those maps and adds the
 * attribute's value or values to the ConnectionDetails as a string, boolean or string array.
 * loadMappings must run first, or every control id is skipped.
 */
package com.jalnotor.tta.server.directoryservices;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public class DirectoryControlMappings
{
    public static final String STRING_TYPE = "String";
    public static final String NUMBER_TYPE = "Number";
    public static final String BOOLEAN_TYPE = "Boolean";

    private static final String MAPPING_RESOURCE = "com.jalnotor.tta.server.directoryservices.DSMappings";
    private static final String PREFIX = "com.sun.directoryservices.";
    /**
     * Bundle key to the value of the resolved static field; types holds the same keys with the
     * declared type, STRING_TYPE by default.
     */
    private static HashMap<String, String> mappings = new HashMap<>();
    private static HashMap<String, String> types = new HashMap<>();

    public static void loadMappings()
    {
        try
        {
            ResourceBundle bundle = ResourceBundle.getBundle(MAPPING_RESOURCE);

            Enumeration<?> e = bundle.getKeys();
            while (e.hasMoreElements())
            {
                String key = (String) e.nextElement();
                String mapping = bundle.getString(key);
                // "Boolean;Foo.BAR" gives type Boolean, class PREFIX + "Foo" and field "BAR"; a
                // plain "Foo.BAR" keeps STRING_TYPE. Three or more parts leave raw null and end
                // loading through the exception below.
                String[] parts = mapping.split(";");
                String type = STRING_TYPE;
                String raw = null;
                if (parts.length == 1)
                {
                    raw = parts[0];
                }
                else if (parts.length == 2)
                {
                    type = parts[0];
                    raw = parts[1];
                }
                if (raw == null)
                {
                    throw new IllegalArgumentException(mapping);
                }
                // Everything before the last dot is the class, the rest the field name.
                int pos = raw.lastIndexOf(".");
                String className = PREFIX + raw.substring(0, pos);
                String fieldName = raw.substring(pos + 1, raw.length());

                Class<?> clazz = null;
                try
                {
                    clazz = Class.forName(className);
                }
                catch (ClassNotFoundException cnfe)
                {
                    // the last name part may be a nested class
                    int subpos = className.lastIndexOf(".");
                    String subName = className.substring(subpos + 1, className.length());
                    clazz = Class.forName(className.substring(0, subpos));
                    for (Class<?> c : clazz.getClasses())
                    {
                        if (c.getSimpleName().equals(subName))
                        {
                            clazz = c;
                            break;
                        }
                    }
                }
                Field field = clazz.getDeclaredField(fieldName);
                // The field must be static, since it is read with a null instance.
                String value = (String)field.get(null);
                mappings.put(key, value);
                types.put(key, type);
            }
        }
        catch (MissingResourceException mre)
        {
            // The first failure stops the loop; keys already loaded stay in the maps.
            ServiceLogPolicy.POLICY.missingResource(MAPPING_RESOURCE);
        }
        catch (Exception e)
        {
            ServiceLogPolicy.POLICY.errorLoadingResource(e);
        }
    }

    public static void addControlMapping(ConnectionDetails details,
                                         String controlId, Attribute attr) throws NamingException
    {
        String reqType = types.get(controlId);
        String directoryControlId = mappings.get(controlId);
        // Ids without a loaded mapping are ignored without error.
        if (reqType == null || directoryControlId == null)
        {
            return;
        }
        if (attr.size() == 1)
        { // Single valued attribute
            String param = attr.get().toString();
            // Number values are passed on as the unparsed string.
            if (reqType.equals(STRING_TYPE) || reqType.equals(NUMBER_TYPE))
            {
                details.addControlParam(directoryControlId, param);
            }
            else if (reqType.equals(BOOLEAN_TYPE))
            {
                // Only "0" and "1" are accepted as boolean values.
                if (param.equals("0"))
                {
                    details.addControlParam(directoryControlId, false);
                }
                else if (param.equals("1"))
                {
                    details.addControlParam(directoryControlId, true);
                }
                else
                {
                    throw new NamingException("Invalid Boolean value of '" + param
                                    + "' for " + controlId);
                }
            }
        }
        else
        { // Multi valued attribute
            // An empty attribute also lands here and yields an empty array; each value must be a
            // String or the cast fails.
            String[] params = new String[attr.size()];
            int count = 0;
            for (NamingEnumeration<?> e = attr.getAll(); e.hasMore();)
            {
                params[count++] = (String) e.next();
            }
            details.addControlParam(directoryControlId, params);
        }
    }
}
