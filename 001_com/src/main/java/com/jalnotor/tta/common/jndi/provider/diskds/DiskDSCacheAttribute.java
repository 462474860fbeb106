/*
 * Cache factory whose entries are attribute cache objects, and which picks an attribute index by
 * syntax. Case-insensitive string syntaxes and one case-sensitive string syntax get string indices
 * with a split soundex approximator, except objectclass, which gets no approximator.
 */
package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.jndi.search.SplitSoundexApproximator;
import com.jalnotor.jndi.search.StringApproximator;
import com.jalnotor.jndi.toolkit.utils.Schema;
import com.jalnotor.tta.common.jndi.provider.diskds.index.AttributeIndex;
import com.jalnotor.tta.common.jndi.provider.diskds.index.CaseInsensitiveStringIndex;
import com.jalnotor.tta.common.jndi.provider.diskds.index.CaseSensitiveStringIndex;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.File;
import java.io.IOException;

/**
 * Factory for attribute cache objects.
 */
public class DiskDSCacheAttribute extends DiskDSCache
{
  public DiskDSCacheAttribute()
  {
    super();
  }

  public DiskDSCacheObject makeObject(File f)
    throws IOException
  {
    return new DiskDSCacheAttributeObject(f, getCacheImpl());
  }

  /**
   * Get a string approximator.
   * Return null if no approximator is supported.
   */
  protected StringApproximator getStringApproximator(String attr)
  {
    // The comparison ignores case, so objectclass in any capitalisation gets no approximator.
    if (attr.equalsIgnoreCase(AttributeNames.LCOBJECTCLASS))
      return null;
    else
      return SplitSoundexApproximator.SPLIT_SOUNDEX_APPROXIMATOR;
  }

  /***************************************
   * AttributeIndexes management
   ***************************************/

  /**
   * Add an atribute index
   */
  public AttributeIndex addAttributeIndex(String attrName, String attrSyntax)
  {
    // A null syntax goes to the base method, which returns null without adding an index.
    if (attrSyntax == null)
      return super.addAttributeIndex(attrName, (String)null);

    // Checked before the exact syntax match, so any syntax the schema reports as case-insensitive
    // gets the case-insensitive index.
    if (Schema.syntaxIsCIS(attrSyntax))
      return addAttributeIndex(attrName, new CaseInsensitiveStringIndex(attrName, getStringApproximator(attrName)));

    // case sensitive string syntax
    if (attrSyntax.equals("1.3.6.1.4.1.1466.115.121.1.26"))
      return addAttributeIndex(attrName, new CaseSensitiveStringIndex(attrName, getStringApproximator(attrName)));

    // Unmatched syntaxes also fall back to the base method, so null is returned and no index is
    // added.
    return super.addAttributeIndex(attrName, attrSyntax);
  }
}
