/*
 * Stand-in for com.jclark.xml.output.XMLWriter of James Clark's XP, which no registry serves (see the README,
 * "Stand-ins in stubs/"). Written from its callers in 001_com: a Writer whose plain write calls carry character
 * data, and whose other calls write the markup around it. UTF8XMLWriter does the writing; SyncXMLWriter and the
 * callers' adaptors forward to another XMLWriter, whose object is then the lock.
 */
package com.jclark.xml.output;

import java.io.IOException;
import java.io.Writer;

public abstract class XMLWriter extends Writer {

    protected XMLWriter() {
        super();
    }

    /** Writes go on under the given lock (the writer forwarded to, for a forwarding writer). */
    protected XMLWriter(Object lock) {
        super(lock);
    }

    public abstract void startElement(String name) throws IOException;

    public abstract void attribute(String name, String value) throws IOException;

    /** Starts an attribute whose value follows in write calls, up to endAttribute. */
    public abstract void startAttribute(String name) throws IOException;

    public abstract void endAttribute() throws IOException;

    public abstract void endElement(String name) throws IOException;

    public abstract void processingInstruction(String target, String data) throws IOException;

    public abstract void comment(String body) throws IOException;

    public abstract void entityReference(boolean isParameterEntity, String name) throws IOException;

    public abstract void characterReference(int c) throws IOException;

    public abstract void cdataSection(String content) throws IOException;

    /** Writes the string as it stands, unescaped. */
    public abstract void markup(String str) throws IOException;

    /** Text written between these two calls stands for an entity reference already written. */
    public abstract void startReplacementText() throws IOException;

    public abstract void endReplacementText() throws IOException;
}
