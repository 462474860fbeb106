/*
 * Stand-in for com.jclark.xml.output.UTF8XMLWriter of James Clark's XP, which no registry serves (see the README,
 * "Stand-ins in stubs/"). Writes XML in UTF-8 to an OutputStream; the escaping and the writing of the markup are
 * handed on to the JDK's StAX XMLStreamWriter. Plain write calls carry character data; text between
 * startAttribute and endAttribute is the attribute's value; markup is written as it stands.
 */
package com.jclark.xml.output;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class UTF8XMLWriter extends XMLWriter {

    private final OutputStream out;
    private final XMLStreamWriter xml;
    private String attributeName;
    private StringBuilder attributeValue;
    private int replacementDepth;

    public UTF8XMLWriter(OutputStream out) {
        this.out = out;
        try {
            xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes character data given as UTF-8 bytes. */
    public void writeUTF8(byte[] buf, int off, int len) throws IOException {
        String s = new String(buf, off, len, StandardCharsets.UTF_8);
        write(s.toCharArray(), 0, s.length());
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (attributeValue != null) {
            attributeValue.append(cbuf, off, len);
        } else if (replacementDepth == 0) {
            try {
                xml.writeCharacters(cbuf, off, len);
            } catch (XMLStreamException e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public void startElement(String name) throws IOException {
        try {
            xml.writeStartElement(name);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void attribute(String name, String value) throws IOException {
        try {
            xml.writeAttribute(name, value);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void startAttribute(String name) throws IOException {
        attributeName = name;
        attributeValue = new StringBuilder();
    }

    @Override
    public void endAttribute() throws IOException {
        String name = attributeName;
        String value = attributeValue.toString();
        attributeName = null;
        attributeValue = null;
        attribute(name, value);
    }

    @Override
    public void endElement(String name) throws IOException {
        try {
            // The name argument is not used here, since StAX closes whichever element it opened
            // last, whereas XP's UTF8XMLWriter writes the end tag with the name it is given; a
            // name that does not match the open element therefore changes nothing in this stub's
            // output.
            xml.writeEndElement();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void processingInstruction(String target, String data) throws IOException {
        try {
            xml.writeProcessingInstruction(target, data);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void comment(String body) throws IOException {
        try {
            xml.writeComment(body);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void entityReference(boolean isParameterEntity, String name) throws IOException {
        if (isParameterEntity) {
            markup("%" + name + ";");
            return;
        }
        try {
            xml.writeEntityRef(name);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void characterReference(int c) throws IOException {
        if (attributeValue != null) {
            attributeValue.appendCodePoint(c);
        } else {
            markup("&#" + c + ";");
        }
    }

    @Override
    public void cdataSection(String content) throws IOException {
        try {
            xml.writeCData(content);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void markup(String str) throws IOException {
        if (attributeValue != null) {
            attributeValue.append(str);
            return;
        }
        try {
            // An empty text event closes a start tag still open, so the markup lands after it.
            xml.writeCharacters("");
            xml.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
        out.write(str.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void startReplacementText() throws IOException {
        replacementDepth++;
    }

    @Override
    public void endReplacementText() throws IOException {
        replacementDepth--;
    }

    @Override
    public void flush() throws IOException {
        try {
            xml.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            xml.flush();
            xml.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
        out.close();
    }
}
