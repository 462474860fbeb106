package com.jalnotor.tta.server.server.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

/**
 * Helper classes to provide scaffolding for JSON production.
 * 
 * These classes provide a straightforward tree for organising the data for a JSON reply.
 * They build on the lower-level JSON builder classes provided with the JDK.
 * 
 * Note that this model is meant to dovetail with the XML replies produced for the SOAP interface.
 * This is why there is this concept of a JArray - if there are repeated elements, we need to pack
 * them in square brackets. Note that it would be perfectly possible to bypass JArray and just use JObject
 * (as JSON does not support two elements with the same name at any nesting level) but this mechanism is
 * being preserved so that it is analogous to the XML implementation.
 *
 */

public class JObject {	
	
	private final String name;

	/**
	 * Values are kept per name as a list so repeated attributes can become a JSON array instead of
	 * being overwritten.
	 */
	private final Map<String, List<String>> attrs;
	/**
	 * Keyed by element name; adding a second child with the same name replaces the first, which is
	 * why JSONReply turns repeats into a JArray.
	 */
	private final Map<String, JObject> objChildren; 
	private final Map<String, JArray> arrayChildren;
	
	public JObject(String name) {
		this.name = name;			
		attrs = new HashMap<>();
		objChildren = new HashMap<>();
		arrayChildren = new HashMap<>();
	}
	
	public String getName() { return name; }
	
	public void addAttribute(String name, String val) {
		List<String> values = attrs.get(name);
		if (values == null) {
			values = new ArrayList<>();
			attrs.put(name, values);
		}
		values.add(val);
	}
	
	public void addArray(String name, JArray array) { 
		arrayChildren.put(name, array);
	}
	
	public void addObject(String name, JObject obj) {
		objChildren.put(name, obj);
	}	
 			
	/**
	 * Covers both maps so a name already turned into an array is still treated as present.
	 */
	public boolean hasChild(String name) { return objChildren.containsKey(name) || 
			arrayChildren.containsKey(name); }
	
	public boolean hasObject(String name) { return objChildren.containsKey(name); }
	
	public JArray getArray(String name) { return arrayChildren.get(name); }
	public JObject getObject(String name) { return objChildren.get(name); }
	public void removeObject(String name) { objChildren.remove(name); }

	public void write(JsonObjectBuilder builder) {
		// HashMap iteration gives no fixed key order, so the JSON key order can differ between
		// runs.
		attrs.keySet().forEach((attrName) -> {
			List<String> values = attrs.get(attrName);						
			// Only a single value is type-converted; with two or more values every value stays a
			// string in the array.
			if (values.size() == 1) {									
				Object mapped = AttributeMapper.mapSchemaType(attrName, values.get(0));
				if (mapped instanceof Integer) {
					// A mapped name that matches one already added, such as a raw "id" and another
					// attribute mapped to it, lets the builder's later add replace the earlier
					// one.
					builder.add(AttributeMapper.mapSchemaName(attrName), ((Integer)mapped).intValue());
				} else {
					builder.add(AttributeMapper.mapSchemaName(attrName), values.get(0));
				}
			} else {
				JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
				values.forEach((Consumer<String>) (value) -> {
					arrayBuilder.add(value);
				});									
				builder.add(AttributeMapper.mapSchemaName(attrName), arrayBuilder);
			}
		});

		// Any nested objects provide the "certificatelist:{ dn1: {uniqueidentifier:abc,cn:cde....},
		// dn2:{uniqueidentifier:.... }}" structure.

		for(String childObjName : objChildren.keySet()) {
			JObject nestedObj = objChildren.get(childObjName);
			JsonObjectBuilder nestedBuilder = Json.createObjectBuilder();
			nestedObj.write(nestedBuilder);
			// The key comes from the child's own name passed through the mapper, not from the map
			// key, though JSONReply sets both the same.
			builder.add(AttributeMapper.mapSchemaName(nestedObj.getName()), nestedBuilder);
		}
		
		/*
		 * JArray these are for nested structures populated by querying the top of a DIT e.g. getListOfSessions.
		 * responsecode:{session:[{dn1:{a:b},dn2:{c:d}}]}} - 
		 */
		
		for (String arrayName : arrayChildren.keySet()) {
			JArray array = arrayChildren.get(arrayName);
			JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			array.write(arrayBuilder);
			builder.add(AttributeMapper.mapSchemaName(array.getName()), arrayBuilder);
		}	}
}
