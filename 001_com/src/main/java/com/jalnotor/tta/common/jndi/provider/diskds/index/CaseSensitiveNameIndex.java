/*
 * Indexes objects by the decoded last component of a file path, under the attribute name ":dn:".
 * The String add and remove turn a path into an enumeration through parseName and reuse the
 * value-based add and remove. Subclasses that override parseName or those methods therefore change
 * name handling too.
 */
package com.jalnotor.tta.common.jndi.provider.diskds.index;

import com.jalnotor.cid.common.FileNames;
import com.jalnotor.jndi.search.StringApproximator;

import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class CaseSensitiveNameIndex extends CaseSensitiveStringIndex implements NameIndex
{
  public CaseSensitiveNameIndex (StringApproximator approximator)
  {
    super(":dn:", approximator);
  }
  
  /**
   * Returns the decoded last path component of the name as a single key.
   */
  public Enumeration parseName(String name)
  {
    // With separator "/", "a/b/c" yields "c". A name with no separator is used whole.
    int index = name.lastIndexOf(File.separator);
    
    if (index>=0)
      name = name.substring(index+1);
    
    final String decoded = FileNames.decodeSpecialChars(name);
    
    return new Enumeration()
    {
      // A single-shot enumeration: it yields the decoded name once, then reports no more elements.
      boolean more = true;
      
      public boolean hasMoreElements()
      {
        return more;
      }

      public Object nextElement()
      {
        if (!more) throw new NoSuchElementException();
        more = false;
        return decoded;
      }
   };
  }
    
  public void add(String name, IndexedObject object)
  {
    add(parseName(name), object);
  }

  public void remove(String name, IndexedObject object)
  {
    remove(parseName(name), object);
  }
  
}
