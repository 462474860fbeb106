/*
 * Keeps the case-sensitive value index inherited from SimpleAttributeIndex. When an approximator
 * is set, it also keeps a second dictionary that maps approximation tokens to objects. add and
 * remove read the caller's enumeration once, feeding each value's tokens into that dictionary, and
 * then replay the buffered values to the parent. Approximate lookups are answered from the token
 * dictionary, and several tokens are combined with an OrIndexEnumeration. sortedKeys lists a
 * table's String keys in ascending order by binary insertion.
 */
package com.jalnotor.tta.common.jndi.provider.diskds.index;

import com.jalnotor.jndi.search.SplitSoundexApproximator;
import com.jalnotor.jndi.search.StringApproximator;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Equality and approximation are case-sensitive.
 *
 */
public class CaseSensitiveStringIndex extends SimpleAttributeIndex
{
  private static final long serialVersionUID = -1046073691958682855L;

  /**
   * Passed to the approximator with every value, so tokenising can depend on which attribute is
   * indexed.
   */
  String attribute;
  
  StringApproximator approximator;
  
  /**
   * A separate dictionary of approximation tokens, present only when an
   * approximator is set.
   */
  Dictionary approximations;
  
  /**
   * Defaults to the split-Soundex approximator.
   */
  public CaseSensitiveStringIndex (final String attribute)
  {
    this(attribute, SplitSoundexApproximator.SPLIT_SOUNDEX_APPROXIMATOR);
  }
  
  public CaseSensitiveStringIndex (final String attribute, StringApproximator approximator)
  {
    this.attribute = attribute;
    this.approximator = approximator;
    // With a null approximator, approximations stays null and getApproximateIndex defers to the
    // parent.
    if (approximator!=null) approximations = new Hashtable();
  }
  
  public synchronized void add (Enumeration key, IndexedObject object)
  {
      if (approximator!=null)
      {
        // An Enumeration can be read only once, so each value is buffered here while its tokens
        // are indexed.
        Vector tokens = new Vector();
        
        while (key.hasMoreElements())
        {
          Object obj = key.nextElement();
          
          tokens.addElement(obj);
          
          // The approximator returns either one token or a Vector of tokens. Each token maps to
          // object in approximations.
          Object approxs = approximator.tokeniseString(attribute, String.valueOf(obj));
          
          if (approxs instanceof Vector)
            super.add(approximations, ((Vector)approxs).elements(), object);
          else
            super.addOne(approximations, approxs, object);
        }
        
        // Gives the parent a fresh enumeration over the same values in the same order.
        key = tokens.elements();
      }
    
    super.add(key, object);
  }

  /**
   * Mirrors add step for step, so each removed value is tokenised exactly as it was when added.
   */
  public synchronized void remove (Enumeration key, IndexedObject object)
  {
    if (approximator!=null)
    {
      Vector tokens = new Vector();
      
      while (key.hasMoreElements())
      {
        Object obj = key.nextElement();
        
        tokens.addElement(obj);
        
        Object approxs = approximator.tokeniseString(attribute, String.valueOf(obj));
        
        if (approxs instanceof Vector)
          super.remove(approximations, ((Vector)approxs).elements(), object);
        else
          super.removeOne(approximations, approxs, object);        
      }
      
      key = tokens.elements();
    }
    
    super.remove(key, object);
  }

  /**
   * Tokenises the query with the same attribute and approximator that add used, then looks each
   * token up in approximations.
   */
  public IndexEnumeration getApproximateIndex (Object key)
  {
    if (approximations==null) return super.getApproximateIndex(key);
    
    Object approx = approximator.tokeniseString(attribute, String.valueOf(key));
    
    if (!(approx instanceof Vector))
      return super.getDirectIndex(approximations, approx);
    
    // If the query yields tokens A and B, the result lists the objects under A followed by those
    // under B.
    Vector entries = (Vector)approx;

    /* Optimise for some common special cases */
    
    if (entries.size()==1)
      return super.getDirectIndex(approximations, entries.firstElement());
    
    // O/W we need to create our own OrIndexEnumeration by hand
    
    Vector enums = new Vector(entries.size()+1);
    
    // An empty token Vector skips this loop, and the OrIndexEnumeration built below yields
    // nothing.
    for (int i=0; i<entries.size(); i++)
    {
      enums.addElement(super.getDirectIndex(approximations, entries.elementAt(i)));
    }
    
    // OrIndexEnumeration concatenates the per-token results in token order and does not remove
    // repeats.
    return new OrIndexEnumeration(enums);
  }

  /**
   * Returns the keys of the table in ascending order.
   */
  protected Enumeration sortedKeys(Hashtable table)
  {
    // Each key is inserted at a position found by bisection
    
    Vector sorted = new Vector(table.size()+1);    
    
    // Every key must be a String. Each insert keeps the Vector sorted, so the result is ascending
    // whatever order the Hashtable hands out its keys.
    for (Enumeration it = table.keys(); it.hasMoreElements(); )
      insert((String)it.nextElement(), sorted, 0, sorted.size());
    
    return sorted.elements();
  }
  
  /**
   * Inserts key into the sorted Vector by bisecting the range that starts at offset and spans len
   * elements.
   */
  private void insert (String key, Vector sorted, int offset, int len)
  {
    if (len<=0)
    {
      sorted.insertElementAt(key, offset);
    }
    else if (len==1)
    {
      // With one element left, the key goes before it when that element is not smaller, and after
      // it otherwise.
      if (((String)sorted.elementAt(offset)).compareTo(key) >= 0)
        sorted.insertElementAt(key, offset);
      else
        sorted.insertElementAt(key, offset+1);
    }
    else
    {
      // With sorted [a,c,e] and key d, the pivot at index 1 holds c, which is less than d. The
      // search then tries index 2 (e is greater) and finally index 1 (c is less), so d is inserted
      // at index 2, giving [a,c,d,e].
      int pivot = offset + len / 2, pcmp;
      pcmp = ((String)sorted.elementAt(pivot)).compareTo(key);
      
      if (pcmp==0)
        sorted.insertElementAt(key, pivot);
      else if (pcmp<0)
        insert(key, sorted, pivot, sorted.size()-pivot);
      else
        insert(key, sorted, offset, pivot-offset);
    }
  }  
}
