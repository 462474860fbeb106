package com.jalnotor.tta.server.server.json;

import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.soapcommands.Reply;

import java.io.StringWriter;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

/**
 * Formatting XML into JSON.
 * 
 * 
 * Not yet ready to be a replacement for XMLReply as it lacks a pretty-print option.
 *
 */

public class JSONReply implements Reply  {			
		
	/**
	 * Shared static map handed out by getElementHandlers, so every JSONReply returns the same
	 * instance.
	 */
	private final static Map<String,Function<Object,String>> elementHandlers = new HashMap<>();
	private final Stack<JObject> objectStack;	
	
	static {		
		// Converts a millisecond epoch value to ISO text in UTC, e.g. "1500" becomes
		// "1970-01-01T00:00:01.5".
		elementHandlers.put("scottasessionlaunchtime", (Object dateString) -> {
			String result = null;
			
			try {
				long ms = Long.parseLong(dateString.toString());
				// Seconds and the leftover milliseconds in nanoseconds are passed separately; for
				// 1500 ms that is 1 s and 500000000 ns.
				LocalDateTime ldt = LocalDateTime.ofEpochSecond(
						TimeUnit.MILLISECONDS.toSeconds(ms), 
						(int)TimeUnit.MILLISECONDS.toNanos(ms % 1000), 
						ZoneOffset.UTC);
				result = DateTimeFormatter.ISO_DATE_TIME.format(ldt);			
			} catch (NumberFormatException | DateTimeException nfe) {
				// Values that are not numbers or are out of range fall back to the original text
				// instead of failing the reply.
				result = dateString.toString();
			}
			
			return result;
		});								 
	}
	
	/**
	 * The pretty flag is ignored and getPrettyPrint always returns false.
	 */
	public JSONReply(boolean pretty) {
		objectStack = new Stack<>();
		// The unnamed root stays at the bottom of the stack; every element is nested beneath it,
		// and toString writes it.
		JObject rootObject = new JObject("");
		objectStack.push(rootObject);
	}
	
	/**
	 * Return the element handlers for tags currently supported:
	 * JSON API currently only has one element handler, which formats a launch time
	 * given in milliseconds as an ISO date-time.
	 * 
	 * @return the element handlers keyed by element name.
	 */
	
	@Override
	public Map<String,Function<Object,String>> getElementHandlers() {
		return (elementHandlers);
	}					

	@Override
	public void write(String data) throws SOAPCallException {		
	}

	@Override
	public void markup(String data) throws SOAPCallException {					
	}					

	@Override
	public void attribute(String name, String value) throws SOAPCallException {			
	}	
	
	/*
	 * For JSON the header components are done higher up the stack via a literal.
	 */

	@Override
	public void startResponse() { }
	
	/*
	 * For JSON the footer components are done higher up the stack via a literal.
	 */

	@Override
	public void endResponse() { }

	/**
	 * Current mechanism is for this only to be called from inside a element.
	 * 
	 */
	
	@Override
	public void element(String name, Object value) throws SOAPCallException {
		if (name == null || value == null)
			throw new SOAPCallException("Element name/value cannot be null");
		
		JObject parentObject = objectStack.peek();		
		// Values are stored as strings; converting the type back happens only when the tree is
		// written.
		parentObject.addAttribute(name, value.toString());	
	}
	
	/* Delegated */

	@Override
	public void startElement(String name) throws SOAPCallException {
		startElement(name, "");
	}
	
	/**
	 * Two possibilities:
	 * - single element, already there.
	 * - problem - it's a duplicate in which case we have some work to do.
	 * 
	 * The case where elements have the same name are represented as JArrays.
	 */

	@Override
	public void startElement(String name, String attrs) throws SOAPCallException {				
		if (name == null)
			throw new SOAPCallException("Element name cannot be null");
		
		JObject parentObject = objectStack.peek();

		JObject elementObject = new JObject(name);

		// A first occurrence becomes a plain object; it is only turned into an array when the same
		// name arrives again under the same parent.
		if (!parentObject.hasChild(name)) {
			/*
			 * There is no possibility of a name clash so we add this element with its name as the key
			 * and then go to the next layer of nesting. We have to do this so that subsequent elements
			 * represented by key/values pairs get added to the top of the stack.
			 */
			
			parentObject.addObject(name, elementObject);
			objectStack.push(elementObject);
		} else {
			// There is already an entry with this name so we need to build a JArray to hold it / them.
			JArray array = parentObject.getArray(name);
			if (array == null) {
				// First time we've seen a duplicate. Replace the JObject with a new child array holding the first
				// object, then add the new one.
				array = new JArray(name);
				// The existing object is moved into the array before the new one so both keep
				// their arrival order.
				array.addMember(parentObject.getObject(name));
				// Removing the object entry keeps the name in only one map, so the name is not
				// written twice.
				parentObject.removeObject(name);
				parentObject.addArray(name, array);
				array.addMember(elementObject);
				objectStack.push(elementObject);
			} else {
				// It's the second or subsequent occurrence so add it to the JArray.
				array.addMember(elementObject);
				objectStack.push(elementObject);
			}
 		}
	}
	
	/**
	 * Mark the last element as being a JArray node.
	 */
	
	@Override
	public void setAsArray() {		
		// Needs at least two entries on the stack: the element just started and its parent;
		// calling it with only the root left makes peek throw EmptyStackException.
		JObject lastObj = objectStack.pop();
		JObject owner = objectStack.peek();
		
		// Only an element still held as a plain object is wrapped, so a second call on an element
		// already in an array leaves it unchanged.
		if (owner.hasObject(lastObj.getName())) {
			JArray array = new JArray(lastObj.getName());
			array.addMember(lastObj);
			owner.removeObject(lastObj.getName());
			owner.addArray(lastObj.getName(), array);
		}
		// The element is pushed back so the matching endElement still pops it.
		objectStack.push(lastObj);
	}
	
	/**
	 * Pops up a level in the JSON hierarchy.
	 */
	
	@Override
	public void endElement(String name) {
		// The name is not checked; every call pops one level whatever it is given.
		objectStack.pop();		
	}

	@Override
	public void cdataElement(String name, String value) throws SOAPCallException {
		// Just add it to the attributes like any other element.
		element(name, value);	
	}

	@Override
	public void cdata(String data) throws SOAPCallException {				
	}
	
	@Override
	public String toString() {
		// Take the highest level JObject, leaving it on the stack, and then serialise that.
		JObject rootObjectObject = objectStack.peek();
		JsonObjectBuilder builder = Json.createObjectBuilder();
		rootObjectObject.write(builder);
		StringWriter sWriter = new StringWriter();
		javax.json.JsonWriter jWriter = Json.createWriter(sWriter);
		jWriter.writeObject(builder.build());
		return sWriter.toString();
	}

	@Override
	public boolean getPrettyPrint() {
		return false;
	}

	@Override
	public void setPrettyPrint(boolean prettyPrint) {
		
	}		
}
