/*
 * Serializable mapping from a Name and a suffix to another Name, which can write its contents to a
 * Writer.
 */
package com.jalnotor.tta.server.printing;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

import javax.naming.Name;

public interface NameMap extends Serializable {
    public Name get(Name key, String suffix) throws NameMappingException;
    public void dump(Writer out) throws IOException;
}
