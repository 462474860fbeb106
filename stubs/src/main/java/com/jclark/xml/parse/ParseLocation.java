/*
 * Stand-in for com.jclark.xml.parse.ParseLocation of James Clark's XP, which no registry serves (see the README,
 * "Stand-ins in stubs/"). Where an event was found in the input: taken from the JDK's SAX Locator, to which the
 * parsing is handed on.
 */
package com.jclark.xml.parse;

import org.xml.sax.Locator;

public class ParseLocation {

    private final String entityLocation;
    private final int lineNumber;
    private final int columnNumber;

    public ParseLocation(Locator locator) {
        entityLocation = locator.getSystemId();
        lineNumber = locator.getLineNumber();
        columnNumber = locator.getColumnNumber();
    }

    public String getEntityLocation() {
        return entityLocation;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }
}
