/*
 * Stand-in for com.jclark.xml.output.SyncXMLWriter of James Clark's XP, which no registry serves (see the README,
 * "Stand-ins in stubs/"). An XMLWriter that forwards every call to another one while holding its lock (the
 * forwarded-to writer), so that writers shared between threads do not interleave their output.
 */
package com.jclark.xml.output;

import java.io.IOException;

/**
 * The lock is the wrapped writer itself, because super(w) hands it to java.io.Writer as the lock
 * object. Only one call at a time is held together, so a sequence such as startAttribute, write
 * and endAttribute can still interleave with calls from other threads.
 */
public class SyncXMLWriter extends XMLWriter {

    private final XMLWriter w;

    public SyncXMLWriter(XMLWriter w) {
        super(w);
        this.w = w;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        synchronized (lock) { w.write(cbuf, off, len); }
    }

    @Override
    public void write(int c) throws IOException {
        synchronized (lock) { w.write(c); }
    }

    @Override
    public void write(String s, int off, int len) throws IOException {
        synchronized (lock) { w.write(s, off, len); }
    }

    @Override
    public void flush() throws IOException {
        synchronized (lock) { w.flush(); }
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) { w.close(); }
    }

    @Override
    public void startElement(String name) throws IOException {
        synchronized (lock) { w.startElement(name); }
    }

    @Override
    public void attribute(String name, String value) throws IOException {
        synchronized (lock) { w.attribute(name, value); }
    }

    @Override
    public void startAttribute(String name) throws IOException {
        synchronized (lock) { w.startAttribute(name); }
    }

    @Override
    public void endAttribute() throws IOException {
        synchronized (lock) { w.endAttribute(); }
    }

    @Override
    public void endElement(String name) throws IOException {
        synchronized (lock) { w.endElement(name); }
    }

    @Override
    public void processingInstruction(String target, String data) throws IOException {
        synchronized (lock) { w.processingInstruction(target, data); }
    }

    @Override
    public void comment(String body) throws IOException {
        synchronized (lock) { w.comment(body); }
    }

    @Override
    public void entityReference(boolean isParameterEntity, String name) throws IOException {
        synchronized (lock) { w.entityReference(isParameterEntity, name); }
    }

    @Override
    public void characterReference(int c) throws IOException {
        synchronized (lock) { w.characterReference(c); }
    }

    @Override
    public void cdataSection(String content) throws IOException {
        synchronized (lock) { w.cdataSection(content); }
    }

    @Override
    public void markup(String str) throws IOException {
        synchronized (lock) { w.markup(str); }
    }

    @Override
    public void startReplacementText() throws IOException {
        synchronized (lock) { w.startReplacementText(); }
    }

    @Override
    public void endReplacementText() throws IOException {
        synchronized (lock) { w.endReplacementText(); }
    }
}
