package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * XML was encountered that we didn't know how to parse
 */
public class SoapParseException
    extends Exception
    {
    /**
     * Unlike the Soap runtime exceptions, this one is checked.
     */
    public SoapParseException()
	{
	super();
	}

    /**
     * @param msg the detail message
     */
    public SoapParseException( String msg )
	{
	super(msg);
	}

    /**
     * Gives a line number and the current line if there was trouble,
     * but does not describe the exact source of trouble.
     * @param parser       the Parser that reported the error.
     */
    public SoapParseException( TextParser parser )
	{
	// The line number and line text come from the parser's position at construction, so build this
	// before the parser moves.
	super( "Parsing error at line " + parser.getLineNumber() +
	       '\n' + parser.currentLine() + '\n' );
	}

    /**
     * Gives a line number, the current line, and a description.
     * @param parser       the Parser that reported the error.
     * @param msg          the error message
     */
    public SoapParseException( TextParser parser, String msg )
	{
	super( "Parsing error at line " + parser.getLineNumber() + ": " + msg +
	       '\n' + parser.currentLine() + '\n' );
	}
    }
