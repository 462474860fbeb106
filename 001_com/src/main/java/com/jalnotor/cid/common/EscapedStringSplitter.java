/*
 * Splits text on delimiters like StringSplitter, but a delimiter preceded by the escape character
 * (backslash by default) stays inside the token. nextToken drops each unescaped escape character
 * and keeps the character after it as a literal. countTokens walks the same rules without building
 * strings. Both methods work on the inherited str, delimiters, currentPosition and maxPosition
 * fields.
 */
package com.jalnotor.cid.common;

import java.util.NoSuchElementException;

public class EscapedStringSplitter extends StringSplitter
{
char escapingChar = '\\';

public EscapedStringSplitter(String text, String delimiter)
  {
  super(text, delimiter);
  }

public EscapedStringSplitter(String text, String delimiter, char escapingChar)
  {
  super(text, delimiter);
  this.escapingChar = escapingChar;
  }

public EscapedStringSplitter(String text)
  {
  super(text);
  }

public String nextToken()
  {
  int oldPos = currentPosition;
  skipDelimiter();

  if( currentPosition >= maxPosition )
    {
    // When delimiters were skipped up to the end of the text after earlier input, an empty final
    // token is returned instead of throwing.
    if( (oldPos > 0) && (oldPos != currentPosition) )
      return("");
    throw new NoSuchElementException();
    }
  if( currentPosition >= maxPosition )
    return("");

  // The buffer is sized to the rest of the text, which is an upper bound because escape characters
  // are dropped.
  char chars[] = new char[maxPosition - currentPosition];
  int i = 0;
  char c;
  boolean previousWasEscapeChar = false;

  while( (currentPosition < maxPosition) && 
      ((delimiters.indexOf(c=str.charAt(currentPosition))<0) || previousWasEscapeChar) )
    {
    if (previousWasEscapeChar || (c != escapingChar)) chars[i++] = c;
    // The flag is set only by an unescaped escape character; an escaped one, as in two
    // backslashes, is kept as a literal and clears the flag.
    previousWasEscapeChar = (previousWasEscapeChar || (c != escapingChar)) ? false : true;
    ++currentPosition;
    }
  return(String.valueOf(chars, 0, i));
  }

public int countTokens()
  {
  int count = 0;
  boolean previousWasEscapeChar; 
  for( int i = currentPosition; i < maxPosition; )
  	{
  	int oldPos = i;
  	// Only one delimiter is skipped per step, so adjacent delimiters count as an empty token
  	// between them.
  	if( (i < maxPosition) && (delimiters.indexOf(str.charAt(i)) >= 0) )
  	  ++i;
  	if( i < maxPosition )
      {
      previousWasEscapeChar = false;
      while( (i < maxPosition) && 
             ((delimiters.indexOf(str.charAt(i)) < 0) || previousWasEscapeChar) )
        {
        previousWasEscapeChar = (previousWasEscapeChar || (str.charAt(i) != escapingChar)) ? false : true;
        ++i;
        }
      ++count;
      }
    else if( (oldPos > 0) && (oldPos != i) )
  	  ++count;
  	else
  	  break;
  	}
  return (count);
  }
}
