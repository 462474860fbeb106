package com.jalnotor.tta.server.server.json;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

/**
 * Note: this class does not have an analogue in the XML representation.
 * 
 * Any duplicate tags are packaged in a JArray.
 */

public class JArray {
	private final String name;
	private final List<JObject> members;
	
	public JArray(String name) {
		this.name = name;
		this.members = new ArrayList<>();
	}
	
	public String getName() { return name; }
	
	public void addMember(JObject o) {
		members.add(o);
	}
	
	/**
	 * Each member becomes its own JSON object in list order; an array with no members writes an
	 * empty JSON array.
	 */
	public void write(JsonArrayBuilder builder) {
		for (JObject member : members) {
			JsonObjectBuilder childBuilder = Json.createObjectBuilder();
			member.write(childBuilder);
			builder.add(childBuilder);
		} 
	}
}
