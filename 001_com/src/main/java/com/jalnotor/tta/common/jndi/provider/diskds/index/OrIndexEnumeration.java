/*
 * Concatenates a list of index enumerations, walking them in order and moving on when the current
 * one is exhausted. index and enm mark the current position and are shared by all three methods.
 */
package com.jalnotor.tta.common.jndi.provider.diskds.index;

import java.util.NoSuchElementException;
import java.util.Vector;

public class OrIndexEnumeration implements IndexEnumeration
{
  int index;
  Vector enums;
  IndexEnumeration enm; // current enumeration

  public OrIndexEnumeration (Vector enums)
  {
    this.enums = enums;
    index = 0;
    
    if (this.enums.size()>index)
      enm = (IndexEnumeration)this.enums.elementAt(index);
    else
      enm = null;
  }

  /* (non-Javadoc)
   * @see com.jalnotor.tta.common.jndi.provider.diskds.index.IndexEnumeration#estimatedNumberRemaining()
   */
  public int estimatedNumberRemaining()
  {
    int num = 0;
    
    // Sums the estimates of the current enumeration and all later ones. Any negative estimate
    // makes the whole result that negative value, meaning unbounded. For example, estimates 3 and
    // 4 give 7, while 3, -1 and 4 give -1.
    for (int i=index; i < enums.size(); i++)
    {
      int est = ((IndexEnumeration)enums.elementAt(i)).estimatedNumberRemaining();
      
      if (est<0)
      {
        num = est;
        break;
      }
      else
        num+=est;
    }
    
    return num;
  }

  /* (non-Javadoc)
   * @see java.util.Enumeration#hasMoreElements()
   */
  public boolean hasMoreElements()
  {
    // A null enm marks the end, whether from an empty list or because the last enumeration ran
    // out. Exhausted enumerations are skipped by recursing after advancing index.
    if (enm==null)
      return false;
    else if (enm.hasMoreElements())
      return true;
    else
    {
      index++;
      if (index>=enums.size())
      {
        enm=null;
        return false;
      }
      else
      {
        enm = (IndexEnumeration)enums.elementAt(index);
        return hasMoreElements();
      }
    }
  }

  /* (non-Javadoc)
   * @see java.util.Enumeration#nextElement()
   */
  public Object nextElement()
  {
    // hasMoreElements must run first because it advances enm past exhausted enumerations before
    // the element is taken.
    if (hasMoreElements())
      return enm.nextElement();
    else
      throw new NoSuchElementException();
  }
}
