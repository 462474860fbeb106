package com.lorranix.tta.webservices.parser;

import java.util.Hashtable;
import java.util.Map;

/**
 * Makes response objects; ResponseParser builds its trees with it.
 */
public class DefaultResponseFactory {
    public static DefaultResponseFactory newInstance() {
        return new DefaultResponseFactory();
    }

    /**
     * @param attributes attribute names mapped to a String or a String[] of values
     */
    public IResponse newResponseObject(String name, Hashtable attributes) {
        Response response = new Response(name);
        for (Object o : attributes.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object value = entry.getValue();
            for (String v : value instanceof String[] ? (String[]) value : new String[] {String.valueOf(value)}) {
                response.addAttribute(entry.getKey().toString(), v);
            }
        }
        return response;
    }
}
