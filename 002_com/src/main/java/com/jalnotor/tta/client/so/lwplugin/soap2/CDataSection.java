package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * Represents a CDataSection. The xml content in a CDataSection is uninterpreted
 * by the xml processor and as such these are not broken up at parse time like
 * elements with children.
 */
public final class CDataSection extends XmlNode
{
    /**
     * The <CODE>CDataSection</CODE> start marker.
     */
    public static final String CDATA_START = "<![CDATA[";

    /**
     * The <CODE>CDataSection</CODE> end marker.
     */
    public static final String CDATA_END = "]]>";

    /**
     * Stores the data contained in the <CODE>CDataSection</CODE> as a
     * <CODE>String</CODE>.
     */
    private String data;

    /**
     * Creates a <CODE>CDataSection</CODE> out of a <CODE>String</CODE> value.
     *
     * @param data   The data to wrap in the <CODE>CDataSection</CODE>.
     *
     * @exception IllegalArgumentException If data parmameter is null.
     */
    public CDataSection( String data )
    {
        if( data == null )
            throw new IllegalArgumentException( "Can't have null data in a CDSect" );

        this.data = data;
    }

    /**
     * Gets the data inside of this <CODE>CDataSection</CODE>.
     *
     * @return The data as a <CODE>String</CODE>.
     */
    public String getData()
    {
        return data;
    }

    /**
     * Override of <CODE>XmlNode.appendTo()</CODE>.
     *
     * @param out    <CODE>StringBuffer</CODE> to append to.
     *
     * @param type   The output type.
     */
    @Override
    protected void appendTo( StringBuffer out, int type )
    {
      // Only types 0, 1 and 2 produce output. Any other type appends nothing.
      switch( type )
      {
        case 0:
            // Only the data is written, and the markers are dropped.
            out.append( data );
            break;

        case 1:
            // The markers and the data are all escaped, so the section appears as text.
            escapeTo( CDATA_START, out );
            escapeTo( data, out );
            escapeTo( CDATA_END, out );
            break;

        case 2:
            // Parsed data never contains "]]>", because the parser stops at the first one. Data
            // passed in directly is written unchanged.
            out.append( CDATA_START );
            out.append( data );
            out.append( CDATA_END );
            break;
      }
    }
}
