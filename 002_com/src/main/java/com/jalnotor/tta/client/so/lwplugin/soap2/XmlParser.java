/*
 * Turns one string of XML into a Document tree by recursive descent over the text position held by
 * TextParser. parse reads an optional XML declaration, skips comments, processing instructions,
 * whitespace and one DOCTYPE, then reads exactly one root element and skips trailing misc. Each
 * parseX method either consumes its construct and returns a node or true, or returns null or
 * false; several save the position and rewind on a partial match so the next alternative starts at
 * the same spot, while others throw SoapParseException once an opening marker has matched. Element
 * content becomes Text, CharRef, EntityRef, CDataSection and nested elements; comments, PIs and
 * all DTD declarations are only checked for shape and consumed, never stored.
 */
package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides a minimal parser for XML.
 */
public final class XmlParser extends TextParser
{
    /**
     * Creates an <CODE>XmlParser</CODE> for parsing the given XML text.
     */
    public XmlParser( String input ) { super( input ); }

    /**
     * The order of the steps follows the document grammar: the prolog must be read before the root
     * so that a leading declaration or comment is not mistaken for content.
     */
    @Override
    public Object parse() throws SoapParseException
    {
        // This is null when the input has no "<?xml" declaration; the Document constructor then
        // substitutes a default XmlDecl holding only version 1.0.
        XmlNode prolog = parseProlog();
        // If the input does not reach a '<' followed by a name here, root is null and the Document
        // constructor throws IllegalArgumentException instead of a parse exception.
        AttributedElement root = parseRootElement();

        // Each pass consumes a comment, PI or whitespace run; the loop ends at end of input or at
        // the first text that is none of these.
        while( skipMisc() )
            ;

        return new Document( prolog, root );
    }

    /**
     * Returns true only when at least one whitespace character was consumed, which lets callers
     * such as parseDoctype and parseAttDef demand the mandatory S of the grammar.
     */
    private boolean skipWhitespace() throws SoapParseException
    {
        int start = getPosition();
        while( !isAtEnd() && XmlChars.isWhitespace( peekChar() ) )
            advance();

        return (start < getPosition());
    }

    private boolean parseComment() throws SoapParseException
    {
        // A null result means the literal is not at the current position; the callers here treat
        // that as nothing consumed.
        if( matchLiteral( "<!--" ) == null )
            return false;

        // Parse through the rest of the comment, and consume the end marker.
        while( advanceUnlessStarts( "-->" ) )
            ;

        // Three is the length of "-->", which the loop above stops in front of.
        skip( 3 );
        return true;
    }

    /**
     * Accepts optional whitespace on both sides of '=', as in "a = 'x'".
     */
    private boolean parseEquals() throws SoapParseException
    {
        int start = getPosition();
        skipWhitespace();

        if( peekChar() != '=' )
        {
            // Rewinding undoes the leading whitespace so that a caller which finds no '=' sees the
            // input unchanged.
            rewindTo( start );
            return false;
        }

        advance();
        skipWhitespace();
        return true;
    }

    /**
     * A name must start with a letter, ':' or '_' and may continue with any name character, so
     * "1abc" gives null while "_a1" is read whole.
     */
    private String parseName() throws SoapParseException
    {
        int start = getPosition();
        char ch = peekChar();

        // Nothing has been consumed yet, so returning null needs no rewind.
        if( !XmlChars.isLetter( ch ) && (ch != ':') && (ch != '_') )
            return null;

        advance();
        while( XmlChars.isNameChar( peekChar() ) )
            advance();

        return substringFrom( start );
    }

    /**
     * Returns the text between matching quotes, without the quotes, or null if no quote starts
     * here. References inside are not expanded, so 'a&amp;b' gives "a&amp;b".
     */
    private String parseQuotedString() throws SoapParseException
    {
        // The opening quote decides the terminator, so "it's" may sit inside double quotes and
        // 'say "hi"' inside single quotes.
        int quote = acceptCharIn( "'\"" );
        if( quote == -1 )
            return null;

        int start = getPosition();
        char ichQuote = (char) quote;

        while( advanceUnlessChar( ichQuote ) )
            ;

        // The value is taken before the closing quote is consumed, so the quote is excluded from
        // the result.
        String value = substringFrom( start );
        advance();

        return value;
    }

    // Parse a single attribute if there is one.
    private boolean parseAttributes( Dictionary attributes )
            throws SoapParseException
    {
        // Despite the name it reads at most one attribute; parseElement calls it in a loop.
        return parseAttribute( attributes, null );
    }

    // Parse an attribute if it matches 'targetName'.
    private boolean parseAttribute( Dictionary attributes, String targetName )
            throws SoapParseException
    {
        // id='root'
        int start = getPosition();
        // With a targetName the call reads only that attribute; in "<?xml encoding='UTF-8'?>" the
        // version attempt sees "encoding", rewinds, and the following encoding attempt reads it.
        String name = parseName();

        if( name == null )
            return false;

        if( (targetName != null) && !name.equals( targetName ) )
        {
            rewindTo( start );
            return false;
        }

        String value;
        // A name without '=' and a quoted value is undone; for "<a b>" the name b is rewound, no
        // tag end or whitespace follows, and parseElement throws "Illegal tag syntax".
        if( !parseEquals() || ((value = parseQuotedString() ) == null) )
        {
            rewindTo( start );
            return false;
        }

        // Dictionary.put replaces an earlier value, so a repeated attribute name keeps only its
        // last value.
        attributes.put( name, value );
        return true;
    }


    // CharRef  ::= '&#' [0-9]+ ';'
    //           | '&#x' [0-9a-fA-F]+ ';'
    private SoapNodeBase parseReference() throws SoapParseException
    {
        // "&#" is tested before the plain "&" so a character reference is never read as an entity
        // reference.
        if( matchLiteral( CharRef.CHAR_REF_START ) != null )
        {
            int charValue = -1;
            char nextChar = peekChar();

            // Only a lowercase 'x' starts the hexadecimal form.
            if( nextChar == 'x' )
            {
                advance();

                int start = getPosition();
                // The loop may read zero digits; "&#x;" then gives an empty string, which parseInt
                // rejects and which becomes a SoapParseException.
                while( XmlChars.isHexDigit( peekChar() ) )
                    advance();

                // Hex digits after "&#x". For example, "&#x41;" gives 65.
                try
                {
                    charValue = Integer.parseInt( substringFrom( start ), 16 );
                }
                catch( NumberFormatException e )
                {
                    throw new SoapParseException( this, "Invalid number in CharRef" );
                }
            }
            else if( XmlChars.isAsciiDigit( nextChar ) )
            {
                // The first digit is already known to be present, so the decimal form always has
                // at least one digit.
                int start = getPosition();
                advance();

                while( XmlChars.isAsciiDigit( peekChar() ) )
                    advance();

                try
                {
                    // A run of digits too large for an int also makes parseInt throw, and is
                    // reported the same way.
                    charValue = Integer.parseInt( substringFrom( start ), 10 );
                }
                catch( NumberFormatException e )
                {
                    throw new SoapParseException( this, "Invalid number in CharRef" );
                }
            }
            else
                throw new SoapParseException( this, "Expected 'x' or digit to start CharRef" );

            if( matchLiteral( CharRef.REF_END ) == null )
                throw new SoapParseException( this, "Expected ';' at end of CharRef" );

            return new CharRef( (char) charValue );
        }

        // EntityRef    ::= '&' Name ';'
        if( matchLiteral( "&" ) != null )
        {
            // The entity is kept by name and not expanded, so "&amp;" yields an EntityRef named
            // "amp".
            String name = parseName();
            if( name == null )
                throw new SoapParseException( this, "Expected name in EntityRef" );

            if( matchLiteral( CharRef.REF_END ) == null )
                throw new SoapParseException( this, "Expected ';' at end of CharRef" );

            return new EntityRef( name );
        }

        // Neither form matched and nothing was consumed, which lets parseContent try CDATA next.
        return null;
    }

    // CDSect     ::= CDStart CData CDEnd
    // CDStart    ::= '<![CDATA['
    // CData      ::= (Char* - (Char* ']]&gt;' Char*))
    // CDEnd      ::= ']]>'
    private CDataSection parseCData() throws SoapParseException
    {
        if( matchLiteral( CDataSection.CDATA_START ) == null )
            return null;

        // The data is kept uninterpreted between the markers, so "<![CDATA[a<b&c]]>" gives
        // "a<b&c".
        int start = getPosition();

        while( advanceUnlessStarts( CDataSection.CDATA_END ) )
            ;

        String data = substringFrom( start );
        // Consumes the "]]>" that the loop stopped in front of, leaving it out of the data.
        skip( CDataSection.CDATA_END.length() );
        return new CDataSection( data );
    }

    private AttributedElement parseElement() throws SoapParseException
    {
        int start = getPosition();

        // Rewinding to before the '<' when no name follows is what leaves "</a>", "<!--", "<?pi"
        // and "<![CDATA[" intact for the parsers that parseContent tries next.
        if( matchLiteral( "<" ) == null )
            return null;

        String name = parseName();
        if( name == null )
        {
            rewindTo( start );
            return null;
        }

        // A Hashtable does not keep insertion order, so attribute order in the source is not kept.
        Hashtable attributes = new Hashtable();

        // Every pass reads an attribute, ends the tag, or consumes whitespace; anything else
        // throws, so the loop always advances or stops.
        while( true )
        {
            if( parseAttributes( attributes ) )
                continue;

            // '/>'
            if( matchLiteral( "/>" ) != null )
                return new EmptyElement( name, attributes );

            // '>'
            if( matchLiteral( ">" ) != null )
            {
                // parseContent stops at the first markup it cannot read, which for well-formed
                // input is this element's close tag.
                Vector children = parseContent();
                // A mismatched close such as "<a></b>" fails here and is reported with the open
                // element's name.
                if( !parseCloseTag( name ) )
                    throw new SoapParseException( this, "Missing close tag for " + name );

                return new ElementWithChildren( name, attributes, children );
            }

            if( !skipWhitespace() )
                throw new SoapParseException( this, "Illegal tag syntax" );
        }
    }

    // Parse a closing tag </name>
    private boolean parseCloseTag( String name ) throws SoapParseException
    {
        // The rewind on a wrong name leaves the input at "</" so the caller can report which
        // element lacks its close tag.
        int start = getPosition();
        if( matchLiteral( "</" ) == null )
            return false;

        String closeName = parseName();
        if( (closeName == null) || !closeName.equals( name ) )
        {
            rewindTo( start );
            return false;
        }

        // Whitespace is allowed before the '>', as in "</a >".
        skipWhitespace();
        if( matchLiteral( ">" ) == null )
            throw new SoapParseException( this, "Missing '>' at of close tag " + closeName );

        return true;
    }

    private Text parseText() throws SoapParseException
    {
        int start = getPosition();
        // Text runs up to the next '<' or '&', so references become separate nodes between Text
        // nodes.
        while( advanceUnlessIn( "<&" ) )
            ;

        // Returning null for an empty run keeps parseContent from adding empty Text nodes.
        if( start == getPosition() )
            return null;

        // The check flag is false, so the raw source text, including any characters it holds, is
        // stored without Text.checkText.
        return new Text( substringFrom( start ), false );
    }


    // content ::= chardata?
    //             ((element | Reference | CDSect | PI | Comment) chardata?)*
    private Vector parseContent() throws SoapParseException
    {
        Vector nodes = new Vector();

        // Content alternates optional text with markup, so text is read once before the loop and
        // once after each markup item.
        Text beginning = parseText();
        if( beginning != null )
            nodes.addElement( beginning );

        while( true )
        {
            // Elements are tried first; parseElement rewinds on "</", "<!" and "<?", so the later
            // alternatives still see those markers.
            XmlNode child;

            // STag        ::= '<' Name (S Attribute)* S? '>'
            if( ((child = parseRootElement()) != null)
                || ((child = parseReference()) != null)
                || ((child = parseCData()) != null) )
            {
                nodes.addElement( child );
            }
            else if( !parsePI() && !parseComment() )
                break;

            Text text = parseText();
            if( text != null )
                nodes.addElement( text );
        }

        return nodes;
    }

    // XMLDecl     ::= '<?xml' VersionInfo EncodingDecl? SDDecl? S? '?>'
    // VersionInfo ::= S 'version' Eq ("'" VersionNum "'" | '"' VersionNum '"' )
    // SDDecl      ::= S 'standalone' Eq (("'" ('yes' | 'no') "'") | ('"' ('yes' | 'no') '"'))
    private XmlDecl parseXmlDecl() throws SoapParseException
    {
        // The declaration is read before skipMisc runs, so it is never consumed by parsePI as a
        // plain processing instruction.
        if( matchLiteral( "<?xml" ) == null )
            return null;

        // Only attributes actually found are stored; a declaration with none gives an XmlDecl
        // without version.
        AssociationList attributes = new AssociationList();

        skipWhitespace();
        // Parse version, then hope the other two attributes follow
        // in the correct order.
        parseAttribute( attributes, XmlDecl.VERSION_ATTR );
        skipWhitespace();
        parseAttribute( attributes, XmlDecl.ENCODING_ATTR );
        skipWhitespace();
        parseAttribute( attributes, XmlDecl.STANDALONE_ATTR );
        skipWhitespace();

        // Attributes out of the expected order stop here; in "<?xml encoding='x' version='1.0'?>"
        // encoding is read, the standalone attempt rewinds at "version", and this check throws.
        if( matchLiteral( "?>" ) == null )
            throw new SoapParseException( this, "Expected ?> at end of XML declaration" );

        return new XmlDecl( attributes );
    }

    // Parse an element.
    private AttributedElement parseRootElement() throws SoapParseException
    {
        // Both parse and parseContent read elements through this method, so the root and nested
        // elements follow the same rules.
        return parseElement();
    }

    // Skip whitespace, a comment, or a processing instruction.
    private boolean skipMisc() throws SoapParseException
    {
        // Returning false at end of input is what ends the skipping loops in parse and
        // parseProlog.
        if( isAtEnd() )
            return false;

        return parseComment() || parsePI() || skipWhitespace();
    }


    // prolog ::= XMLDecl? Misc* (doctypedec Misc*)
    private XmlNode parseProlog() throws SoapParseException
    {
        // Only the declaration is returned; comments, PIs and the DOCTYPE read after it are
        // discarded.
        XmlDecl xmlDecl = parseXmlDecl();

        while( skipMisc() )
            ;

        if( parseDoctype() )
        {
            while( skipMisc() )
                ;
        }

        return xmlDecl;
    }

    // doctypedecl ::= '<!DOCTYPE' S Name (S ExternalID)? S?
    //                 ('[' intSubset ']' S?)? '>'
    private boolean parseDoctype() throws SoapParseException
    {
        if( matchLiteral( "<!DOCTYPE" ) == null )
            return false;

        // The grammar needs whitespace and then the root name, so "<!DOCTYPE>" throws.
        if( !skipWhitespace() || (parseName() == null) )
            throw new SoapParseException( this, "Missing name after !DOCTYPE" );

        skipWhitespace();
        // The external id is optional and its result is not needed here.
        parseExternalId();
        skipWhitespace();
        // A negative result from matchChar is read as absent throughout this class.
        if( matchChar( '[' ) >= 0 )
        {
            // intSubset  ::= (markupdecl | DeclSep)*
            // markupdecl ::= elementdecl | AttlistDecl | EntityDecl
            //              | NotationDecl | PI | COMMENT
            // DeclSep    ::= PEReference | S
            // PERef      ::= '%' Name ';'
            while( parseMarkupDecl() || parseDeclSep() )
                ;

            // The subset loop above ends when no declaration, whitespace or PE reference matches;
            // a ']' is then required.
            if( matchChar( ']' ) < 0 )
                throw new SoapParseException( this, "Missing ']' in !DOCTYPE" );

            skipWhitespace();
        }

        skipWhitespace();
        if( matchChar( '>' ) < 0 )
            throw new SoapParseException( this, "Missing '>' in !DOCTYPE" );

        return true;
    }

    // Parses a processing instruction.
    // PI       ::= '<?' PITarget S? ((Char* - (Char* '?>' Char*)) S?)? '?>'
    // PITarget ::= Name
    private boolean parsePI() throws SoapParseException
    {
        if( matchLiteral( "<?" ) == null )
            return false;

        // A PI must name its target; "<? x?>" throws because whitespace cannot start a name.
        if( parseName() == null )
            throw new SoapParseException( this, "Expected target for processing instruction" );

        skipWhitespace();

        while( advanceUnlessStarts( "?>" ) )
            ;

        // Two is the length of "?>", which the loop above stops in front of.
        skip( 2 );
        return true;
    }

    // ExternalID ::= 'SYSTEM' S SystemLiteral
    //              | 'PUBLIC' S PubidLiteral S SystemLiteral
    private boolean parseExternalId() throws SoapParseException
    {
        // Returns false without consuming when neither keyword is present, which keeps the
        // external id optional for parseDoctype and parseEntityDef.
        if( matchLiteral( "SYSTEM" ) != null )
        {
            skipWhitespace();
            if( parseQuotedString() == null )
                throw new SoapParseException( this, "Expected quoted value after SYSTEM" );

            return true;
        }

        if( matchLiteral( "PUBLIC" ) != null )
        {
            skipWhitespace();
            if( parseQuotedString() == null )
                throw new SoapParseException( this, "Expected quoted value after PUBLIC" );

            skipWhitespace();
            // The PUBLIC form needs two literals, a public id and then a system literal.
            if( parseQuotedString() == null )
                throw new SoapParseException( this, "Expected quoted value after PUBLIC <value>" );

            return true;
        }

        return false;
    }


    // DeclSep ::= S | PEReference
    private boolean parseDeclSep() throws SoapParseException
    {
        return skipWhitespace() || parsePERef();
    }

    private boolean parsePERef() throws SoapParseException
    {
        // Reads a parameter entity reference such as "%decls;" without expanding it.
        if( matchChar( '%' ) < 0 )
            return false;

        if( parseName() == null )
            throw new SoapParseException( this, "Expected name in PE ref" );

        if( matchChar( ';' ) < 0 )
            throw new SoapParseException( this, "Expected ';' to terminate PE ref" );

        return true;
    }


    // markupdecl ::= elementdecl | AttlistDecl | EntityDecl
    //              | NotationDecl | PI | COMMENT
    private boolean parseMarkupDecl() throws SoapParseException
    {
        // Each alternative consumes nothing unless its own opening literal matches, so the chain
        // tries them in turn at the same position.
        return parseElementDecl() || parseAttlistDecl()
                || parseEntityDecl() || parseNotationDecl()
                || parsePI() || parseComment();
    }


    // elementdecl ::= '<!ELEMENT' S Name S contentSpec S? '>'
    private boolean parseElementDecl() throws SoapParseException
    {
        if( matchLiteral( "<!ELEMENT" ) == null )
            return false;

        // Whitespace and a name are both required before the content spec; failing either throws.
        if( skipWhitespace() && (parseName() != null) )
        {
            if( skipWhitespace() && parseContentSpec() )
            {
                skipWhitespace();
                if( matchChar( '>' ) < 0 )
                    throw new SoapParseException( this, "Missing '>' in !ELEMENT" );

                return true;
            }

            throw new SoapParseException( this, "Expected content  after !ELEMENT" );
        }
        else
        {
            throw new SoapParseException( this, "Expected name after !ELEMENT" );
        }
    }

    // contentSpec ::= 'EMPTY' | 'ANY' | Mixed | children
    private boolean parseContentSpec() throws SoapParseException
    {
        // Mixed content is tried before children because both begin with '('; parseMixedContent
        // matches only the literal "(#PCDATA", so it consumes nothing for "(a,b)".
        return (matchLiteral( "EMPTY" ) != null)
                || (matchLiteral( "ANY" ) != null)
                || parseMixedContent() || parseChildren();
    }

    // Mixed ::= '(' S? '#PCDATA' (S? '|' S? Name)* S? ')*'
    //         | '(' S? '#PCDATA' S? ')'
    private boolean parseMixedContent() throws SoapParseException
    {
        if( matchLiteral( "(#PCDATA" ) == null )
            return false;

        boolean hasNames = false;
        while( true )
        {
            skipWhitespace();

            // Each '|' must be followed by a name; "(#PCDATA|a|b)*" reads a and b here.
            if( matchChar( '|' ) < 0 )
                break;

            if( parseName() == null )
                throw new SoapParseException( this, "Expected name after '|' in PCDATA" );
            hasNames = true;
        }

        skipWhitespace();
        // Once a name has been read, ")*" is the only accepted ending, so "(#PCDATA|a)" throws
        // while "(#PCDATA|a)*" and "(#PCDATA)" pass.
        if( (matchLiteral( ")*" ) == null) // First case from above.
                && (hasNames || (matchChar( ')' ) < 0)) )
            throw new SoapParseException( this, "Expected ')*' to terminate PCDATA" );

        return true;
        // With no names, a ')' alone also ends it.
    }

    // children ::= (choice | seq) ('?' | '*' | '+')?
    // Mixed    ::= '(' S? '#PCDATA' (S? '|' S? Name)* S? ')*'
    //            | '(' S? '#PCDATA' S? ')'
    private boolean parseChildren() throws SoapParseException
    {
        // Choice is tried first; it rewinds on a ',' so parseSeq can read the same group from its
        // '('.
        if( !parseChoice() && !parseSeq() )
            return false;

        // The repetition suffix is optional and its result is not needed.
        matchCharOf( "?*+" );
        return true;
    }

    private boolean parseCp() throws SoapParseException
    {
        // A content particle is a name or a nested group, followed by an optional '?', '*' or '+'.
        if( (parseName() == null)
                && !parseChoice()
                && !parseSeq() )
            return false;

        matchCharOf( "?*+" );
        return true;
    }

    // choice ::= '(' S? cp (S? '|' S? cp)+ S? ')'
    // cp     ::= (Name | choice | seq) ('?' | '*' | '+')?
    private boolean parseChoice() throws SoapParseException
    {
        // The saved position lets the ',' case below rewind to before the '('.
        int start = getPosition();
        if( matchChar( '(' ) < 0 )
            return false;

        skipWhitespace();
        // A group holding one particle and no '|', such as "(a)", is accepted here as a choice.
        parseCp();
        skipWhitespace();
        if( matchChar( ',' ) >= 0 )
        {
            // A ',' means this group is a seq, so it is read again by parseSeq.
            rewindTo( start );
            return false;
        }
        while( true )
        {
            skipWhitespace();
            if( matchChar( '|' ) < 0 )
                break;

            skipWhitespace();
            parseCp();
        }

        skipWhitespace();
        if( matchChar( ')' ) < 0 )
            throw new SoapParseException( this, "Expected ')' at end of choice" );

        return true;
    }

    // seq ::= '(' S? cp (S? ',' S? cp)+ S? ')'
    private boolean parseSeq() throws SoapParseException
    {
        // Reached for a group like "(a,b)" after parseChoice has rewound, so its '(' is read again
        // here.
        if( matchChar( '(' ) < 0 )
            return false;

        skipWhitespace();
        parseCp();
        while( true )
        {
            skipWhitespace();
            if( matchChar( ',' ) < 0 )
                break;

            skipWhitespace();
            parseCp();
        }

        skipWhitespace();
        if( matchChar( ')' ) < 0 )
            throw new SoapParseException( this, "Expected ')' at end of seq" );

        return true;
    }


    // AttlistDecl ::= '<!ATTLIST' S Name AttDef* S? '>'
    private boolean parseAttlistDecl() throws SoapParseException
    {
        if( matchLiteral( "<!ATTLIST" ) == null )
            return false;

        if( !skipWhitespace() || (parseName() == null) )
            throw new SoapParseException( this, "Expected name after !ATTLIST" );

        // parseAttDef rewinds on failure, leaving any whitespace before '>' for the skip below.
        while( parseAttDef() )
            ;

        skipWhitespace();
        if( matchChar( '>' ) < 0 )
            throw new SoapParseException( this, "Missing '>' in !ATTLIST" );

        return true;
    }

    // AttDef ::= S Name S AttType S Default
    private boolean parseAttDef() throws SoapParseException
    {
        // An attribute definition is all or nothing: each step must succeed or the whole
        // definition, including its leading whitespace, is undone.
        int start = getPosition();

        if( !skipWhitespace() || (parseName() == null)
                || !skipWhitespace() || !parseAttType()
                || !skipWhitespace() || !parseDefaultDecl() )
        {
            rewindTo( start );
            return false;
        }

        return true;
    }

    // AttType ::= StringType | TokenizedType | EnumeratedType
    private boolean parseAttType() throws SoapParseException
    {
        // StringType    ::= 'CDATA'
        // TokenizedType ::= 'ID' | 'IDREF' | 'IDREFS'
        //                 | 'ENTITY' | 'ENTITIES'
        //                 | 'NMTOKEN' | 'NMTOKENS'
        return (matchLiteral( "CDATA" ) != null)
                || (matchLiteral( "IDREFS" ) != null)
                || (matchLiteral( "IDREF" ) != null)
                || (matchLiteral( "ID" ) != null)
                || (matchLiteral( "ENTITY" ) != null)
                || (matchLiteral( "ENTITIES" ) != null)
                || (matchLiteral( "NMTOKENS" ) != null)
                || (matchLiteral( "NMTOKEN" ) != null)
                || parseNotationType()
                || parseEnumeration();
    }

    // NotationType ::= 'NOTATION' S '(' S? Name (S? '|' S? Name)* S? ')'
    private boolean parseNotationType() throws SoapParseException
    {
        // NOTATION needs a parenthesized list of at least one name, as in "NOTATION (gif | png)".
        if( matchLiteral( "NOTATION" ) == null )
            return false;

        skipWhitespace();
        if( matchChar( '(' ) < 0 )
            throw new SoapParseException( this, "Expected '(' after NOTATION" );

        skipWhitespace();
        if( parseName() == null )
            throw new SoapParseException( this, "Expected name after NOTATION" );

        while( true )
        {
            skipWhitespace();
            if( matchChar( '|' ) < 0 )
                break;

            skipWhitespace();
            if( parseName() == null )
                throw new SoapParseException( this, "Expected name after '|' in NOTATION" );
        }

        skipWhitespace();
        if( matchChar( ')' ) < 0 )
            throw new SoapParseException( this, "Expected terminating ')' after NOTATION" );

        return true;
    }

    // Enumeration ::= '(' S? Nmtoken (S? '|' S? Nmtoken)* S? ')'
    private boolean parseEnumeration() throws SoapParseException
    {
        // An enumeration lists name tokens, so "(1 | 2)" is accepted even though neither value
        // could start a Name.
        if( matchChar( '(' ) < 0 )
            return false;

        skipWhitespace();
        if( !parseNmtoken() )
            throw new SoapParseException( this, "Expected name in enumeration" );

        while( true )
        {
            skipWhitespace();
            if( matchChar( '|' ) < 0 )
                break;

            skipWhitespace();
            if( !parseNmtoken() )
                throw new SoapParseException( this, "Expected name after '|' in enumeration" );
        }

        skipWhitespace();
        if( matchChar( ')' ) < 0 )
            throw new SoapParseException( this, "Expected terminating ')' in enumeration" );

        return true;
    }

    // Nmtoken  ::= (NameChar)+
    private boolean parseNmtoken() throws SoapParseException
    {
        int start = getPosition();

        // Unlike parseName any name character may come first; true when at least one was read.
        while( XmlChars.isNameChar( peekChar() ) )
            advance();

        return (getPosition() > start);
    }

    // DefaultDecl ::= '#REQUIRED' | '#IMPLIED' | (('#FIXED' S)? AttValue)
    private boolean parseDefaultDecl() throws SoapParseException
    {
        // "#REQUIRED" and "#IMPLIED" stand alone; otherwise "#FIXED" is optional before a quoted
        // value.
        if( (matchLiteral( "#REQUIRED" ) != null)
                || (matchLiteral( "#IMPLIED" ) != null) )
        {
            return true;
        }

        int start = getPosition();
        matchLiteral( "#FIXED" );
        skipWhitespace();

        if( !parseAttValue() )
        {
            // Rewinding undoes a "#FIXED" and whitespace that were not followed by a value, so
            // parseAttDef can report failure cleanly.
            rewindTo( start );
            return false;
        }

        return true;
    }

    // SystemLiteral ::= ('"' [^"]* '"') | ("'" [^']* "'")
    // PubidLiteral ::= '"' PubidChar* '"' | "'" (PubidChar - "'")* "'"

    private boolean parseLiteral() throws SoapParseException
    {
        // System and public literals are both read as plain quoted strings here, with no check of
        // the characters inside.
        return parseQuotedString() != null;
    }


    // AttValue ::= '"' ([^<&"] | Reference)* '"'
    //              |  "'" ([^<&']| Reference)* "'"
    // Reference ::= EntityRef | CharRef
    // Name ::= (Letter | '_' | ':') (NameChar)*
    // EntityRef ::= '&' Name ';'
    // CharRef   ::= '&#' [0-9]+ ';' | '&#x' [0-9a-fA-F]+ ';'

    private boolean parseAttValue() throws SoapParseException
    {
        // Unlike parseQuotedString, references inside the value are parsed, so a malformed "&"
        // inside the value throws from parseReference.
        int quote = matchCharOf( "'\"" );
        if( quote < 0 )
            return false;

        // The loop alternates between reading a reference and stepping over one other character,
        // stopping at the opening quote character.
        while( (parseReference() != null)
                || advanceUnlessIn( "&" + (char) quote ) )
        {
            // loop parsing body of attValue
        }

        // Make sure it ends where it started.
        if( matchChar( (char) quote ) < 0 )
            throw new SoapParseException( this, "Expected " + quote + " at end of attValue" );

        return true;
    }


    // EntityDecl  ::= GEDecl | PEDecl
    // GEDecl ::= '<!ENTITY' S Name S EntityDef S? '>'
    // PEDecl ::= '<!ENTITY' S '%' S Name S PEDef S? '>'
    // EntityDef   ::= EntityValue | (ExternalID NDataDecl?)
    // PEDef ::= EntityValue | ExternalID
    // NDataDecl ::= S 'NDATA' S Name

    private boolean parseEntityDecl() throws SoapParseException
    {
        if( matchLiteral( "<!ENTITY" ) == null )
            return false;

        skipWhitespace();

        // A '%' after the keyword selects the parameter entity form, which needs whitespace, a
        // name, whitespace and a definition.
        if( matchChar( '%' ) >= 0 )
        {
            // Must be PE decl
            if( skipWhitespace() && (parseName() != null)
                    && skipWhitespace() && parsePEDef() )
            {
                skipWhitespace();
                if( matchChar( '>' ) < 0 )
                    throw new SoapParseException( this, "Expected '>' at end of !ENTITY" );

                return true;
            }
            else
                throw new SoapParseException( this, "Can't parse !ENITITY" );
        }

        // Assume GE decl
        if( (parseName() == null) || !skipWhitespace() || !parseEntityDef() )
            throw new SoapParseException( this, "Can't parse !ENITITY" );

        skipWhitespace();
        if( matchChar( '>' ) < 0 )
            throw new SoapParseException( this, "Expected '>' at end of !ENTITY" );

        return true;
    }


    private boolean parseEntityDef() throws SoapParseException
    {
        // A quoted entity value is tried first; otherwise an external id with an optional NDATA
        // clause is expected.
        if( parseLiteral() )
            return true;

        if( parseExternalId() )
        {
            parseNDataDecl();
            return true;
        }

        return false;
    }

    private boolean parsePEDef() throws SoapParseException
    {
        return parseLiteral() || parseExternalId();
    }

    private boolean parseNDataDecl() throws SoapParseException
    {
        // The saved position lets a missing NDATA keyword undo the whitespace read before it,
        // leaving it for the caller's skip before '>'.
        int start = getPosition();
        skipWhitespace();

        if( matchLiteral( "NDATA" ) == null )
        {
            rewindTo( start );
            return false;
        }

        skipWhitespace();

        if( parseName() == null )
            throw new SoapParseException( this, "Expected name after NDATA" );

        return true;
    }


    // NotationDecl ::= '<!NOTATION' S Name S (ExternalID | PublicID) S? '>'
    // PublicID ::= 'PUBLIC' S PubidLiteral
    private boolean parseNotationDecl() throws SoapParseException
    {
        if( matchLiteral( "<!NOTATION" ) == null )
            return false;

        // A notation needs whitespace, a name, whitespace, and an id; the external id form is
        // tried before the public id form.
        if( !skipWhitespace() || (parseName() == null)
                || !skipWhitespace() || (!parseExternalId()
                && !parsePublicId()) )
        {
            throw new SoapParseException( this, "Expected name and ID after !NOTATION" );
        }

        skipWhitespace();
        if( matchChar( '>' ) < 0 )
            throw new SoapParseException( this, "Expected '>' at end of !NOTATION" );

        return true;
    }

    private boolean parsePublicId() throws SoapParseException
    {
        if( matchLiteral( "PUBLIC" ) == null )
            return false;

        if( !skipWhitespace() || (parseQuotedString() != null) )
            throw new SoapParseException( this, "Expected value after PUBLIC" );

        return true;
    }
}
