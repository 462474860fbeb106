/*
 * Holds one reply object: a name, the values of each attribute in first-added order, and an
 * ordered list of children. DefaultResponseFactory creates it and the parser fills it through the
 * package-private add methods. Callers then read it through IResponse.
 */
package com.lorranix.tta.webservices.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The response object that DefaultResponseFactory makes and ResponseParser fills.
 */
class Response implements IResponse {
    private final String name;
    /**
     * LinkedHashMap keeps attribute names in the order they were first added, so getAttributeNames
     * follows the order of the XML.
     */
    private final Map<String, List<String>> attributes = new LinkedHashMap<String, List<String>>();
    private final List<IResponse> children = new ArrayList<IResponse>();

    Response(String name) {
        this.name = name;
    }

    void addAttribute(String attribute, String value) {
        // A repeated attribute name appends to the existing list. Adding "a" twice gives
        // getAttribute("a") two values.
        attributes.computeIfAbsent(attribute, k -> new ArrayList<String>()).add(value);
    }

    void addChild(IResponse child) {
        children.add(child);
    }

    public String getElementName() {
        return name;
    }

    public String[] getAttribute(String attribute) {
        List<String> values = attributes.get(attribute);
        // An absent attribute yields a one-element array holding null, not null or an empty array,
        // so index 0 can be read without a length check.
        return values == null ? new String[] {null} : values.toArray(new String[0]);
    }

    public Enumeration getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    public Enumeration<IResponse> getChildren() {
        return Collections.enumeration(children);
    }

    public int getChildCount() {
        return children.size();
    }

    public String toString() {
        return name + attributes + children;
    }
}
