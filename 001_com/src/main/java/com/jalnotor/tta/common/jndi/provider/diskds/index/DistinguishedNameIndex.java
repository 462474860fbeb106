/*
 * Indexes objects by the attribute values in the last path component of a name. The inherited
 * case-insensitive add and remove lower-case those values. parseName decodes the component and
 * uses EscapedStringSplitter to split it on '+', yielding one key per part.
 */
package com.jalnotor.tta.common.jndi.provider.diskds.index;

import com.jalnotor.cid.common.EscapedStringSplitter;
import com.jalnotor.cid.common.FileNames;
import com.jalnotor.jndi.search.StringApproximator;

import java.io.File;
import java.util.Enumeration;

public class DistinguishedNameIndex extends CaseInsensitiveNameIndex
{
  public DistinguishedNameIndex (StringApproximator approxs)
  {
    super(approxs);
  }
  
  /**
   * Splits the decoded last path component on '+' and returns the value
   * of each <attr>=<value> part.
   */
  public Enumeration parseName(String name)
  {
    int index = name.lastIndexOf(File.separator);

    if (index >= 0) name = name.substring(index + 1);

    final String decoded = FileNames.decodeSpecialChars(name);
    final EscapedStringSplitter splitter =
      new EscapedStringSplitter(decoded, "+");
       
    return new Enumeration()
    {
      public boolean hasMoreElements()
      {
        return splitter.hasMoreTokens();
      }
    
      public Object nextElement()
      {
        String token = splitter.nextToken();
        
        
        final int eqn1 = token.indexOf('=');
        final int eqn2 = token.lastIndexOf('=');
        
        // A part is reduced to its trimmed value only when it has exactly one '='. For example,
        // "cn= Ann" yields "Ann", which add then stores as "ann". A part like "x=y=z", or one with
        // no '=', is returned unchanged.
        if (eqn1 >= 0 && eqn2 == eqn1)
          return token.substring(eqn1+1).trim();
        
        return token;
      }    
    };
  }
}
