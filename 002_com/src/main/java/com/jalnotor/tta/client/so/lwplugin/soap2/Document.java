package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Enumeration;

/**
 * Represents an XML Document with a prolog and one root element.
 */
public class Document extends XmlNode implements ContainerNode
{
    private XmlNode prolog;
    private AttributedElement root;

    public Document( XmlNode prolog, AttributedElement root )
    {
        if( root == null )
            throw new IllegalArgumentException( "element parameter is not allowed to be null" );

        if( prolog == null )
            prolog = new XmlDecl();

        this.prolog = prolog;
        this.root = root;
    }


    public static Document parse( String data ) throws SoapParseException
    {
        // The cast holds because XmlParser.parse always returns a Document.
        return (Document) new XmlParser( data ).parse();
    }

    public final AttributedElement getElement() { return root; }
    public final XmlNode getProlog() { return prolog; }

    public final XmlDecl getXmlDecl()
    {
        // Throws ClassCastException if the constructor was given a prolog that is not an XmlDecl.
        // The parser and a null prolog always yield an XmlDecl.
        return (XmlDecl) prolog;
    }

    /**
     * Forwarded from the XmlDecl.
     *
     * @param encoding   The encoding declaration, like "UTF-8".
     */
    public final void setEncoding( String encoding )
    {
        getXmlDecl().setEncoding( encoding );
    }

    /**
     * Forwarded from the XmlDecl.
     *
     * @return The encoding that this document represents, or null if
     *   none is recorded.
     */
    public final String getEncoding()
    {
        return getXmlDecl().getEncoding();
    }


    @Override
    protected void appendTo( StringBuffer out, int type )
    {
        // The prolog is written first, with no separator before the root element.
        prolog.appendTo( out, type );
        root.appendTo( out, type );
    }


    @Override
    public final Enumeration children()
    {
        if( root instanceof ContainerNode )
            return ((ContainerNode) root).children();

        // An empty enumeration is returned when the root is not a container.
        return EmptyEnumeration.getInstance();
    }

    /**
     * Implementation of <CODE>ContainerNode.addChild()</CODE>. This will only
     * add children to a root element that is a <CODE>ContainerNode</CODE>.
     */
    @Override
    public final void addChild( XmlNode node )
    {
        // If the root is not a container, the node is silently ignored.
        if( root instanceof ContainerNode )
            ((ContainerNode) root).addChild( node );
    }
}
