package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * Breaks up a string using highly simplified barely context-sensitive
 * grammar rules.
 */
public abstract class TextParser
    {
    //
    // String under parse.
    //

    private int    position;
    /**
     * position starts at 0; advance and skip check the remaining count first, so they never carry
     * it past input.length().
     */
    private String input;

    public TextParser( String inputString )
	{
	// An empty string is accepted, and such a parser is at its end from the start.
	if( inputString == null )
	    throw new IllegalArgumentException(
		"Can't construct a Parser from a null string" );
	this.input = inputString;
	}

    //
    // Public methods.
    //

    /**
     * @return the Object represented by the string wrapped by this parser.
     */
    public abstract Object parse()
	throws SoapParseException;

    /**
     * @return the portion of the input text which has not been scanned
     */
    public final String remainder()
	{
	return input.substring( position );
	}

    //
    // Scanning helpers for subclasses.
    //

    /**
     * Gives up the next character in the stream, without consuming it.
     * @return the character at the current position
     */
    protected final char peekChar()
	{
	// Callers must check isAtEnd first, because at the end charAt throws
	// StringIndexOutOfBoundsException.
	return input.charAt( position );
	}

    /**
     * @return true if this parser is at the end of its input
     */
    protected final boolean isAtEnd()
	{
	return position >= input.length();
	}

    /**
     * Move forward one character, throwing an XmlElement if there are
     * no more characters to skip.
     * @exception XmlElement    if there are no more chars to skip.
     */
    protected final void advance()
	throws XmlElement
	{
	// Refuses to pass the end, so position never exceeds the input length through this method.
	if( isAtEnd() )
	    throw new XmlElement();
	position++;
	}

    /**
     * Move forward the specified number of characters.
     * @param charCount    the number of characters to skip.
     * @exception XmlElement    if there are fewer than charCount chars to skip.
     */
    protected final void skip( int charCount )
	throws XmlElement
	{
	if( remaining() < charCount )
	    throw new XmlElement();
	position += charCount;
	}

    /**
     * @return the number of characters remaining in the input.
     */
    protected final int remaining()
	{
	return input.length() - position;
	}

    /**
     * @return the line number of the current position.
     */
    public final int getLineNumber()
	{
	// Lines are counted from 1 by LF only, and the scan repeats from the start on every call.
	// Example: in "a\nb\nc" at position 4 this gives 3.
	int lineNumber = 1;
	for( int i = 0; i < position; i++ )
	    {
	    if( input.charAt(i) == '\n' )
		lineNumber++;
	    }
	return lineNumber;
	}

    /**
     * @return the line containing the current position.
     */
    public final String currentLine()
	{
	int start    = position;
	int end      = position;
	int lastChar = input.length();
	// Example: in "ab\ncd" at position 4 this returns "cd". At a LF it returns the line which that
	// LF ends, and a CR before the LF stays in the text.
	while( start > 0 && input.charAt(start-1) != '\n' )
	    start--;
	while( end < lastChar && input.charAt(end) != '\n' )
	    end++;
	return input.substring( start, end );
	}

    /**
     * @return the part of the line before the current position.
     */
    public final String lineBeforePosition()
	{
	// Example: in "ab\ncd" at position 4 this returns "c".
	int start = position;
	while( start > 0 && input.charAt(start-1) != '\n' )
	    start--;
	return input.substring( start, position );
	}

    /**
     * @return marker for the current parser position.
     */
    protected final int getPosition()
	{
	return position;
	}

    /**
     * @param newPosition    the position to reset the scanner to.
     * @see getPosition
     * @exception IllegalArgumentException    if newPosition is negative or ahead of the current position.
     */
    protected final void rewindTo( int newPosition )
	throws IllegalArgumentException
	{
	// Only backward or same-place moves are allowed, so a saved mark can only return to text
	// already scanned.
	if( ! (0 <= newPosition && newPosition <= position) )
	    throw new IllegalArgumentException( "Invalid stream mark " + newPosition );
	position = newPosition;
	}

    /**
     * @param start    the index of the first character to keep.
     * @param end      the index of the first character NOT to keep.
     * @see getPosition
     * @exception IllegalArgumentException    if start is negative,
     *  if end is less than start, or end is ahead of the current position.
     */
    protected final String substringBetween( int start, int end )
	throws IllegalArgumentException
	{
	// Only text already scanned may be taken. Example: after scanning "abc", substringBetween(1,
	// 3) gives "bc".
	if( ! ((0 <= start) && (start <= end) && (end <= position)) )
	    throw new IllegalArgumentException( "Can't get string between " +
						start + " and " + end );
	return input.substring( start, end );
	}

    /**
     * @param start    the index of the first character to keep.
     * @see getPosition
     * @exception IllegalArgumentException    if start is negative or ahead of the current position.
     */
    protected final String substringFrom( int start )
	throws IllegalArgumentException
	{
	if( ! ((0 <= start) && (start <= position)) )
	    throw new IllegalArgumentException( "Can't get string from " + start );
	return input.substring( start, position );
	}

    /**
     * If the next sequence of characters matches literal, return the literal.
     * During a literal match, the current position pointer is advanced past
     * any literal string matched.
     * @param literal   the string to match at the current position.
     * @see matchAnyLiteral, advanceUnlessAnyStarts
     * @return the literal if it matched, and null otherwise.
     */
    protected final String matchLiteral( String literal )
	{
	int literalLength = literal.length();
	// Position moves only on a full match. An empty literal always matches and returns "" without
	// moving.
	if( (remaining() >= literalLength) &&
	      input.startsWith(literal, position) )
	    {
	    position += literalLength;
	    return literal;
	    }
	else
	    return null;
	}

    /**
     * Advance the pointer if the next text to be scanned does not
     * start with the given string.
     * @param candidate   the text to match.
     * @exception SoapParseException    if the end of input is reached.
     * @return true if the pointer was incremented.
     */
    protected final boolean advanceUnlessStarts( String candidate )
	throws SoapParseException
	{
	// An empty candidate always stops the advance. At the end, any other candidate falls through
	// to advance, which throws.
	if( (remaining() >= candidate.length()) &&
	      input.startsWith( candidate, position ) )
	    return false;
	else
	    {
	    advance();
	    return true;
	    }
	}

    /**
     * For each literal in literals, try to match the literal at the
     * current position. During a literal match, the current position
     * pointer is advanced past any literal string matched.  Stop and return
     * at the first literal matched.
     * <P>
     * Note:  literals are matched in order from first to last.  If, for
     * example, you have some binary operators defined as
     *     { &, &&, |, || }
     * then you should list the longer operator before its substring.  This
     * applies as well to sets such as &lt; and &lt;=.
     * @param literals   the string to match at the current position.
     * @see matchLiteral, advanceUnlessAnyStarts
     * @return the literal if it matched, and null otherwise.
     */
    protected final String matchAnyLiteral( String[] literals )
	{
	// An empty array returns null without moving.
	for( int i = 0; i < literals.length; i++ )
	    {
	    String matched = matchLiteral( literals[i] );
	    if( matched != null )
		return matched;
	    }
	return null;
	}

    /**
     * Match any character in the characterSet, advancing once.
     * @param characterSet the chars to match.
     * @exception SoapParseException    if the end of input is reached.
     * @return the matched character, and -1 otherwise.
     */
    protected final int matchCharOf( String characterSet )
	throws SoapParseException
	{
	// Needs a remaining character for peekChar. The int return keeps -1 apart from every char
	// value.
	int numChars  = characterSet.length();
	if( isAtEnd() )
	    throw new XmlElement();
	char current  = peekChar();
	for( int i = 0; i < numChars; i++ )
	    {
	    if( current == characterSet.charAt(i) )
		{
		advance();
		return current;
		}
	    }
	return -1;
	}

    /**
     * Advance the pointer if the next text to be scanned is not
     * in the given set of chars.
     * @param characterSet   the chars to match.
     * @exception SoapParseException    if the end of input is reached.
     * @return true if the pointer was incremented.
     */
    protected final boolean advanceUnlessIn( String characterSet )
	throws SoapParseException
	{
	// With nothing left the set is not consulted, and advance throws.
	if( remaining() >= 1 )
	    {
	    int numChars     = characterSet.length();
	    char current     = peekChar();
	    for( int i = 0; i < numChars; i++ )
		if( characterSet.charAt(i) == current )
		    return false;
	    }
	// No match
	advance();
	return true;
	}

    /**
     * Advance the pointer if the next text to be scanned does not
     * start with one of the given strings.
     * @param alternatives   the text to match.
     * @exception SoapParseException    if the end of input is reached.
     * @return true if the pointer was incremented.
     */
    protected final boolean advanceUnlessAnyStarts( String[] alternatives )
	throws SoapParseException
	{
	// An empty alternatives array always advances.
	for( int i = 0; i < alternatives.length; i++ )
	    {
	    String candidate = alternatives[i];
	    if( (remaining() >= candidate.length()) &&
		  input.startsWith(candidate, position) )
		return false;
	    }
	advance();
	return true;
	}

    /**
     * One step in a recursive descent parse.  If {testChar} matches the
     * character at the current position, return it.  During a successful
     * character match, the current position pointer is advanced.
     * @param testChar   the char to match at the current position.
     * @see acceptCharIn, advanceUnlessChar
     * @return the char if it matched, and -1 otherwise.
     */
    protected final int matchChar( char testChar )
	{
	// Never throws; at the end it just returns -1.
	if( (remaining() >= 1) && (input.charAt(position) == testChar) )
	    {
	    position++;
	    return testChar;
	    }
	// No match
	return -1;
	}

    /**
     * One step in a recursive descent parse.  If the character at the
     * current position is one of validChars, return it.  During a successful
     * character match, the current position pointer is advanced.
     * If no match, don't advance, but don't throw an exception either.
     * You have to be ready to deal with the stream not advancing if you
     * call this method.
     * @param validChars   the chars valid at the current position.
     * @see matchChar, advanceUnlessChar
     * @return the char if it matched, and -1 otherwise.
     */
    protected final int acceptCharIn( String validChars )
	{
	if( remaining() >= 1 )
	    {
	    char candidate = input.charAt(position);
	    int setSize = validChars.length();
	    for( int i = 0; i < setSize; i++ )
		{
		if( validChars.charAt(i) == candidate )
		    {
		    position++;
		    return candidate;
		    }
		}
	    }
	// No match or no input
	return -1;
	}

    /**
     * Advance one char if the next char does not match the given char.
     * @param testChar   the char that shouldn't match.
     * @see advanceUnlessIn, advanceUnlessStarts, acceptCharIn
     * @return true if the char was different from testChar and false otherwise.
     */
    protected final boolean advanceUnlessChar( char testChar )
	{
	// Returns false at the end instead of throwing, so a loop on this stops at the end of input as
	// well as at testChar.
	if( remaining() >= 1 )
	    {
	    if( input.charAt(position) != testChar )
		{
		position++;
		return true;
		}
	    }
	return false;
	}

    /**
     * Read up to and not including the given terminator.
     * @param terminator   the stop character.
     * @see readUntilAnyChar
     * @return the string up to the terminator or end of input
     */
    protected final String readUntilChar( char terminator )
	{
	int numCharacters       = input.length();
	int startPos            = position;
	// The terminator is not consumed: position is left on it, or at the end if it never appears.
	// Example: on "Host: x" this returns "Host" with position 4.
	while( position < numCharacters )
	    {
	    if( input.charAt(position) == terminator )
		return input.substring( startPos, position );
	    position++;
	    }
	// Didn't find terminator
	return input.substring( startPos );
	}

    /**
     * Read up to and not including an any terminating character.
     * @param terminators   the set of stop characters
     * @see readUntilChar
     * @return the string up to a terminator or end of input
     */
    protected final String readUntilAnyChar( String terminators )
	{
	int numCharacters  = input.length();
	int startPos       = position;
	int terminatorsLen = terminators.length();
	char current;
	// As in readUntilChar, the stopping character stays unconsumed.
	while( position < numCharacters )
	    {
	    current  = input.charAt(position);
	    for( int i = 0; i < terminatorsLen; i++ )
		if( terminators.charAt(i) == current )
		    return input.substring( startPos, position );
	    position++;
	    }
	// Didn't find terminator
	return input.substring( startPos );
	}

    /**
     * Advance past one possible line terminator and return true if there's
     * a line terminator at the current scanner position.  The line terminator
     * is one of the common line terminators: LF, CR, or CR followed by LF.
     * If there is no line terminator at the current position, no input
     * is consumed.
     * @return true if there was a line break at the current scanner
     * position and false otherwise.
     */
    protected final boolean skipLineBreak()
	{
	// Needs a character at position, since charAt throws at the end of input. CR LF is consumed as
	// one break.
	if( isAtEnd() )
	    return false;
	switch( input.charAt(position) )
	    {
	    case '\r':
		// A CR that is the last character consumes only itself.
		if( remaining() > 1 )
		    position += (input.charAt(position+1) == '\n') ? 2 : 1;
		else
		    position++;
		return true;

	    case '\n':
		position++;
		return true;
	    }
	return false;
	}

    /**
     * Return the text up to but not including one possible line
     * terminator, and advance past that terminator.  The line terminator
     * is one of the common line terminators: LF, CR, or CR followed by LF.
     * <P>
     * If no line terminator is found, then the entire remainder of the
     * input is returned.
     * @return up to three cases:
     *         <ol>
     *         <li> when the scanner is at the end of the input,
     *              an empty string is returned.
     *         <li> if a there's a line terminator, a string including
     *              all chars starting at the current scan location and
     *              ending up to but not including the line terminator
     *              is returned.
     *         <li> otherwise, the entire remainder of the input is returned
     *              as a string.
     *         </ol>
     */
    protected String readLine()
	{
	int numCharacters       = input.length();
	int startPos            = position;
	// At the end this returns "" without moving. Example: on "a\r\nb" it returns "a" and leaves
	// position at 3.
	while( position < numCharacters )
	    {
	    switch( input.charAt(position) )
		{
		// CR LF and a lone CR both end the line; the break is consumed but not returned.
		case '\r':
		    {
		    // Got one
		    String rvalue = input.substring( startPos, position );
		    // Advance past the break
		    if( position < (numCharacters-1) ) 
			position += (input.charAt(position+1) == '\n') ? 2 : 1;
		    else
			// CR at end of input
			position++;
		    return rvalue;
		    }
		    
		case '\n':
		    {
		    String rvalue = input.substring( startPos, position );
		    position++;
		    return rvalue;
		    }
		}
	    position++;
	    }
	// Didn't find terminator
	return input.substring( startPos );
	}
    }
