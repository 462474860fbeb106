package com.jalnotor.cid.common;

import java.util.Locale;
import java.util.StringTokenizer;

public class LocaleHelper
{
/**
 * Tries to return a locale for a string compliant with RFC 1766.
 * RFC 1766 explains language tags for different locales.  This method
 * accepts language tags of the form language[-country[-variant]].
 */
public static Locale parseRFC1766(String tag)
  {
  String lang = "";
  String country = "";
  String variant = "";
  // StringTokenizer merges adjacent hyphens, so "en--US" gives en_US.
  StringTokenizer tok = new StringTokenizer(tag, "-");
  // An empty or all-hyphen tag falls back to the default locale. Tokens after the third are
  // ignored.
  if( tok.hasMoreTokens() )
    {
    lang = tok.nextToken();
    if( tok.hasMoreTokens() )
      {
      country = tok.nextToken();
      if( tok.hasMoreTokens() )
      { variant = tok.nextToken(); return(new Locale(lang, country, variant));}
      else
      return(new Locale(lang, country));
      }
    // A language alone gives a locale with an empty country.
    return(new Locale(lang, country));
    }
  else
    return(Locale.getDefault());
  
  }
}
