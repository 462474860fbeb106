/*
 * Escapes and unescapes strings by putting a fixed escape character in front of special
 * characters. The shared instance uses backslash. The builder is only created at the first
 * character that needs work, so an input that needs no change is returned unchanged.
 */
package com.jalnotor.cid.common;

public class SlashCharacterEscaper implements CharacterEscaper
{
    protected char escapeChar;
	public static final CharacterEscaper CHARACTER_ESCAPER = new SlashCharacterEscaper('\\');
    protected SlashCharacterEscaper(char c)
	{
        this.escapeChar = c;
    }

    public String escape(String string, String controlChars)
	{
        StringBuilder bufferToAdd = null;
        for (int location = 0; location < string.length(); location++)
		{
            char c = string.charAt(location);
            // E.g. with control chars "," the text a,b\c becomes a\,b\\c, because the escape
            // character escapes itself.
            if (c == this.escapeChar || controlChars.indexOf(c) >= 0)
			{
                if (bufferToAdd == null)
				{
                    // Copies the untouched prefix once; each later character is appended as it is
                    // reached.
                    bufferToAdd = new StringBuilder(string.substring(0, location));
                }
                bufferToAdd.append(this.escapeChar);
                bufferToAdd.append(c);
            }
			else
			{
                if (bufferToAdd != null) bufferToAdd.append(c);
            }
        }
        return (bufferToAdd == null ? string : bufferToAdd.toString());
    }

    public String unescape(String string)
	{
        StringBuilder bufferToAdd = null;
        for (int location = 0; location < string.length(); location++)
		{
            char c = string.charAt(location);
			if (c == this.escapeChar)
			{
                if (bufferToAdd == null)
				{
                    bufferToAdd = new StringBuilder(string.substring(0, location));
                }
                // The character after an escape is kept literally; a string ending in a lone
                // escape character throws StringIndexOutOfBoundsException here.
                c = string.charAt(++location);
                bufferToAdd.append(c);
            }
			else
			{
                if (bufferToAdd != null) bufferToAdd.append(c);
            }
        }
        return (bufferToAdd == null ? string : bufferToAdd.toString());
    }

}
