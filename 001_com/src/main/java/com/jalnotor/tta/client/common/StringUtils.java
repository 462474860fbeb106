package com.jalnotor.tta.client.common;

import com.jalnotor.tta.common.asad.AsadBinary;

public class StringUtils
{
  /* XOR encoder string */
  /* (this is, of course, for basic obfuscation only)*/
  private static String string = "java.lang.string";

  /* Buffer for converting URL-encoded data to Unicode */
  private static final StringBuilder sm_WorkBuffer = new StringBuilder();
  
  /**
   * This method performs a simple XOR encoding of the specified byte
   * array.  Since the operation is symmetric, the same method is used
   * to decode a previously encoded array.
   * 
   * @param buf the array to be encoded/decoded
   * @return the array after encoding/decoding
   */
  public static final byte[] Penc(byte[] buf)
  {
    byte b[] = null;
    if (buf != null) {
      b = new byte[buf.length];
      System.arraycopy(buf, 0, b, 0, buf.length);
      
      int len = string.length();
      for (int i=0; i<b.length; i++) {
        b[i] = (byte)(b[i] ^ string.charAt(i%len));
      }      
    }
    return b;
  }
  
  /*
   * Translates a URL-encoded string.  
   */
  public static final String URLdecode(String urlstring)
  { 
    synchronized(sm_WorkBuffer)
    {
      sm_WorkBuffer.setLength(0);
      int i = 0;
      for(i=0; i<urlstring.length();) {
        char c = urlstring.charAt(i);
        if(c == '+') {
          sm_WorkBuffer.append(' ');
          i++;
        } 
        else if(c == '%') {
          if(i+2 < urlstring.length()) 
          {
            sm_WorkBuffer.append((char)((Character.digit(urlstring.charAt(i+1), 16) << 4) + 
                                  Character.digit(urlstring.charAt(i+2), 16)));
            i += 3;
          }
          else {
            sm_WorkBuffer.append(c);
            i++;
          }
        } 
        else {
          sm_WorkBuffer.append(c);
          i++;
        }
      } //for
      return sm_WorkBuffer.toString();
    }
  }
  
  /*
   * Converts a URL-encoded string with UTF-8 encoding to a Unicode string.
   */
  public static final String URLToUnicode(String urlstring)
  {
    byte[] byteBuffer = null;
    String utf8 = URLdecode(urlstring);
    byteBuffer = new byte[utf8.length()];
    for(int i=0; i<utf8.length(); i++) {
      byteBuffer[i] = (byte)(utf8.charAt(i) & 0xFF);
    }
    return new AsadBinary(byteBuffer).toUTF8String();
  }  
}
