/*
 * Builds a webservice reply by passing each call on to one backing Reply, which is an XMLReply or
 * a JSONReply chosen once in the constructor. Callers such as Utility call startResponse, then add
 * elements, then endResponse, and read the finished text with toString. The only logic of its own
 * is in element, which first checks the backing reply's element handlers so that a value can be
 * rewritten or left out.
 */
package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.server.json.JSONReply;

import java.util.Map;
import java.util.function.Function;

public class WebservicesReply {
    public static final int TYPE_XML  = 0;
    public static final int TYPE_JSON = 1;

    private int    type;
    private Reply  reply;

    /**
     * Create a new WebservicesReply and set it up to use standard tags.
     */
    public WebservicesReply() {
        this(true, TYPE_XML);
    }

    /**
     * Create a new WebservicesReply.
     *
     * @param type type of reply
     */
    public WebservicesReply(int type) {
        this(true, type);
    }

    /**
     * Create a new XML WebservicesReply.
     *
     * @param useStandardTags true to use standard tags
     */
    public WebservicesReply(boolean useStandardTags) {
        this(useStandardTags, TYPE_XML);
    }

    /**
     * Create a new WebservicesReply.
     *
     * @param useStandardTags true to use standard tags
     * @param type type of reply
     */
    public WebservicesReply(boolean useStandardTags, int type) {
        // The type must be TYPE_XML or TYPE_JSON; the switch has no default, so any other value
        // leaves reply unset and every later call has no object to delegate to.
        this.type = type;
        switch (this.type) {
            case TYPE_XML:
                this.reply = new XMLReply(useStandardTags);
                break;
            case TYPE_JSON:
                this.reply = new JSONReply(useStandardTags);
                break;
        }
    }

    public void write(String data) throws SOAPCallException {
        reply.write(data);
    }

    public void markup(String markup) throws SOAPCallException {
        reply.markup(markup);
    }

    public void attribute(String name, String value)
            throws SOAPCallException {
        reply.attribute(name, value);
    }

    public void startResponse() {
        reply.startResponse();
    }

    public void endResponse() {
        reply.endResponse();
    }

    public void element(String name, Object value)
        throws SOAPCallException
    {
        Map<String,Function<Object, String>> handlers = reply.getElementHandlers();
        // containsKey is used instead of a null check on get, because a name that is mapped to
        // null means "leave this element out", not "no handler".
        if ( handlers.containsKey(name)) {
            Function<Object, String> aFunction = handlers.get(name);
	    if (aFunction == null) {
	        // Nothing is written for this name, so the reply has no element for it at all.
	        return;
	    }
            // The handler's String result replaces the value before it is written, so the backing
            // reply only sees the converted text.
            value = aFunction.apply(value);
        }
        reply.element(name, value);
    }

    public void startElement(String name)
            throws SOAPCallException {
        reply.startElement(name);
    }

    public void startElement(String name, String tag)
            throws SOAPCallException {
        reply.startElement(name, tag);
    }

    public void endElement(String name) {
        reply.endElement(name);
    }

    public String toString() {
        // For XML, this is the empty string until startResponse or some content has been written.
        return reply.toString();
    }

    public void cdata(String data) throws SOAPCallException {
        reply.cdata(data);
    }

    public void cdataElement(String name, String value)
            throws SOAPCallException {
        reply.cdataElement(name, value);
    }

    public void setPrettyPrint(boolean prettyPrint) {
        reply.setPrettyPrint(prettyPrint);
    }

    public boolean getPrettyPrint() {
        return reply.getPrettyPrint();
    }
    
    public void setAsArray() {
    	reply.setAsArray();
    }
}
