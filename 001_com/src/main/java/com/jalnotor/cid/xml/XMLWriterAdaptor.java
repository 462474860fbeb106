package com.jalnotor.cid.xml;

import com.jclark.xml.output.XMLWriter;

import java.io.IOException;

/**
 *  A Base XMLWriter that has methods delegated to another writer.
 */
public class XMLWriterAdaptor extends XMLWriter
{
	
	/** The next writer to receive the output. */
	XMLWriter writer;

	/**
	 * Instantiates a new XML writer adaptor with another XMLWriter as a source for delegations.
	 *
	 * @param writer the writer
	 */
	public XMLWriterAdaptor(XMLWriter writer)
	{
		// The delegate is also passed to the superclass constructor. Every method below forwards
		// its arguments unchanged, so a subclass can override one kind of event and pass the rest
		// through.
		super(writer);
		this.writer = writer;
	}

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#close()
	 */
    public void close() throws IOException
    {
		// Closing the adaptor closes the delegate, and with it the rest of the chain behind it.
		writer.close();
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#flush()
	 */
    public void flush() throws IOException
    {
    	// This is forwarded so data buffered further down the chain is pushed out.
    	writer.flush();
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#write(char[], int, int)
	 */
    public void write(char cbuf[], int off, int len) throws IOException
    {
    	writer.write(cbuf, off, len);
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#write(int)
	 */
    public void write(int c) throws IOException
    {
    	writer.write(c);
    }
    
    /**
     * Write.
     *
     * @param s the string
     * @param off the offset
     * @param len the length
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void write(String s, int off, int len) throws IOException
    {
    	// off and len are passed as given and are not checked here.
    	writer.write(s, off, len);
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#attribute(java.lang.String, java.lang.String)
	 */
    public void attribute(String name, String value) throws IOException
    {
    	// Attribute and element calls are forwarded in the order received, so the delegate sees
    	// the same nesting the caller produced.
    	writer.attribute(name, value);
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#cdataSection(java.lang.String)
	 */
    public void cdataSection(String str) throws IOException
    {
    	writer.cdataSection(str);
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#characterReference(int)
	 */
    public void characterReference(int c) throws IOException
    {
    	writer.characterReference(c);
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#comment(java.lang.String)
	 */
    public void comment(String str) throws IOException
    {
    	writer.comment(str);
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#endAttribute()
	 */
    public void endAttribute() throws IOException
    {
    	writer.endAttribute();
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#endElement(java.lang.String)
	 */
    public void endElement(String name) throws IOException
    {
    	writer.endElement(name);
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#endReplacementText()
	 */
    public void endReplacementText() throws IOException
    {
    	writer.endReplacementText();
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#entityReference(boolean, java.lang.String)
	 */
    public void entityReference(boolean isParameterEntity, String name)
			throws IOException
    {
    	writer.entityReference(isParameterEntity, name);
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#markup(java.lang.String)
	 */
    public void markup(String s) throws IOException
    {
    	writer.markup(s);
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#processingInstruction(java.lang.String, java.lang.String)
	 */
    public void processingInstruction(String target, String data)
			throws IOException
    {
    	writer.processingInstruction(target, data);
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#startAttribute(java.lang.String)
	 */
    public void startAttribute(String name) throws IOException
    {
    	writer.startAttribute(name);
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#startElement(java.lang.String)
	 */
    public void startElement(String name) throws IOException
    {
    	writer.startElement(name);
    }

	/* (non-Javadoc)
	 * @see com.jclark.xml.output.XMLWriter#startReplacementText()
	 */
    public void startReplacementText() throws IOException
    {
    	writer.startReplacementText();
    }

}
