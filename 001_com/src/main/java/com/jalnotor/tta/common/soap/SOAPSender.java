/*
 * Builds one complete HTTP message carrying a SOAP envelope, either a POST request or a reply,
 * from a processor name, namespace, function name and an ordered argument list set through the
 * setters. toByteArray picks one of five body builders (fault, RPC or document/literal, request or
 * reply). Each writes the envelope with a StAX writer between startSOAPDocument and
 * endSOAPDocument. It then prefixes HTTP-style headers and, when compression is enabled and the
 * packet exceeds 1024 bytes, deflates the whole packet behind a second header block. The built
 * bytes are cached in fields, so setters and setFault must run before the first toByteArray,
 * toUncompressedByteArray or getSOAPBody call. Fault text is localized through ResourceManager.
 */
package com.jalnotor.tta.common.soap;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.lorranix.tta.webservices.ResponseObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.Deflater;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/*
 * SOAPSender.java - class to talk to the web service
 *
 */
public class SOAPSender {

    static final String               XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    static final String               EOL        = "\r\n";
    static final String               EOH        = EOL + EOL;
    /**
     * Size threshold in bytes for deflatePacket: a packet of at most this many bytes (headers plus
     * body) is sent uncompressed even when compression is enabled.
     */
    static final int                  COMPRESS_IF_BIGGER = 1024;
    static final String               DEFLATE_HEADER = "Transfer-Encoding: deflate" + EOL;
    static final String               INFLATE_HEADER = "Inflated-Length: ";
    /**
     * Used only by buildDocLitResponse to test whether each character fits US-ASCII; characters
     * that don't are replaced by hexadecimal character references.
     */
    private final CharsetEncoder      encoder = Charset.forName("US-ASCII").newEncoder();

    String                            processorname;
    String                            processorNS;
    String                            functionname;
    /**
     * Arguments in the order addArgument was called; request builders emit every entry, while both
     * reply builders read only the first entry as the return value.
     */
    ArrayList<SOAPArg>                params;
    String                            wrapperElement;
    int                               messageid;
    String                            transactionid;
    String                            sessionid;
    String                            url;
    boolean                           isreply;
    /**
     * Only allows compression; whether the packet is actually deflated is decided by size in
     * deflatePacket.
     */
    boolean                           isCompressed;
    boolean                           isRPC;
    boolean                           isPeer;

    /**
     * Non-null once setFault has run; toByteArray then builds a fault body and a 500 status line
     * in place of the normal body, whatever isRPC and isreply say.
     */
    SOAPFault                         fault;

    /**
     * soapbody is the XML alone, processedbody is headers plus XML, and compressedprocessedbody is
     * what toByteArray returns (either processedbody itself or its deflated form); a non-null
     * compressedprocessedbody marks the packet as built.
     */
    byte[]                            soapbody;
    byte[]                            processedbody;
    byte[]                            compressedprocessedbody;

    //
    // initialize to reasonable defaults, and create an empty arguments array
    //
    public SOAPSender(boolean isreply) {
        // Empty strings rather than null for the ids let toByteArray test length() to decide
        // whether to emit the sid and Transaction-Id headers.
        this.params = new ArrayList<SOAPArg>();
        this.transactionid = "";
        this.sessionid = "";
        this.url = "/lorranix/soap";
        this.isreply = isreply;
        isRPC = true; // if not specified use the old RPC format for requests
    }


     //
    // set up url that will appear in header for POST requests
    //
    public void setHeaderURL(String url) {
        this.url = url;
    }


    //
    // set name of processor
    //
    public void setProcessorName(String processorname) {
        this.processorname = processorname;
    }


   //
    // set the namespace, so that the root and body elements in the request will be correct
    //
    public void setProcessorNamespace(String processorNS) {
        this.processorNS = processorNS;
    }

    //
    // set functionname of function being run which will appear in top-level element
    //
    public void setFunctionName(String functionname) {
        this.functionname = functionname;
    }

    public String getFunctionName() { return this.functionname; }

    public String getProcessorName() { return this.processorname; }

    //
    // add an argument... the parameters will appear in the order added
    //
    public void addArgument(String argName, Class argType, Object argValue) {
        // argType is stored as given and is not checked against argValue; buildRpcResponse uses
        // this declared class, not the value's runtime class, to name the xsi:type.
        params.add(new SOAPArg(argName, argType, argValue));
    }

    //
    // in case we need to send a wrapper
    //
    public void setWrapperElement(String wrapper) {
       this.wrapperElement = wrapper;
    }


    //
    // messageID will appear in the header
    //
    public void setMessageId(int messageid) {
        this.messageid = messageid;
    }


    //
    // transaction id will appear in the header if present
    //
    public void setTransactionId(String transactionid) {
        this.transactionid = transactionid;
    }


    //
    // return the messageID
    //
    public int getMessageId() {
        return messageid;
    }


    //
    // sessionID appears in the header
    //
    public void setSessionId(String sessionid) {
        this.sessionid = sessionid;
    }


    //
    // get the sessionID
    //
    public String getSessionId() {
        return this.sessionid;
    }


    //
    // set whether this sender supports compression (it may be compressed later)
    //
    public void setCompressed(boolean isCompressed) {
        this.isCompressed = isCompressed;
    }


    //
    // set this sender to represent a SOAP protocol fault
    //
    public void setFault(SOAPCallException e, int logLevel) {
        // Two paths set the code, string and details. If the wrapped exception is itself a
        // SOAPCallException, its type becomes the fault code and its text is taken from the peer
        // or localized. Any other wrapped exception yields "Server.Exception" with "ClassName:
        // message", plus a stack trace in the details when logLevel is non-zero.
        fault = new SOAPFault();
        String errCode = null;
        String errString = null;
        String errDetails = "";
        SOAPCallException realException = null;

        if (e.getRealException() instanceof SOAPCallException) {
            realException = (SOAPCallException)e.getRealException();
            errCode = realException.getType();
            //
            // if SOAPCallException was forwarded from a peer, then use message which was generated on the peer
            //
            errString = realException.getForwarded() ? realException.getMessage() : getLocalFaultString(errCode, realException, errCode.equalsIgnoreCase("Client.InvalidSessionCookie"));
            if (errString == null) { errString = ""; }
            String tmp = realException.getDetails();
            if (tmp != null) {
                errDetails = tmp;
            }
        } else {
            // Example: a wrapped NullPointerException with message "x" gives the fault string
            // "java.lang.NullPointerException: x".
            StringBuilder sb = new StringBuilder();
            sb.append(e.getRealException().getClass().getName()).append(": ").append(e.getMessage());
            errString = sb.toString();
            errCode = "Server.Exception";
            // With logLevel 0 the details stay the empty string set above, so no stack trace is
            // sent to the peer.
            if (logLevel != 0) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.getRealException().printStackTrace(pw);
                pw.flush();
                errDetails = sw.toString();
            }
        }
        fault.setCode(errCode);
        fault.setString(errString);
        if (errDetails != null) {
            fault.setDetails(errDetails);
        }
    }

    //
    // build the packet and return it
    //
    public byte[] toByteArray() {

        // Returns the cached packet on later calls, so arguments, ids or a fault set after the
        // first build are not reflected in the returned bytes.
        if (compressedprocessedbody != null) { // may be called multiple times after the packet is built, just return it
            return compressedprocessedbody;
        }
        byte[] soapbodylocal = null;
        try {
            // A fault takes precedence over the RPC/document choice; otherwise isRPC (true by
            // default) and isreply select among the four builders.
            if (fault != null) {
                 soapbodylocal = buildFault();
            } else if (isRPC) {
                if (this.isreply) {
                    soapbodylocal = buildRpcResponse();
                } else {
                    soapbodylocal = buildRpcRequest();
                }
            } else {
                if (this.isreply) {
                    soapbodylocal = buildDocLitResponse();
                } else {
                    soapbodylocal = buildDocLitRequest();
                }
            }
        } catch (Exception e) {
            // A failing body builder is logged. A reply then goes out as a fault naming the
            // failure; a request keeps soapbodylocal null and goes out with headers only and
            // "Content-Length: 0".
            e.printStackTrace();
            // The fault == null check keeps an already-set fault from being replaced. Because
            // setFault runs before the status line is chosen, this reply's header below becomes
            // 500. If buildFault also throws, the body stays null.
            if (this.isreply && fault == null) {
                setFault(new SOAPCallException(e, "Failed to build SOAP body"), 0);
                try {
                    soapbodylocal = buildFault();
                } catch (XMLStreamException ignored) {
                }
            }
        }

        StringBuilder hdrStr = new StringBuilder();
        // Reply status lines are "HTTP/1.1 500 Internal Server Error" with a fault or "HTTP/1.1
        // 200 OK" without. A request starts with "POST <url> HTTP/1.1", where url defaults to
        // "/lorranix/soap" unless setHeaderURL changed it. A request with a fault also gets the
        // 500 line.
        if (fault != null) {
            hdrStr.append("HTTP/1.1 ").append("500 Internal Server Error");
        } else if (this.isreply) {
            hdrStr.append("HTTP/1.1 ").append("200 OK");
        } else {
            hdrStr.append("POST ").append(this.url).append(" HTTP/1.1");
        }
        hdrStr.append(EOL).append("Content-Type: ").append("text/xml").append(EOL);

        hdrStr.append("Message-Id: ").append(Integer.toString(this.messageid)).append(EOL);
        // The sid header is written only for a non-empty session id. Its text is the id's UTF-8
        // bytes turned back into a String with the platform default charset, and the raw id is
        // used if UTF-8 is reported as unsupported.
        if (this.sessionid.length() != 0) {
            hdrStr.append("sid: ");
            try {
                hdrStr.append(new String (this.sessionid.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                hdrStr.append(this.sessionid);
            }
            hdrStr.append(EOL);
        }
        // Transaction-Id is omitted when the id is empty, its constructor default.
        if (this.transactionid.length() != 0) {
            hdrStr.append("Transaction-Id: ").append(this.transactionid).append(EOL);
        }
        // A peer marker header "TTAPeer: 1" is added only when isPeer(true) was called.
        if (isPeer) {
            hdrStr.append("TTAPeer").append(": ").append("1").append(EOL);
        }


        // Content-Length counts only the body bytes; a null body gives 0. The header line is
        // followed by an extra EOL so the header block ends with a blank line before the body.
        int soapBodyLen = (soapbodylocal != null ? soapbodylocal.length : 0);
        hdrStr.append("Content-Length: ").append(Integer.toString(soapBodyLen)).append(EOL).append(EOL);
        String hdr = null;
        hdr = hdrStr.toString();
        // The header text is converted with the platform default charset.
        byte[] hdrBytes = hdr.getBytes();
        this.soapbody = soapbodylocal;
        this.processedbody = new byte[hdrBytes.length + soapBodyLen];
        System.arraycopy(hdrBytes, 0, this.processedbody, 0, hdrBytes.length);
        if (soapBodyLen > 0) {
            System.arraycopy(soapbodylocal, 0, this.processedbody, hdrBytes.length, soapBodyLen);
        }
        // With compression off the uncompressed packet is returned as is, so
        // compressedprocessedbody and processedbody reference the same array.
        if (isCompressed) {
            deflatePacket();
        } else {
            compressedprocessedbody = this.processedbody;
        }
        return compressedprocessedbody;
    }



    /**
     * Writes an Envelope/Body holding soapenv:Fault with faultcode, faultstring and detail/string
     * children taken from the fault set by setFault; the characters are escaped by the StAX
     * writer.
     */
    private byte[] buildFault() throws XMLStreamException {
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        StringWriter stringwriter = new StringWriter();
        XMLStreamWriter writer = factory.createXMLStreamWriter(stringwriter);

        startSOAPDocument(writer);
        writer.writeStartElement(PacketBuilder.SOAPENV_PREFIX, PacketBuilder.SOAP_FAULT, PacketBuilder.SOAP_ENV_NS);
        writer.writeStartElement(PacketBuilder.SOAP_FAULT_CODE);
        writer.writeCharacters(fault.getCode());
        writer.writeEndElement();
        writer.writeStartElement(PacketBuilder.SOAP_FAULT_STRING);
        writer.writeCharacters(fault.getString());
        writer.writeEndElement();
        writer.writeStartElement(PacketBuilder.SOAP_FAULT_DETAILS);
        writer.writeStartElement(PacketBuilder.SOAP_FAULT_DETAIL_STR);
        writer.writeCharacters(fault.getDetails());
        writer.writeEndElement(); // string
        writer.writeEndElement(); // detail
        writer.writeEndElement(); // fault
        endSOAPDocument(writer);

        // The XML is encoded as UTF-8, matching the encoding named in the XML declaration written
        // by startSOAPDocument.
        return stringwriter.toString().getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Document/literal request: an unprefixed element named after the function declares
     * processorNS as the default namespace, so every parameter child inherits it and carries no
     * xsi:type.
     */
    private byte[] buildDocLitRequest() throws XMLStreamException {

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        StringWriter stringwriter = new StringWriter();
        XMLStreamWriter writer = factory.createXMLStreamWriter(stringwriter);

        startSOAPDocument(writer);
        writer.writeStartElement(this.functionname);
        writer.writeNamespace("", processorNS);

        for (int i = 0; i < this.params.size(); i++) {
            SOAPArg param = this.params.get(i);

            // String, Integer and Boolean values each become one element with the argument name
            // and the value's toString text. For example, an argument "count" with Integer 3 gives
            // <count>3</count>.
            if (param.getValue() instanceof String || (param.getValue() instanceof Integer | param.getValue() instanceof Boolean)) {
                writer.writeStartElement(param.getName());
                writer.writeCharacters(param.getValue().toString());
                writer.writeEndElement();
            }
            else if (param.getValue() instanceof String[]) {
                // A String[] becomes one element per entry, all sharing the argument name, in
                // array order; an empty array writes nothing.
                String[] value = (String[])param.getValue();
                for (String value1 : value) {
                    writer.writeStartElement(param.getName());
                    writer.writeCharacters(value1);
                    writer.writeEndElement();
                }
            }
            else {
                // Any other value type, including null, is reported on standard output and left
                // out of the request.
                System.out.println("Should include " + param.getType() + " " + param.getName() + " " + this.functionname);
            }
        }

        writer.writeEndElement(); // functionname
        endSOAPDocument(writer);

        return stringwriter.toString().getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Document/literal reply: writes FunctionResponse/return using only the first argument. With
     * no arguments no XML is written and the result is an empty byte array.
     */
    private byte[] buildDocLitResponse() throws XMLStreamException {

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        StringWriter stringwriter = new StringWriter();
        SOAPArg param = null;
        if (params.size() > 0) {
            param = params.get(0);
        }
        if (param != null) {
            XMLStreamWriter writer = factory.createXMLStreamWriter(stringwriter);

            startSOAPDocument(writer);
            // The element opened here and the "return" element below are not closed in this
            // method. The two end-element calls in endSOAPDocument close them, and its
            // writeEndDocument closes the still-open Body and Envelope.
            writer.writeStartElement(functionname + "Response");
            writer.writeNamespace("", processorNS);
            writer.writeStartElement("return");
            // A String value is written as escaped text. Anything else goes to
            // addObjectToResponse, which writes content only for a ResponseObject array, leaving
            // "return" empty for other types.
            Object value = param.getValue();

            if (value instanceof String) {
                writer.writeCharacters(param.getValue().toString());
            } else {
                addObjectToResponse(writer, value);
            }
            endSOAPDocument(writer);
        }
        // Characters outside US-ASCII are output as &#xHHHH; (hexadecimal) character references
        StringBuilder stringBuilder = new StringBuilder();
        // Walks the finished XML one char at a time, so a supplementary character's two surrogate
        // halves are each turned into their own reference. Example: 'é' (U+00E9) cannot be encoded
        // as US-ASCII and becomes "&#xe9;"; Integer.toHexString gives lowercase digits without
        // padding.
        StringCharacterIterator charIterator = new StringCharacterIterator(stringwriter.toString());
        char ch = charIterator.first();
        while (ch != CharacterIterator.DONE) {
            if (encoder.canEncode(ch)) {
                stringBuilder.append(ch);
            } else {
                stringBuilder.append("&#x").append(Integer.toHexString(ch)).append(";");
            }
            ch = charIterator.next();
        }

        // After the replacement loop the text holds only US-ASCII characters.
        return stringBuilder.toString().getBytes();
    }

    /**
     * Called while the "return" start tag is still open, so the attributes below land on "return"
     * itself. They declare a SOAP-encoded array whose arrayType carries the element count. For
     * example, 2 objects give soapenc:arrayType "ns1:Resp[2]".
     */
    private void addObjectToResponse(XMLStreamWriter writer, Object objectClass) throws XMLStreamException {

        if (objectClass instanceof ResponseObject[]) {
            ResponseObject[] responseObjectArray = (ResponseObject[])objectClass;

            writer.writeAttribute(PacketBuilder.SOAP_ENC, "", PacketBuilder.ARRAY_TYPE,
                                  PacketBuilder.SOAP_RESP_ARRAY_WRAPPER_OPEN +
                                  responseObjectArray.length + PacketBuilder.SOAP_ARRAY_WRAPPER_CLOSE);
            writer.writeAttribute(PacketBuilder.XSI, "", PacketBuilder.TYPE, PacketBuilder.SOAP_ARRAY);
            writer.writeAttribute(PacketBuilder.XMLNS, "", PacketBuilder.NS1, PacketBuilder.SOAP_PARAM);
            writer.writeAttribute(PacketBuilder.XMLNS, "", PacketBuilder.SOAP_ENC, PacketBuilder.XMLSOAP_NS);

            // Each ResponseObject becomes a nested "return" element holding its XML text (escaped
            // by the writer) and its isFault flag as "true" or "false".
            for (ResponseObject responseObject : responseObjectArray) {
                writer.writeStartElement("return");
                writer.writeStartElement("XML");
                writer.writeCharacters(responseObject.getXML());
                writer.writeEndElement();
                writer.writeStartElement("isFault");
                writer.writeCharacters(Boolean.toString(responseObject.getIsFault()));
                writer.writeEndElement();
                writer.writeEndElement(); // return
            }
        }
    }



    /**
     * RPC request: an ns1-prefixed function element in processorNS, with soapenv:encodingStyle set
     * to the SOAP encoding namespace. Every argument is written as a typed child.
     */
    private byte[] buildRpcRequest() throws XMLStreamException {

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        StringWriter stringwriter = new StringWriter();
        XMLStreamWriter writer = factory.createXMLStreamWriter(stringwriter);

        startSOAPDocument(writer);
        writer.writeStartElement(PacketBuilder.NS1, functionname, processorNS);

        //
        // Add the encodingStyle attribute to the functionname element
        //
        writer.writeAttribute(PacketBuilder.SOAPENV_PREFIX, "",  PacketBuilder.ENCODING_STYLE, PacketBuilder.XMLSOAP_NS);
        writer.writeNamespace(PacketBuilder.NS1, processorNS); // must include namespace for parameter data type if unrecognized
        // With a wrapper set, all parameter elements go inside one extra element named by
        // setWrapperElement; the wrapper is closed here, before endSOAPDocument.
        if (wrapperElement != null) {
            writer.writeStartElement(wrapperElement); // add the wrapper if it is present
            addParametersToElement(writer);
            writer.writeEndElement(); // wrapper
        } else {
            addParametersToElement(writer);
        }

        // The function element is still open here. endSOAPDocument's two end-element calls close
        // it and Body, and writeEndDocument closes Envelope.
        endSOAPDocument(writer);

        return stringwriter.toString().getBytes(Charset.forName("UTF-8"));
    }

    /**
     * RPC reply: ns1:FunctionResponse containing FunctionReturn typed from the first argument's
     * value and declared class. With no arguments the result is an empty byte array.
     */
    private byte[] buildRpcResponse() throws XMLStreamException {

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        StringWriter stringwriter = new StringWriter();
        SOAPArg param = null;
        if (params.size() > 0) {
            param = params.get(0);
        }
        if (param != null) {
            XMLStreamWriter writer = factory.createXMLStreamWriter(stringwriter);

            startSOAPDocument(writer);
            writer.writeStartElement(PacketBuilder.NS1, functionname + "Response", processorNS);
            writer.writeNamespace(PacketBuilder.NS1, processorNS);
            writer.writeAttribute(PacketBuilder.SOAPENV_PREFIX, "",  PacketBuilder.ENCODING_STYLE, PacketBuilder.XMLSOAP_NS);

            writer.writeStartElement(functionname + "Return");

            addReturnData(writer, param.getValue(), param.getType());

            writer.writeEndElement(); // functionname+"Return"
            writer.writeEndElement(); // functionname+"Response"

            endSOAPDocument(writer);
        }
        return stringwriter.toString().getBytes(Charset.forName("UTF-8"));
    }
    ///If "value" is not vector then simply write it out otherwise serialize the value to the document

    private void addReturnData(XMLStreamWriter writer, Object value, Class type) throws XMLStreamException {
        // A non-Vector value gets an xsd type taken from the declared class's simple name in lower
        // case. For example, java.lang.String gives "xsd:string" and java.lang.Boolean gives
        // "xsd:boolean". value must be non-null because its toString is written.
        if (!(value instanceof Vector)) {
            String typename = type.getName();
            writer.writeAttribute(PacketBuilder.XSI, "", PacketBuilder.TYPE, PacketBuilder.XSD + ":" + typename.substring(typename.lastIndexOf(".") + 1).toLowerCase());
            writer.writeCharacters(value.toString());
        } else { //vector
            // add values
            writer.writeAttribute(PacketBuilder.XSI, "", PacketBuilder.TYPE, PacketBuilder.NS2 + ":" + "" + "Vector");
            writer.writeNamespace(PacketBuilder.NS2, PacketBuilder.XML_NS);
            Vector vect = (Vector) value;
            for (int j = 0; j < vect.size(); j++) {
                Object vectItem = vect.elementAt(j);
                writer.writeStartElement("item");
                // String items get xsd:string and their text. Items of any other type except
                // byte[] produce an empty untyped "item".
                if (vectItem instanceof String) {
                    writer.writeAttribute(PacketBuilder.XSI, "", PacketBuilder.TYPE, PacketBuilder.XSD + ":string");
                    writer.writeCharacters(vectItem.toString());
                } else if (vectItem instanceof byte[]) {
                    // Byte-array items are Base64 text typed soapenc:base64, with the soapenc
                    // prefix declared on the item itself.
                    writer.writeAttribute(PacketBuilder.XSI, "", PacketBuilder.TYPE, PacketBuilder.SOAP_ENC + ":base64");
                    writer.writeAttribute(PacketBuilder.XMLNS, "", PacketBuilder.SOAP_ENC, PacketBuilder.XMLSOAP_NS);

                    String x = Base64.encode((byte[]) vectItem);

                    writer.writeCharacters(x);
                }
                writer.writeEndElement(); //item
            }  // for (int j = 0; j < vect.size(); j++)
        } //else (value instanceof Vector)
    } //private void addReturnData

      /**
     * Add parameters to document; an element is written for every parameter, even for null values
     */
    protected void addParametersToElement(XMLStreamWriter writer) throws XMLStreamException {
        // Parameters are written in the order they were added, one element each named by the
        // argument name.
        for (int i = 0; i < this.params.size(); i++) {
            SOAPArg param = this.params.get(i);
            // A null value or a type not listed below still yields an element, left empty and
            // without xsi:type.
            writer.writeStartElement(param.getName());

            if (param.getValue() instanceof String) {
                writer.writeAttribute(PacketBuilder.XSI, "", PacketBuilder.TYPE, PacketBuilder.XSD + ":" + "string");
                writer.writeCharacters(param.getValue().toString());
            } else if (param.getValue() instanceof Integer) {
                writer.writeAttribute(PacketBuilder.XSI, "", PacketBuilder.TYPE, PacketBuilder.XSD + ":" + "int");
                writer.writeCharacters(((Integer) param.getValue()).toString());

            } else if (param.getValue() instanceof Boolean) {
                writer.writeAttribute(PacketBuilder.XSI, "", PacketBuilder.TYPE, PacketBuilder.XSD + ":" + "boolean");
                writer.writeCharacters(((Boolean) param.getValue()).toString());
            } else if (param.getValue() instanceof byte[]) {
                // add type attribute soapenc:base64 and the soapenc namespace declaration to the parameter
                writer.writeAttribute(PacketBuilder.XSI, "", PacketBuilder.TYPE, PacketBuilder.SOAP_ENC + ":" + "base64");
                writer.writeAttribute(PacketBuilder.XMLNS, "", PacketBuilder.SOAP_ENC, PacketBuilder.XMLSOAP_NS);

                String byteArrAsStr = Base64.encode((byte[]) param.getValue());
                writer.writeCharacters(byteArrAsStr);
            } else if (param.getValue() instanceof Vector) {
                // A Vector argument is written through addReturnData; the declared class passed
                // here only matters for non-Vector values, which cannot reach this branch.
                addReturnData(writer, param.getValue(), Vector.class);
            }
            writer.writeEndElement(); //for arg

        } // for i = 0; ...
    } // protected void addParametersToElement(XMLStreamWriter writer)


    //
    // get an uncompressed version of the packet (this may be compressed already)
    //
    public byte[] toUncompressedByteArray() {
        // processedbody is set by toByteArray before any compression, so this returns headers plus
        // XML even when the packet sent was deflated.
        if (processedbody != null) { // may have compressed body
            return processedbody;
        }
        // Building here also fills the cache that later toByteArray calls return.
        toByteArray(); // build it
        return processedbody;
    }


    //
    // returns the soap body in string form;
    // useful for debugging
    //
    public String getSOAPBody() {
        // soapbody stays null when the body builder failed without producing a fault body, and
        // then an empty string is returned.
        if (soapbody != null) {
            return new String(soapbody, Charset.forName("UTF-8"));
        }
        toByteArray(); // build it
        return soapbody != null ? new String(soapbody, Charset.forName("UTF-8")) : "";
    }


    //
    // if there is a fault, return the fault body
    //
    public String getFaultBody() {
        // Requires setFault to have been called; fault is null otherwise.
        return fault.toString();
    }


    //
    // get the string representation of a fault, to send to the client... if the session is ignored or unknown, the local (server) locale is used
    //
    private String getLocalFaultString(String errorType, SOAPCallException e, boolean ignoreSID) {
        // Locale precedence: the exception's own locale first, then the session user's preferred
        // language unless ignoreSID, then the JVM default locale's string form (such as "en_US").
        String locale = null;

        if (e.getLocale() != null) {
            locale = e.getLocale();
        } else if (!ignoreSID) {
            locale = getUserPreferredLocale();
        }
        else {
            locale = Locale.getDefault().toString();
        }

        ResourceManager resourceManager = ResourceManager.getResourceManager();
        String[] argData = e.getArguments();
        if (argData == null) {
            // Without message arguments the resource for the error type is returned as is; with
            // them, the arguments are passed for substitution into that resource.
            return resourceManager.getResource(errorType, locale);
        } else {
            // Processor name and function name are passed as additional arguments in order to provide more info
            if (ignoreSID) {
                // Only in the ignore-session case are processor name and function name appended
                // after the exception's own arguments.
                argData = extendArguments(argData);
            }
            return resourceManager.getResource(errorType, locale, argData);
        }
    }

    private String getUserPreferredLocale() {
        String locale = null;
        try {
            // Validates the current session id against the webtop session model and reads the
            // user's preferred language. Any exception, such as an unknown session, is swallowed
            // so fault building still completes.
            SessionIdentifier sid = new SessionIdentifier(this.sessionid, true);
            locale = SOAPComponentBean.validateClientSessionObject(WebtopSessionModel.getInstance(), sid).getPreferredLanguage();
        } catch (Exception e) {
            // ignore
        }
        // A null language from the session, or a failed lookup, falls back to the JVM default
        // locale.
        if (locale == null) {
            locale = Locale.getDefault().toString();
        }
        return locale;
    }


    private void deflatePacket() {
        // Example: a 900-byte packet is at most the 1024-byte threshold and is sent unchanged;
        // deflating it could make it larger.
        if (this.processedbody.length <= COMPRESS_IF_BIGGER) {
            // no compression on small packets or we increase the packet size
            this.compressedprocessedbody = this.processedbody;
        } else {

            // Create the compressor with highest level of compression and give it the data to compress
            Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
            // The whole processedbody is deflated, including its original HTTP headers, so the
            // receiver must inflate to recover both headers and XML.
            compresser.setInput(this.processedbody);
            compresser.finish();

            // The output buffer is as long as the input and a single deflate call is made, so
            // totallen is the number of compressed bytes that fit in that buffer.
            byte[] compressionbuffer = new byte[this.processedbody.length];
            int totallen = compresser.deflate(compressionbuffer);
            compresser.end();
            // clength is the uncompressed packet length, sent as Inflated-Length so the receiver
            // can size its inflate buffer.
            int clength = processedbody.length;

            // Example: a 5000-byte packet deflated to 1200 bytes gets "Transfer-Encoding:
            // deflate", "Inflated-Length: 5000" and "Content-Length: 1200" lines, then a blank
            // line (EOH), then the 1200 compressed bytes.
            StringBuilder hdrStr = new StringBuilder();
            hdrStr.append(DEFLATE_HEADER).
                    append(INFLATE_HEADER).append(clength).append(EOL).
                    append("Content-Length").append(": ").
                    append(Integer.toString(totallen)).append(EOH);

            byte[] hdr = hdrStr.toString().getBytes();
            // The final packet is the new header block followed directly by the compressed bytes.
            int processedLength = totallen + hdr.length;

            this.compressedprocessedbody = new byte[processedLength];
            System.arraycopy(hdr, 0, this.compressedprocessedbody, 0, hdr.length);
            System.arraycopy(compressionbuffer, 0, this.compressedprocessedbody, hdr.length, totallen);
        }
    }// private void deflatePacket()


    /**
     * Picks the RPC-encoded builders when true (the constructor default) or the document/literal
     * builders when false.
     */
    public void isRPC(boolean isRPC) {
        this.isRPC = isRPC;
    }

    /**
     * When true, toByteArray adds the "TTAPeer: 1" header.
     */
    public void isPeer(boolean isPeer) {
        this.isPeer = isPeer;
    }

    private String[] extendArguments(String[] argsIn) {
        // Returns a new array two longer than the input. Example: ["a","b"] gives ["a","b",
        // processorname, functionname].
        String [] argsOut = new String[ argsIn.length + 2 ];

        int index = 0;
        for (index = 0; index < argsIn.length; index++) {
            argsOut[ index ] = argsIn[ index ];
        }
        // After the copy loop index equals argsIn.length, the first free slot.
        argsOut[ index++ ] = this.processorname;
        argsOut[ index ] = this.functionname;

        return argsOut;
    }

    /**
     * Element names, prefixes and namespace URIs shared by the builders in this class.
     */
    static class PacketBuilder {

        public static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
        public static final String XMLSCHEMA_NS = "http://www.w3.org/2001/XMLSchema";
        public static final String XMLSCHEMA_INST_NS = "http://www.w3.org/2001/XMLSchema-instance";
        public static final String XML_NS = "http://xml.apache.org/xml-soap";
        public static final String ENCODING_NS = "http://schemas.xmlsoap.org/soap/encoding/";
        public static final String XSI = "xsi";
        public static final String XSD = "xsd";
        public static final String TYPE = "type";
        public static final String SOAPENV_PREFIX = "soapenv";
        public static final String SOAP_BODY = "Body";
        public static final String SOAP_ENV = "Envelope";
        public static final String SOAP_RESP_ARRAY_WRAPPER_OPEN = "ns1:Resp[";
        public static final String SOAP_ARRAY_WRAPPER_CLOSE = "]";
        public static final String ARRAY_TYPE = "arrayType";
        public static final String SOAP_FAULT = "Fault";
        public static final String SOAP_FAULT_STRING = "faultstring";
        public static final String SOAP_FAULT_CODE = "faultcode";
        public static final String SOAP_FAULT_DETAILS = "detail";
        public static final String SOAP_FAULT_DETAIL_STR = "string";
        public static final String ENCODING_STYLE = "encodingStyle";
        public static final String NS1 = "ns1";
        public static final String NS2 = "ns2";
        public static final String XMLNS = "xmlns";
        public static final String SOAP_ENC = "soapenc";
        public static final String SOAP_PARAM = "http://sgd.sun.com/webservices/param";
        public static final String SOAP_ARRAY = "soapenc:Array";
        public static final String XMLSOAP_NS = "http://schemas.xmlsoap.org/soap/encoding/";

    } // static class PacketBuilder {

      /* Utility construction code for the soap start: envelope and body elements */
        private void startSOAPDocument(XMLStreamWriter writer) throws XMLStreamException {

            // Writes the XML declaration and opens Envelope and Body in the SOAP envelope
            // namespace, binding the soapenv, xsd and xsi prefixes on Envelope so xsi:type and
            // xsd: values resolve anywhere in the body. Every builder pairs this with
            // endSOAPDocument.
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement(PacketBuilder.SOAPENV_PREFIX, PacketBuilder.SOAP_ENV, PacketBuilder.SOAP_ENV_NS);
            writer.writeNamespace(PacketBuilder.SOAPENV_PREFIX, PacketBuilder.SOAP_ENV_NS);
            writer.writeNamespace(PacketBuilder.XSD, PacketBuilder.XMLSCHEMA_NS);
            writer.writeNamespace(PacketBuilder.XSI, PacketBuilder.XMLSCHEMA_INST_NS);
            writer.writeStartElement(PacketBuilder.SOAPENV_PREFIX, PacketBuilder.SOAP_BODY, PacketBuilder.SOAP_ENV_NS);

        }

        /* Utility construction code for the soap end */
        private void endSOAPDocument(XMLStreamWriter writer) throws XMLStreamException {

            // These two calls close the two innermost open elements, which are Body and Envelope
            // only when the caller has closed everything it opened.
            writer.writeEndElement(); //soap_body
            writer.writeEndElement(); //soap_env
            // writeEndDocument closes any start tags still open, which completes the envelope for
            // builders that leave elements open.
            writer.writeEndDocument();
            writer.flush();
            // Flushing and closing the StAX writer leaves the underlying StringWriter readable, so
            // callers convert its text to bytes afterwards.
            writer.close();

        }



}
