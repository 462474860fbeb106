/*
 * Stand-in for com.jclark.xml.parse.LocatedEvent of James Clark's XP, which no registry serves (see the README,
 * "Stand-ins in stubs/"). A parse event that knows where in the input it was found.
 */
package com.jclark.xml.parse;

public interface LocatedEvent {
    ParseLocation getLocation();
}
