/*
 * Escapes selected characters as the escape character followed by two lowercase hex digits, and
 * unescape reverses this. Both copy lazily: a StringBuilder is created only at the first character
 * that changes. Input that needs no change is returned as the same String.
 */
package com.jalnotor.cid.common;

public class HexCharacterEscaper implements CharacterEscaper
{

protected char escapeChar = '\\';

public final static CharacterEscaper CHARACTER_ESCAPER = new HexCharacterEscaper('\\');

protected HexCharacterEscaper(char escapeChar)
  {
  this.escapeChar = escapeChar;
  }
  
public String escape(String unescaped, String goodpattern)
  {
  StringBuilder sb = null;
  for (int i=0, n=unescaped.length(); i<n; ++i)
    {
    char c = unescaped.charAt(i);
    if (c == escapeChar || (goodpattern.indexOf(c) >= 0))
      {
      if (sb == null)
        {
        sb = new StringBuilder(unescaped.substring(0,i));
        }
      sb.append(escapeChar);
      // Only bits 0 to 7 are written; e.g. '\\' (0x5c) becomes the three characters \5c.
      sb.append(HEXDIGITS[0xf&(c>>4)]);
      sb.append(HEXDIGITS[0xf&c]);
      }
    else if (sb != null)
      {
      sb.append(c);
      }
    }
  return(sb == null ? unescaped : sb.toString());
  }

public String unescape(String escaped)
  {
  StringBuilder sb = null;
  for (int i=0, n=escaped.length(); i<n; ++i)
    {
    char c = escaped.charAt(i);
    if (c == escapeChar)
      {
      if (sb == null)
        {
        sb = new StringBuilder(escaped.substring(0,i));
        }
      char c2 = 0;
      // Two hex digits must follow the escape character; otherwise charAt runs past the end and
      // throws StringIndexOutOfBoundsException.
      c = escaped.charAt(++i);
      // Digits, uppercase letters and lowercase letters are told apart by comparing against 'A'
      // and 'a'; e.g. "5c" gives (5<<4)|12 = 0x5c.
      if (c < 'A')
        c2 = (char)(c-'0');
      else if (c < 'a')
        c2 = (char)(10+(c-'A'));
      else
        c2 = (char)(10+(c-'a'));
      
      c2 <<= 4;
      
      c = escaped.charAt(++i);
      if (c < 'A')
        c2 |= (char)(c-'0');
      else if (c < 'a')
        c2 |= (char)(10+(c-'A'));
      else
        c2 |= (char)(10+(c-'a'));
      c = c2;
      sb.append(c);
      }
    else if (sb != null)
      {
      sb.append(c);
      }
    }
  return(sb == null ? escaped : sb.toString());
  }

private final static char HEXDIGITS[] =
  {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

}
