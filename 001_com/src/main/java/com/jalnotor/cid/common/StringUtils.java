package com.jalnotor.cid.common;

import java.io.PrintWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.util.StringTokenizer;

/**
 * String helpers for text output, input checks and byte dumps.
 */
public final class StringUtils
  {
  private static final char HEXDIGITS[] =
    {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

  private StringUtils()
    {
    }

  /**
   * True if every character of s is one of legal.
   */
  public static boolean checkValidStringContents(String s, String legal)
    {
    for (int i = 0, n = s.length(); i < n; ++i)
      {
      if (legal.indexOf(s.charAt(i)) < 0)
        return(false);
      }
    return(true);
    }

  /**
   * Appends two spaces for each level of indent to sb and returns its text.
   */
  public static String toStringIndent(StringBuilder sb, int indent)
    {
    for (int i = 0; i < indent; ++i)
      sb.append("  ");
    return(sb.toString());
    }

  /**
   * Removes one pair of double quotes that encloses s, if there is one.
   */
  public static String trimQuotes(String s)
    {
    if (s != null && s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
      return(s.substring(1, s.length() - 1));
    return(s);
    }

  /**
   * Writes args to out as the printf-style format says (%s, %-10s, %n ...).
   */
  public static void fprintf(Writer out, String format, Object[] args)
    {
    if (out instanceof PrintWriter)
      {
      ((PrintWriter)out).print(String.format(format, args));
      return;
      }
    PrintWriter pw = new PrintWriter(out);
    pw.print(String.format(format, args));
    pw.flush();
    }

  /**
   * Parses numbers in the given radix, separated by white space, into bytes:
   * each number takes as many bytes as it needs, most significant byte first
   * when msb is set, else least significant first.
   *
   * @throws NumberFormatException if a token is not a number in that radix.
   */
  public static byte[] getBytes(String s, int radix, boolean msb)
    {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    StringTokenizer st = new StringTokenizer(s);
    while (st.hasMoreTokens())
      {
      byte[] b = new BigInteger(st.nextToken(), radix).toByteArray();
      // toByteArray adds a sign byte when the top bit is set; a byte value such as ff needs none.
      int start = (b.length > 1 && b[0] == 0) ? 1 : 0;
      if (msb)
        out.write(b, start, b.length - start);
      else
        for (int i = b.length - 1; i >= start; --i)
          out.write(b[i]);
      }
    return(out.toByteArray());
    }

  /**
   * Returns len bytes of data from off as lines of sixteen: the address
   * (counted from base), the bytes in hex and the printable ones as text.
   */
  public static String hexDump(byte[] data, int off, int len, int base)
    {
    StringBuilder sb = new StringBuilder();
    for (int line = 0; line < len; line += 16)
      {
      if (line > 0)
        sb.append('\n');
      String addr = Integer.toHexString(base + line);
      for (int i = addr.length(); i < 8; ++i)
        sb.append('0');
      sb.append(addr).append(": ");
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < 16; ++i)
        {
        if (line + i < len)
          {
          int b = data[off + line + i] & 0xff;
          sb.append(HEXDIGITS[b >> 4]).append(HEXDIGITS[b & 0xf]).append(' ');
          text.append((b >= 0x20 && b < 0x7f) ? (char)b : '.');
          }
        else
          {
          sb.append("   ");
          }
        }
      sb.append(' ').append(text);
      }
    return(sb.toString());
    }
  }
