package com.jalnotor.cid.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Maps arbitrary names to names that are safe as a single file name on any
 * platform, and back. A character that a file system reserves, a control
 * character and the escape character itself become '%' and two hex digits;
 * every other character, non-ASCII ones included, is kept.
 */
public final class FileNames
  {
  private static final char ESCAPE = '%';
  private static final String RESERVED = "%/\\:*?\"<>|";
  private static final char HEXDIGITS[] =
    {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

  private FileNames()
    {
    }

  public static String encodeSpecialChars(String name)
    {
    StringBuilder sb = null;
    for (int i = 0, n = name.length(); i < n; ++i)
      {
      char c = name.charAt(i);
      if (c < 0x20 || c == 0x7f || RESERVED.indexOf(c) >= 0)
        {
        if (sb == null)
          sb = new StringBuilder(name.substring(0, i));
        sb.append(ESCAPE).append(HEXDIGITS[0xf & (c >> 4)]).append(HEXDIGITS[0xf & c]);
        }
      else if (sb != null)
        {
        sb.append(c);
        }
      }
    return(sb == null ? name : sb.toString());
    }

  /**
   * Reverses encodeSpecialChars. A '%' that is not followed by two hex digits
   * is kept as it is.
   */
  public static String decodeSpecialChars(String name)
    {
    StringBuilder sb = null;
    for (int i = 0, n = name.length(); i < n; ++i)
      {
      char c = name.charAt(i);
      int hi, lo;
      if (c == ESCAPE && i + 2 < n
          && (hi = Character.digit(name.charAt(i + 1), 16)) >= 0
          && (lo = Character.digit(name.charAt(i + 2), 16)) >= 0)
        {
        if (sb == null)
          sb = new StringBuilder(name.substring(0, i));
        sb.append((char)((hi << 4) | lo));
        i += 2;
        }
      else if (sb != null)
        {
        sb.append(c);
        }
      }
    return(sb == null ? name : sb.toString());
    }

  /**
   * Returns a short name, the SHA-1 digest of name in hex, for names too long
   * for a file system.
   */
  public static String createDigest(String name)
    {
    try
      {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      byte[] digest = md.digest(name.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder(2 * digest.length);
      for (byte b : digest)
        sb.append(HEXDIGITS[0xf & (b >> 4)]).append(HEXDIGITS[0xf & b]);
      return(sb.toString());
      }
    catch (NoSuchAlgorithmException e)
      {
      throw new IllegalStateException(e.toString());
      }
    }
  }
