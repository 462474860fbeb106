package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * The <CODE>Text</CODE> class represents text XmlNodes.
 */
public final class Text extends XmlNode
{
    private String text;

    /**
     * Create a <CODE>Text</CODE> node from the given text.
     *
     * @param text The text to use for the new <CODE>Text</CODE> node.
     */
    protected Text( String text )
    {
        // This path always checks the text.
        this( text, true );
    }

    /**
     * Create a <CODE>Text</CODE> node from the given text.
     *
     * @param text The text to use for the new <CODE>Text</CODE> node.
     * @param doEscape Whether the text should be checked.
     */
    public Text( String text, boolean doEscape )
    {
        // Passing false stores the text unchecked. The parser and XsdString use this for raw or
        // already-escaped text.
        if( doEscape )
            checkText( text );
        this.text = text;
    }

    @Override
    protected void appendTo( StringBuffer out, int type )
    {
        // The text is written the same way for every output type.
        out.append( text );
    }
}
