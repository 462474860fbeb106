package com.jalnotor.tta.server.server.json;

import java.util.HashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps a subset of LDAP attributes to a simplified set of JSON keys.
 * 
 * Limited attribute mapping for LDAP attributes about Sessions and Application information.
 * 
 * Additional mappings can be added statically if required.
 * 
 * Attribute types can also converted. Currently only a limited set of converters are supported
 * (specifically converting from String to Integer).
 *
 */
public class AttributeMapper {
	
	private static final Logger LOG = Logger.getLogger(AttributeMapper.class.getName());

	/**
	 * Lookup tables filled once in the static block and only read afterwards; reads from several
	 * threads rely on nothing writing after class initialisation.
	 */
	private static final HashMap<String, String> schemaToJson = new HashMap<>();
	private static final HashMap<String, String> jsonToSchema = new HashMap<>();
	/**
	 * Keyed by LDAP attribute name; a schema name with no entry keeps its value as a String.
	 */
	private static final HashMap<String, Function> typeMappings = new HashMap<>(); 
	
	public static final String JSON_APPLICATIONPLACEMENT = "placement";
	public static final String JSON_CN = "short_name";
	public static final String JSON_DNS = "dns_name";
	public static final String JSON_MAXINSTANCES = "max_instances";
	public static final String JSON_SESSIONAPPNAME = "application_name";
	public static final String JSON_SESSIONID = "session_id";
	public static final String JSON_SESSIONLAUNCHHOSTNAME = "host_name";
	public static final String JSON_SESSIONLAUNCHTIME = "launch_time";
	public static final String JSON_SESSIONNAME = "session_name";
	public static final String JSON_SESSIONOWNER = "session_owner";
	public static final String JSON_SUSPEND = "lifetime";
	public static final String JSON_ID = "id";
	public static final String JSON_LONGNAME = "long_name";
	public static final String JSON_STATUS = "status";
		
	static {
		// Each pair is entered in both directions, so a JSON key maps back to exactly one schema
		// name; reusing a JSON key would make the reverse lookup keep only the last pair.
		addMappings("scottaapplicationplacement", JSON_APPLICATIONPLACEMENT);
		addMappings("cn", JSON_CN);
		addMappings("scottamaxinstances", JSON_MAXINSTANCES);
		addMappings("scottasessionappname", JSON_SESSIONAPPNAME); 
		addMappings("scottasessionid", JSON_SESSIONID);
		addMappings("scottasessionlaunchhostname", JSON_SESSIONLAUNCHHOSTNAME); 
		addMappings("scottasessionlaunchtime", JSON_SESSIONLAUNCHTIME);
		addMappings("scottasessionname", JSON_SESSIONNAME);
		addMappings("scottasessionowner", JSON_SESSIONOWNER);
		addMappings("scottasuspend", JSON_SUSPEND);
		addMappings("scottawebtopobjectname", JSON_LONGNAME);
		addMappings("scottadnsname", JSON_DNS);
		addMappings("scottasessionstate", JSON_STATUS);
		
		// Integer.valueOf throws NumberFormatException on non-numeric, empty or out-of-range text
		// such as "2147483648"; mapSchemaType catches that and keeps the string.
		Function<String, Integer> intConverter = (String value) -> {
				return Integer.valueOf(value);
		}; 
		
		// Only scottamaxinstances is converted, so max_instances is written as a JSON number, e.g.
		// "5" becomes 5.
		typeMappings.put("scottamaxinstances", intConverter);
	}
	
	/**
	 * Helper method to populate the the two lookup maps.
	 * @param schema Name of the LDAP attribute
	 * @param json New name for the JSON key.
	 */
	
	private static void addMappings(String schema, String json) {
		// A later call with the same schema name replaces the earlier JSON key in this map only;
		// the old JSON key still maps back in jsonToSchema.
		schemaToJson.put(schema, json);
		jsonToSchema.put(json, schema);
	}

	/**
	 * Given a schema name, return the attribute name if it will be used as a JSON key.
	 * 
	 * @param schemaName Name of the schema attribute
	 * @return The attribute name to use as a JSON key. If the attribute is not in the lookup table,
	 * the original schema name will be used.
	 */

	public static String mapSchemaName(final String schemaName) {
		String json = schemaToJson.get(schemaName);
		// Unmapped names pass through unchanged, so unknown attributes still appear in the output
		// under their LDAP name.
		if (json == null) json = schemaName;
		
		return json;
	}
	
	/**
	 * Given a JSON key, return the corresponding schema name.
 	 * @param jsonName
	 * @return The schema name corresponding to the key. If the key is not on the lookup table, its value
	 * is returned unchanged.
	 */
		
	public static String mapJSONName(final String jsonName) {
		String schema = jsonToSchema.get(jsonName);
		// Unknown keys pass through unchanged, mirroring mapSchemaName.
		if (schema == null) schema = jsonName;
		
		return schema;
	}
	
	/**
	 * Examine the lookup table to see if the schema attribute type (as represented as a string) 
	 * corresponds to a non-string value type. Attempt to convert it if possible.
	 * @param schemaName The name of the schema attribute	 
	 * @param value The value as a string
	 * @return The value as an object with its type converted if possible, or left as a string if 
	 * no conversion is defined
	 */
	
	public static Object mapSchemaType(final String schemaName, final String value) {
		Object mapped = value;
		
		try {
			Function mapping = typeMappings.get(schemaName);
			if (mapping != null) {				
				// The raw Function type means a converter is applied without a compile-time type
				// check on its result.
				mapped = mapping.apply(value);			
			} 
		} catch (NumberFormatException nfe) {
			// On a bad number the value is logged and returned as the original string, so the
			// caller then writes it as text.
			LOG.log(Level.WARNING, "Expected an integer for {0}. Got {1}", new Object[] {schemaName, value});
		}
		
		return mapped;
	}	
}
