/*
 * Stand-in for com.jclark.xml.parse.StartElementEvent of James Clark's XP, which no registry serves (see the
 * README, "Stand-ins in stubs/"). The start of an element, with its attributes by index and by name; the members
 * are those its callers in 001_com use and implement.
 */
package com.jclark.xml.parse;

public interface StartElementEvent extends LocatedEvent {
    String getName();

    int getAttributeCount();

    String getAttributeName(int i);

    String getAttributeValue(int i);

    String getAttributeValue(String name);

    /** The number of attributes given in the start tag, the others coming from defaults. */
    int getAttributeSpecifiedCount();

    String getAttributeUnnormalizedValue(int i);

    /** The index of the attribute of type ID, or -1. */
    int getIdAttributeIndex();
}
