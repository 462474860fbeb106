package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XML elements are parsed from text and consist of a name or tag,
 * zero or more attributes, and zero or more children.
 */
public class ElementWithChildren
    extends AttributedElement
    implements ContainerNode
    {
    //
    // _Static_ Constants
    //

    public static final String TAG_END            = ">";
    /**
     * TAG_END and TAG_CLOSE are both ">". They are passed separately for the open and close tags.
     */
    public static final String END_TAG_OPEN       = "</";
    public static final String TAG_CLOSE          = ">";

    //
    // Data
    //

    private Vector children;

    //
    // Constructors
    //

    /**
     * Create an object that represents an empty XML element.
     * @param name the tag name of the element.
     */
    public ElementWithChildren( String name )
	{
	super(name);
	children = new Vector();
	}


    /**
     * Create an object that represents an non-empty XML element.
     * @param name the tag name of the element.
     * @param value the contents of the element.
     */
    public ElementWithChildren( String name, String value )
	{
	this(name);
	// The value becomes a single Text child.
	addChild( new Text(value) );
	}


    /**
     * Create an object that represents an non-empty XML element.
     * @param name the tag name of the element.
     * @param attrName the name of a single attribute for the new element.
     * @param attrValue the value of a single attribute for the new element.
     * @param value the contents of the element.
     */
    public ElementWithChildren( String name, 
			  String attrName, String attrValue,
			  String value )
	{
	// The superclass rejects a null attribute name or value before the Text child is added.
	super( name, attrName, attrValue );
	children = new Vector();
	addChild( new Text(value) );
	}

    /**
     * Create an object that represents an empty XML element and its attributes.
     * @param name the tag name of the element.
     * @param attributes the attributes of the new element.
     */
    public ElementWithChildren( String name, Hashtable attributes )
	{
	// The attribute table is stored as given, not copied.
	super( name, attributes );
	children = new Vector();
	}


    /**
     * Create an object that represents an XML element and its attributes,
     * specifying a table of child nodes to use instead of creating an empty table.
     * @param name     the tag name of the element.
     * @param attributes the attributes of the new element.
     * @param elementChildren the children of the new element.  This table
     * is _not_ copied.
     */
    public ElementWithChildren( String name, 
			 Hashtable attributes,
			 Vector elementChildren )
	{
	super( name, attributes );
	// The given vector becomes this element's child list, so changes made on either side show in
	// both.
	children = (elementChildren==null) ? new Vector() : elementChildren;
	}

    //
    // Output
    //

    /**
     * Append the string representation of this node and its
     * children to a string buffer.
     * @param buf     the string buffer to append to.
     * @param format  the output format.
     */
    @Override
    protected void appendTo( StringBuffer buf, int format )
	{
	// Children are written between the tags in insertion order, and the format is passed to each
	// step unchanged.
	writeOpenTag( buf, format, TAG_START, TAG_END );
	appendChildren(buf, format);
	writeCloseTag( buf, format, END_TAG_OPEN, TAG_CLOSE);
	}

    //
    // Children
    //

    /**
     * @return the children of this node.
     */
    @Override
    public final Enumeration children()
	{
	return children.elements();
	}

    /**
     * @return the text content of this element, with character and entity references resolved.
     */
    public final String getText()
	{
	return toText();
	}

    /**
     * Append a child to the present node.
     * @param newChild    the node to append.
     */
    @Override
    public final void addChild( XmlNode newChild )
	{
	if( children == null )
	    {
	    final int initialCapacity = 1;
	    children = new Vector( initialCapacity );
	    }
	children.addElement(newChild);
	}
    }
