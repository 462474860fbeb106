package com.jalnotor.tta.common.jndi.provider.diskds.index;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An implementation of IndexEnumeration for boolean-AND expressions.
 *
 */
public class AndIndexEnumeration implements IndexEnumeration
{
  /**
   * The underlying IndexEnumeration.
   */
  IndexEnumeration enm;
  
  /**
   * Chooses the enumeration with the smallest estimated number of entries.
   */
  public AndIndexEnumeration (Vector enums)
  {
    /* Optimisation: attempt to find an IndexEnumeration for which we
     * can estimate the number of remaining objects.  Then choose the
     * one with the smallest number. This can make a huge difference
     * since it determines the total length of the enumeration .
     */
    int bestEstimate = -1;
    
    // The first enumeration is always taken, even if its estimate is unbounded (negative); after
    // that, an enumeration replaces it only when it has a smaller, non-negative estimate.
    for (int i=0; i<enums.size(); i++)
    {
      IndexEnumeration enm = (IndexEnumeration)enums.elementAt(i);
      int est = enm.estimatedNumberRemaining();

      // Only the chosen enumeration is iterated; its entries are not checked against the others
      // here.
      if (bestEstimate<0 || 
          (est>=0 && bestEstimate>est))
      {
        this.enm = enm;
        bestEstimate = est;
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.jalnotor.tta.common.jndi.provider.diskds.index.IndexEnumeration#estimatedNumberRemaining()
   */
  public int estimatedNumberRemaining()
  {
    // When the vector is empty, enm is null and the enumeration acts as empty.
    return enm==null ? 0 : enm.estimatedNumberRemaining();
  }

  /* (non-Javadoc)
   * @see java.util.Enumeration#hasMoreElements()
   */
  public boolean hasMoreElements()
  {
    return enm==null ? false : enm.hasMoreElements();
  }

  /* (non-Javadoc)
   * @see java.util.Enumeration#nextElement()
   */
  public Object nextElement()
  {
    if (enm==null)
      throw new NoSuchElementException();
    
    return enm.nextElement();
  }
}
