package com.lorranix.tta.webservices.parser;

import java.util.Enumeration;

/**
 * One object of a web service reply: its name, its named attribute values and its child objects.
 */
public interface IResponse {
    String getElementName();

    /**
     * @return the values of the attribute, or an array holding one null when it is absent
     */
    String[] getAttribute(String name);

    Enumeration getAttributeNames();

    Enumeration<IResponse> getChildren();

    int getChildCount();
}
