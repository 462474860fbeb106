package com.lorranix.tta.webservices.parser;

import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML of a web service reply (as the server's XMLReply writes it) into a response tree.
 * An {@code <obj name="n">} element is an object named n, an {@code <attr name="a">v</attr>}
 * element is one value v of attribute a, and repeated attr elements give several values. Without
 * the standard tags, an element holding only text is an attribute named by its tag, and any other
 * element an object. XML attributes other than name are attributes of their object too.
 */
public class ResponseParser {
    static final String TAG_OBJECT = "obj";
    static final String TAG_ATTRIBUTE = "attr";
    static final String TAG_NAME = "name";

    private final DefaultResponseFactory factory = DefaultResponseFactory.newInstance();

    /**
     * @return the reply's root object, or null when the text is not XML
     */
    public IResponse parse(String xml) {
        if (xml == null || xml.trim().length() == 0) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = f.newDocumentBuilder();
            // Reports nothing on the console: text that is not XML only gives null
            builder.setErrorHandler(new DefaultHandler());
            Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
            return toResponse(root);
        } catch (Exception e) {
            return null;
        }
    }

    private Response toResponse(Element element) {
        String name = element.hasAttribute(TAG_NAME) ? element.getAttribute(TAG_NAME) : localName(element);
        Response response = (Response) factory.newResponseObject(name, new Hashtable());
        NamedNodeMap xmlAttributes = element.getAttributes();
        for (int i = 0; i < xmlAttributes.getLength(); i++) {
            Attr a = (Attr) xmlAttributes.item(i);
            if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && !TAG_NAME.equals(a.getName())) {
                response.addAttribute(a.getName(), a.getValue());
            }
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element child = (Element) n;
            String tag = localName(child);
            if (TAG_ATTRIBUTE.equals(tag) && child.hasAttribute(TAG_NAME)) {
                response.addAttribute(child.getAttribute(TAG_NAME), child.getTextContent());
            } else if (!TAG_OBJECT.equals(tag) && isTextOnly(child)) {
                response.addAttribute(tag, child.getTextContent());
            } else {
                response.addChild(toResponse(child));
            }
        }
        return response;
    }

    private static boolean isTextOnly(Element element) {
        if (element.getAttributes().getLength() > 0) {
            return false;
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return false;
            }
        }
        return true;
    }

    private static String localName(Element e) {
        return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
    }
}
